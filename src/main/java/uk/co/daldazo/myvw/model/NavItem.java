/*
 * Holds what a navigation entry shows for a car: a label, hint, car id, status, model, image,
 * background colour, car type and two configuration flags. The three constructors fill different
 * subsets of these and leave the rest null, false or zero for the setters to fill. Equality is
 * decided by car id, and falls back to the label only when neither side has a car id.
 */
package uk.co.daldazo.myvw.model;

public class NavItem {
    /**
     * type of the car
     */
    private String carType;
    private String hint;
    private String displayName;
    private String carId;
    private String carStatus;
    private String carModel;
    private boolean configurationUnavailable;
    private boolean configurationInvalid;
    private String image;
    private int backgroundColor;



    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public void setCarStatus(String carStatus) {
        this.carStatus = carStatus;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public void setConfigurationInvalid(boolean configurationInvalid) {
        this.configurationInvalid = configurationInvalid;
    }

    public void setConfigurationUnavailable(boolean configurationUnavailable) {
        this.configurationUnavailable = configurationUnavailable;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCarType() {
        return carType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHint() {
        return hint;
    }

    public String getCarId() {
        return carId;
    }

    public String getCarStatus() {
        return carStatus;
    }

    public String getCarModel() {
        return carModel;
    }

    public boolean isConfigurationUnavailable() {
        return configurationUnavailable;
    }

    public boolean isConfigurationInvalid() {
        return configurationInvalid;
    }

    public String getImage() {
        return image;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Fills the five text fields used for a car entry, while carType, image, the flags and the
     * colour stay unset.
     */
    public NavItem(String displayName, String hint, String carId, String carStatus, String carModel) {
        this.hint = hint;
        this.displayName = displayName;
        this.carId = carId;
        this.carStatus = carStatus;
        this.carModel = carModel;

    }

    public NavItem(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Leaves carId null, so equals compares items built this way by displayName.
     */
    public NavItem(String displayName, String hint, String carModel) {
        this.hint = hint;
        this.displayName = displayName;
        this.carModel = carModel;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof NavItem)) return false;

        NavItem item = (NavItem) o;
        // With no car id on either side, two items match only when both labels are non-null and
        // equal: "Add car" against "Add car" is true, but null against null is false.
        if(carId == null && item.carId == null){
            return displayName != null && displayName.equals(item.displayName);
        }
        // Otherwise a car id on only one side gives false, and ids "A1" and "A1" give true
        // whatever the labels are.
        return carId != null && carId.equals(item.carId);
    }
}
