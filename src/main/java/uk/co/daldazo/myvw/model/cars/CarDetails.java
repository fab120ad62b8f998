/*
 * Persisted details of one car, keyed by carId, with registration, VIN, body, range, fuel,
 * transmission, year, derivative, engine and naming text all stored as strings. encrypt and
 * decrypt pass the same thirteen text columns through the shared CipherUtils instance in place and
 * leave carId and purchaseType untouched. Ciphering before a write and deciphering after a read
 * keeps those columns in cipher form in the table. purchaseType lives only in memory, and the
 * class constants name fixed string values for purchase type and ownership.
 */
package uk.co.daldazo.myvw.model.cars;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang3.builder.ToStringBuilder;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.model.VWEncryptor;

@DatabaseTable
public class CarDetails implements VWEncryptor {

    /**
     * Fixed text values for purchase type and ownership; the purchase pair matches what
     * purchaseType holds as a string.
     */
    public static final String PURCHASE_TYPE_NEW = "NEW_CAR";
    public static final String PURCHASE_TYPE_USED= "USED_CAR";
    public static final String OWNERSHIP_PRIVATE = "PRIVATE";
    public static final String OWNERSHIP_COMPANY = "COMPANY";

    /**
     * Primary key. It is public, so it can be set directly as well as through setCarId, and it is
     * never ciphered.
     */
    @DatabaseField(id = true)
    public String carId;

    @DatabaseField
    private String bodyStyle;

    @DatabaseField
    private String registrationNumber;

    @DatabaseField
    private String registrationDate;

    /**
     * Like the other text columns, this holds cipher text while the object is encrypted and plain
     * text once it is decrypted, so its meaning depends on which call ran last.
     */
    @DatabaseField
    private String vin;

    @DatabaseField
    private String range;

    @DatabaseField
    private String fuelType;

    @DatabaseField
    private String transmission;

    @DatabaseField
    private String derivative;

    @DatabaseField
    private String engineCapacity;

    /**
     * year is a string rather than a number, as is engineCapacity, which lets both go through the
     * string cipher with the other fields.
     */
    @DatabaseField
    private String year;

    @DatabaseField
    private String engineNumber;

    @DatabaseField
    private String displayName;

    @DatabaseField
    private String model;

    /**
     * No DatabaseField annotation, so ORMLite does not store it and it is null after a load until
     * it is set; encrypt and decrypt also skip it.
     */
    private String purchaseType;


    /**
     * Setters
     */
    public void setBodyStyle(String bodyStyle) {
        this.bodyStyle = bodyStyle;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setDerivative(String derivative) {
        this.derivative = derivative;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEngineCapacity(String engineCapacity) {
        this.engineCapacity = engineCapacity;
    }

    public void setEngineNumber(String engineNumber) {
        this.engineNumber = engineNumber;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public void setTransmission(String transmission) {
        this.transmission = transmission;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public void setYear(String year) {
        this.year = year;
    }

    /**
     * Getters
     */
    public String getCarId() {
        return carId;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public String getVin() {
        return vin;
    }

    public String getModel() {
        return model;
    }

    public String getBodyStyle() {
        return bodyStyle;
    }

    public String getRange() {
        return range;
    }

    public String getFuelType() {
        return fuelType;
    }

    public String getTransmission() {
        return transmission;
    }

    public String getYear() {
        return year;
    }

    public String getDerivative() {
        return derivative;
    }

    public String getEngineCapacity() {
        return engineCapacity;
    }

    public String getEngineNumber() {
        return engineNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    @Override
    public String toString() {
        // The default style prints every field on one line, showing plain or cipher text depending
        // on the state the fields are in at the time.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public void encrypt() {
        // Thirteen text fields are ciphered one by one in place; carId and purchaseType are left
        // as they are.
        CipherUtils cipherUtils = CipherUtils.getInstance();
        setRegistrationDate(cipherUtils.encrypt(getRegistrationDate()));
        setRegistrationNumber(cipherUtils.encrypt(getRegistrationNumber()));
        setVin(cipherUtils.encrypt(getVin()));
        setBodyStyle(cipherUtils.encrypt(getBodyStyle()));
        setRange(cipherUtils.encrypt(getRange()));
        setFuelType(cipherUtils.encrypt(getFuelType()));
        setTransmission(cipherUtils.encrypt(getTransmission()));
        setYear(cipherUtils.encrypt(getYear()));
        setDerivative(cipherUtils.encrypt(getDerivative()));
        setEngineCapacity(cipherUtils.encrypt(getEngineCapacity()));
        setEngineNumber(cipherUtils.encrypt(getEngineNumber()));
        setDisplayName(cipherUtils.encrypt(getDisplayName()));
        setModel(cipherUtils.encrypt(getModel()));
    }

    @Override
    public void decrypt() {
        CipherUtils cipherUtils = CipherUtils.getInstance();
        // Deciphers the same thirteen fields as encrypt. bodyStyle and vin swap places in the
        // order, which has no effect because each field is handled on its own.
        setRegistrationDate(cipherUtils.decrypt(getRegistrationDate()));
        setRegistrationNumber(cipherUtils.decrypt(getRegistrationNumber()));
        setBodyStyle(cipherUtils.decrypt(getBodyStyle()));
        setVin(cipherUtils.decrypt(getVin()));
        setRange(cipherUtils.decrypt(getRange()));
        setFuelType(cipherUtils.decrypt(getFuelType()));
        setTransmission(cipherUtils.decrypt(getTransmission()));
        setYear(cipherUtils.decrypt(getYear()));
        setDerivative(cipherUtils.decrypt(getDerivative()));
        setEngineCapacity(cipherUtils.decrypt(getEngineCapacity()));
        setEngineNumber(cipherUtils.decrypt(getEngineNumber()));
        setDisplayName(cipherUtils.decrypt(getDisplayName()));
        setModel(cipherUtils.decrypt(getModel()));
    }
}
