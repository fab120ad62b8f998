/*
 * Carries the postcode, last name and car id an owner supplies. The constructors set only a
 * postcode, or a postcode and a last name, and the car id can be given only through setCarId.
 */
package uk.co.daldazo.myvw.model;

public class OwnerDetails {
    private String postCode;
    private String lastName;
    private String carId;

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCarId() {
        return carId;
    }

    public OwnerDetails(){

    }

    public OwnerDetails(String postCode) {
        this.postCode = postCode;
    }

    public OwnerDetails(String postCode, String lastName) {
        this.postCode = postCode;
        this.lastName = lastName;
    }
}
