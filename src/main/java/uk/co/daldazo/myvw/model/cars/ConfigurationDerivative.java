/*
 * Persisted specification of a derivative, keyed by a string id. It holds model and trim titles,
 * engine, fuel and transmission text, and performance, consumption, size, tax and emissions
 * figures. encrypt and decrypt run nine text fields through the shared CipherUtils instance in
 * place. They leave the id, every number, the boolean and the other text fields as they are. Each
 * call changes the held values, so the two calls need to alternate, and ciphering before a write
 * keeps those nine columns in cipher form in the table.
 */
package uk.co.daldazo.myvw.model.cars;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.model.VWEncryptor;

@DatabaseTable
public class ConfigurationDerivative implements VWEncryptor {

    /**
     * Primary key stored as text, unlike modelId, which is an int column.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String modelTitle;

    /**
     * Plain int column that is never ciphered; it stays 0 when never set, like every numeric field
     * here.
     */
    @DatabaseField
    private int modelId;

    @DatabaseField
    private String trimTitle;

    @DatabaseField
    private String engineName;

    @DatabaseField
    private String fuelType;

    /**
     * engineCapacity is text here, as it is in CarDetails, so it can pass through the string
     * cipher.
     */
    @DatabaseField
    private String engineCapacity;

    /**
     * The name is plural, but this is a single string column, and encrypt ciphers it as one value.
     */
    @DatabaseField
    private String transmissions;

    /**
     * Stored as a double and never ciphered, like the other speed, power and torque figures that
     * follow.
     */
    @DatabaseField
    private double acceleration;

    @DatabaseField
    private int maxSpeed;

    @DatabaseField
    private int maxPower;

    @DatabaseField
    private int maxPowerInRpm;

    @DatabaseField
    private int maxTorque;

    @DatabaseField
    private int maxTorqueInRpm;

    /**
     * The three mileage fields are strings, yet encrypt and decrypt leave them as plain text.
     */
    @DatabaseField
    private String mileageForUrban;

    @DatabaseField
    private  String mileageForExtraUrban;

    @DatabaseField
    private  String mileageForCombined;

    @DatabaseField
    private String wheelDrive;

    @DatabaseField
    private int numberOfDoors;

    /**
     * length, width and height are plain int columns with no cipher step.
     */
    @DatabaseField
    private int length;

    @DatabaseField
    private int width;

    @DatabaseField
    private int height;

    /**
     * The field and its accessors keep the upper-case name, and ORMLite takes the column name from
     * the field name by default, so renaming the field also changes the column.
     */
    @DatabaseField
    private String VEDBand;

    /**
     * firstYearFee and roadTax are doubles, as firstYearFee is in CarConfiguration, and neither is
     * ciphered.
     */
    @DatabaseField
    private double firstYearFee;

    /**
     * insurance is text but, unlike engineName or fuelType, it is not ciphered.
     */
    @DatabaseField
    private String insurance;

    @DatabaseField
    private double roadTax;

    /**
     * A primitive boolean, so it reads false both when unset and when stored as false; its getter
     * is isBlueMotion.
     */
    @DatabaseField
    private boolean blueMotion;

    @DatabaseField
    private String efficiencyLevel;

    /**
     * co2Emissions stays a plain number, while co2EmissionsClass, the text form next to it, is
     * ciphered.
     */
    @DatabaseField
    private int co2Emissions;

    @DatabaseField
    private String co2EmissionsClass;


    /**
     * Setters
     */
    public void setAcceleration(double acceleration) {
        this.acceleration = acceleration;
    }

    public void setBlueMotion(boolean blueMotion) {
        this.blueMotion = blueMotion;
    }

    public void setCo2Emissions(int co2Emissions) {
        this.co2Emissions = co2Emissions;
    }

    public void setCo2EmissionsClass(String co2EmissionsClass) {
        this.co2EmissionsClass = co2EmissionsClass;
    }

    public void setEfficiencyLevel(String efficiencyLevel) {
        this.efficiencyLevel = efficiencyLevel;
    }

    public void setEngineCapacity(String engineCapacity) {
        this.engineCapacity = engineCapacity;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public void setFirstYearFee(double firstYearFee) {
        this.firstYearFee = firstYearFee;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInsurance(String insurance) {
        this.insurance = insurance;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    public void setMaxPowerInRpm(int maxPowerInRpm) {
        this.maxPowerInRpm = maxPowerInRpm;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setMaxTorque(int maxTorque) {
        this.maxTorque = maxTorque;
    }

    public void setMaxTorqueInRpm(int maxTorqueInRpm) {
        this.maxTorqueInRpm = maxTorqueInRpm;
    }

    public void setMileageForCombined(String mileageForCombined) {
        this.mileageForCombined = mileageForCombined;
    }

    public void setMileageForExtraUrban(String mileageForExtraUrban) {
        this.mileageForExtraUrban = mileageForExtraUrban;
    }

    public void setMileageForUrban(String mileageForUrban) {
        this.mileageForUrban = mileageForUrban;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public void setModelTitle(String modelTitle) {
        this.modelTitle = modelTitle;
    }

    public void setNumberOfDoors(int numberOfDoors) {
        this.numberOfDoors = numberOfDoors;
    }

    public void setRoadTax(double roadTax) {
        this.roadTax = roadTax;
    }

    public void setTransmissions(String transmissions) {
        this.transmissions = transmissions;
    }

    public void setTrimTitle(String trimTitle) {
        this.trimTitle = trimTitle;
    }

    public void setVEDBand(String VEDBand) {
        this.VEDBand = VEDBand;
    }

    public void setWheelDrive(String wheelDrive) {
        this.wheelDrive = wheelDrive;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Getters
     */

    public String getId() {
        return id;
    }

    public String getFuelType() {
        return fuelType;
    }

    public String getEngineName() {
        return engineName;
    }

    public String getTransmissions() {
        return transmissions;
    }

    public double getAcceleration() {
        return acceleration;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public int getMaxPower() {
        return maxPower;
    }

    public int getMaxPowerInRpm() {
        return maxPowerInRpm;
    }

    public int getMaxTorque() {
        return maxTorque;
    }

    public int getMaxTorqueInRpm() {
        return maxTorqueInRpm;
    }

    public String getMileageForUrban() {
        return mileageForUrban;
    }

    public String getMileageForExtraUrban() {
        return mileageForExtraUrban;
    }

    public String getMileageForCombined() {
        return mileageForCombined;
    }

    public String getWheelDrive() {
        return wheelDrive;
    }

    public String getEngineCapacity() {
        return engineCapacity;
    }

    public boolean isBlueMotion() {
        return blueMotion;
    }

    public int getNumberOfDoors() {
        return numberOfDoors;
    }

    public int getLength() {
        return length;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getVEDBand() {
        return VEDBand;
    }

    public double getFirstYearFee() {
        return firstYearFee;
    }

    public String getInsurance() {
        return insurance;
    }

    public double getRoadTax() {
        return roadTax;
    }

    public String getTrimTitle() {
        return trimTitle;
    }

    public String getModelTitle() {
        return modelTitle;
    }

    public int getModelId() {
        return modelId;
    }

    public String getEfficiencyLevel() {
        return efficiencyLevel;
    }

    public int getCo2Emissions() {
        return co2Emissions;
    }

    public String getCo2EmissionsClass() {
        return co2EmissionsClass;
    }

    @Override
    public void encrypt() {
        // Ciphers nine text fields in place: fuelType, engineName, transmissions, wheelDrive,
        // engineCapacity, trimTitle, modelTitle, efficiencyLevel and co2EmissionsClass.
        CipherUtils cipherUtils = CipherUtils.getInstance();
        setFuelType(cipherUtils.encrypt(getFuelType()));
        setEngineName(cipherUtils.encrypt(getEngineName()));
        setTransmissions(cipherUtils.encrypt(getTransmissions()));
        setWheelDrive(cipherUtils.encrypt(getWheelDrive()));
        setEngineCapacity(cipherUtils.encrypt(getEngineCapacity()));
        setTrimTitle(cipherUtils.encrypt(getTrimTitle()));
        setModelTitle(cipherUtils.encrypt(getModelTitle()));
        setEfficiencyLevel(cipherUtils.encrypt(getEfficiencyLevel()));
        setCo2EmissionsClass(cipherUtils.encrypt(getCo2EmissionsClass()));
    }

    @Override
    public void decrypt() {
        // Mirrors encrypt over the same nine fields in the same order, so a decrypt after an
        // encrypt gives back the original text as long as CipherUtils reverses its own output.
        CipherUtils cipherUtils = CipherUtils.getInstance();
        setFuelType(cipherUtils.decrypt(getFuelType()));
        setEngineName(cipherUtils.decrypt(getEngineName()));
        setTransmissions(cipherUtils.decrypt(getTransmissions()));
        setWheelDrive(cipherUtils.decrypt(getWheelDrive()));
        setEngineCapacity(cipherUtils.decrypt(getEngineCapacity()));
        setTrimTitle(cipherUtils.decrypt(getTrimTitle()));
        setModelTitle(cipherUtils.decrypt(getModelTitle()));
        setEfficiencyLevel(cipherUtils.decrypt(getEfficiencyLevel()));
        setCo2EmissionsClass(cipherUtils.decrypt(getCo2EmissionsClass()));
    }
}
