/*
 * Holds a postal address as a mutable bean: every field starts null and is set or read one at a
 * time through its setter and getter, with no validation or formatting of the values.
 */
package uk.co.daldazo.myvw.model.service;

/**
 * A postal address (user address, OSB collection and return addresses).
 */
public class Address {

    private String houseNumber;
    private String street;
    private String street2;
    private String city;
    private String county;
    /**
     * Stored exactly as given; nothing trims, uppercases or checks it.
     */
    private String postcode;

    /**
     * The no-argument constructor leaves the object empty, so fields never set stay null.
     */
    public Address() {
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }
}
