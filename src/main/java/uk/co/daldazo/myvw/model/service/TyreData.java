/*
 * Holds the tyre ratings, tread readings and price for one item in memory only: it has no ORMLite
 * annotations and is reached through InspectionItem.tyreData, which is not a stored column either,
 * so these values never reach the database, and clone shares one instance between copies.
 */
package uk.co.daldazo.myvw.model.service;

public class TyreData {

    /**
     * The ratings and tread readings are kept as text exactly as set, with no parsing or range
     * checks.
     */
    private String fuelEfficienyRating;
    private String wetGripRating;
    private String tyreSelected;
    private String tyreTreadInner;
    private String tyreTreadMiddle;
    private String tyreTreadOuter;
    /**
     * The int fields default to 0, so a price or noise value that was never set cannot be told
     * apart from a real 0.
     */
    private int noiseClass;
    private int noiseRating;
    private int tyrePrice;

    public TyreData() {
        //default no-arg constructor
    }

    public void setFuelEfficienyRating(String fuelEfficienyRating) {
        this.fuelEfficienyRating = fuelEfficienyRating;
    }

    public void setNoiseClass(int noiseClass) {
        this.noiseClass = noiseClass;
    }

    public void setNoiseRating(int noiseRating) {
        this.noiseRating = noiseRating;
    }

    public void setTyrePrice(int tyrePrice) {
        this.tyrePrice = tyrePrice;
    }

    public void setTyreSelected(String tyreSelected) {
        this.tyreSelected = tyreSelected;
    }

    public void setTyreTreadInner(String tyreTreadInner) {
        this.tyreTreadInner = tyreTreadInner;
    }

    public void setTyreTreadMiddle(String tyreTreadMiddle) {
        this.tyreTreadMiddle = tyreTreadMiddle;
    }

    public void setTyreTreadOuter(String tyreTreadOuter) {
        this.tyreTreadOuter = tyreTreadOuter;
    }

    public void setWetGripRating(String wetGripRating) {
        this.wetGripRating = wetGripRating;
    }

    public String getFuelEfficienyRating() {
        return fuelEfficienyRating;
    }

    public int getNoiseClass() {
        return noiseClass;
    }

    public int getNoiseRating() {
        return noiseRating;
    }

    public int getTyrePrice() {
        return tyrePrice;
    }

    public String getTyreSelected() {
        return tyreSelected;
    }

    public String getTyreTreadInner() {
        return tyreTreadInner;
    }

    public String getTyreTreadMiddle() {
        return tyreTreadMiddle;
    }

    public String getTyreTreadOuter() {
        return tyreTreadOuter;
    }

    public String getWetGripRating() {
        return wetGripRating;
    }


}
