/*
 * Holds one predicted after-sales event for an owned car as an ORMLite row: dates are stored as
 * formatted strings, the car is a foreign reference, and retailer service ids are packed into one
 * comma-joined string. encrypt and decrypt rewrite nine string fields in place through the shared
 * CipherUtils instance, so the object holds either plain or ciphered text, never both, and callers
 * must pair the calls. compareTo orders records by predicted event type, then by due date, with
 * nulls last. getEventType derives a PolkEvent from the predictedEvent text, independently of the
 * stored predictedEventType column.
 */
package uk.co.daldazo.myvw.model.cars;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.enums.PolkEvent;
import uk.co.daldazo.myvw.model.VWEncryptor;
import uk.co.daldazo.myvw.util.Utils;

@DatabaseTable
public class AfterSalesPolk implements Comparable<AfterSalesPolk>, VWEncryptor {

    /**
     * The three Date columns are persisted as text in this pattern, so stored values keep whole
     * seconds and lose milliseconds; changing the pattern would stop existing rows from parsing.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Primary key set by the caller through setId; ORMLite does not generate it, so it must be set
     * before the row is created.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private int dbgId;

    /**
     * foreignAutoCreate makes ORMLite insert the OwnedCar when this row is saved with a car that
     * has no id yet, and foreignAutoRefresh loads the whole car when this row is read.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private OwnedCar car;

    @DatabaseField
    private String vehicleKey;

    @DatabaseField
    private String eventTypeId;

    @DatabaseField(dataType = DataType.DATE_STRING, format = DATE_FORMAT)
    private Date eventDueDateMod;
    @DatabaseField(dataType = DataType.DATE_STRING, format = DATE_FORMAT)
    private Date firstProvidedDateMod;
    @DatabaseField(dataType = DataType.DATE_STRING, format = DATE_FORMAT)
    private Date lastProvidedDateMod;


    /**
     * ENUM_INTEGER stores the enum constant's ordinal, so reordering or inserting PolkEvent
     * constants changes the meaning of rows already saved.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private PolkEvent predictedEventType;
    @DatabaseField
    private String predictedEvent;
    @DatabaseField
    private String predictedEventDescription;
    @DatabaseField
    private String mappedMvc;
    @DatabaseField
    private String mappedMvcDescription;

    @DatabaseField
    private String eventBrandName;
    @DatabaseField
    private String eventCountryCode;

    @DatabaseField
    private String surname;
    @DatabaseField
    private String postcode;

    @DatabaseField
    private int eventMileageInterval;
    @DatabaseField
    private int eventTimeInterval;
    @DatabaseField
    private int predictedMileageNextService;

    @DatabaseField
    private boolean isCurrent;

    /**
     * Plain string kept alongside the foreign car; no code here keeps it in step with car.
     */
    @DatabaseField
    private String carId;

    /**
     * Comma-separated integers written by setServiceIds and parsed back by getRetailerServices.
     */
    @DatabaseField
    private String retailerServiceIds;

    public void setCar(OwnedCar car) {
        this.car = car;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setCurrent(boolean current) {
        isCurrent = current;
    }

    public void setDbgId(int dbgId) {
        this.dbgId = dbgId;
    }

    public void setEventBrandName(String eventBrandName) {
        this.eventBrandName = eventBrandName;
    }

    public void setEventCountryCode(String eventCountryCode) {
        this.eventCountryCode = eventCountryCode;
    }

    public void setEventDueDateMod(Date eventDueDateMod) {
        this.eventDueDateMod = eventDueDateMod;
    }

    public void setEventMileageInterval(int eventMileageInterval) {
        this.eventMileageInterval = eventMileageInterval;
    }

    public void setEventTimeInterval(int eventTimeInterval) {
        this.eventTimeInterval = eventTimeInterval;
    }

    public void setEventTypeId(String eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public void setFirstProvidedDateMod(Date firstProvidedDateMod) {
        this.firstProvidedDateMod = firstProvidedDateMod;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastProvidedDateMod(Date lastProvidedDateMod) {
        this.lastProvidedDateMod = lastProvidedDateMod;
    }

    public void setMappedMvc(String mappedMvc) {
        this.mappedMvc = mappedMvc;
    }

    public void setMappedMvcDescription(String mappedMvcDescription) {
        this.mappedMvcDescription = mappedMvcDescription;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setPredictedEvent(String predictedEvent) {
        this.predictedEvent = predictedEvent;
    }

    public void setPredictedEventDescription(String predictedEventDescription) {
        this.predictedEventDescription = predictedEventDescription;
    }

    public void setPredictedEventType(PolkEvent predictedEventType) {
        this.predictedEventType = predictedEventType;
    }

    public void setPredictedMileageNextService(int predictedMileageNextService) {
        this.predictedMileageNextService = predictedMileageNextService;
    }

    public void setRetailerServiceIds(String retailerServiceIds) {
        this.retailerServiceIds = retailerServiceIds;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setVehicleKey(String vehicleKey) {
        this.vehicleKey = vehicleKey;
    }

    public String getId() {return id;}

    public int getDbgId() {
        return dbgId;
    }

    public OwnedCar getCar() {
        return car;
    }

    public String getVehicleKey() {
        return vehicleKey;
    }

    public Date getEventDueDateMod() {
        return eventDueDateMod;
    }

    public Date getFirstProvidedDateMod() {
        return firstProvidedDateMod;
    }

    public Date getLastProvidedDateMod() {
        return lastProvidedDateMod;
    }

    public String getEventTypeId() {
        return eventTypeId;
    }

    public PolkEvent getPredictedEventType() {
        return predictedEventType;
    }

    public String getPredictedEvent() {
        return predictedEvent;
    }

    public String getPredictedEventDescription() {
        return predictedEventDescription;
    }

    public String getMappedMvc() {
        return mappedMvc;
    }

    public String getMappedMvcDescription() {
        return mappedMvcDescription;
    }

    public String getEventBrandName() {
        return eventBrandName;
    }

    public String getEventCountryCode() {
        return eventCountryCode;
    }

    public String getSurname() {
        return surname;
    }

    public String getPostcode() {
        return postcode;
    }

    public int getEventMileageInterval() {
        return eventMileageInterval;
    }

    public int getEventTimeInterval() {
        return eventTimeInterval;
    }

    public int getPredictedMileageNextService() {
        return predictedMileageNextService;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public String getCarId() {
        return carId;
    }

    public String getRetailerServiceIds() {
        return retailerServiceIds;
    }

    @Override
    public int compareTo(AfterSalesPolk another) {
        // A null argument counts as equal instead of throwing.
        if (another == null) return 0;
        if (getPredictedEventType() != another.getPredictedEventType()) {
            // a record without an event type sorts after those with one
            if (getPredictedEventType() == null || another.getPredictedEventType() == null) return getPredictedEventType() == null ? 1 : -1;
            // Enum compareTo follows the declaration order of the PolkEvent constants.
            return getPredictedEventType().compareTo(another.getPredictedEventType());
        }
        // a record without a due date sorts after those with one
        if (getEventDueDateMod() == null || another.getEventDueDateMod() == null) {
            // This branch is reached only when at least one date is null, so the reference check
            // is true only when both are null, giving 0; otherwise the record with the null date
            // returns 1 and sorts later.
            return getEventDueDateMod() == another.getEventDueDateMod() ? 0 : getEventDueDateMod() == null ? 1 : -1;
        }
        return getEventDueDateMod().compareTo(another.getEventDueDateMod());
    }

    /**
     * Joins the ids with commas and no trailing separator, e.g. {3, 17, 42} becomes "3,17,42" and
     * an empty array becomes an empty string; a null array throws NullPointerException at
     * services.length.
     */
    public void setServiceIds(int[] services) {
        StringBuilder serviceBuilder = new StringBuilder();
        for (int i = 0; i < services.length; i++) {
            serviceBuilder.append(services[i]);
            if (i < services.length - 1) {
                serviceBuilder.append(",");
            }
        }
        this.retailerServiceIds = serviceBuilder.toString();
    }

    /**
     * Reverses setServiceIds by splitting on commas and parsing each piece, e.g. "3,17,42" gives
     * {3, 17, 42}; pieces are not trimmed, so "3, 17" throws NumberFormatException, which is not
     * caught here.
     */
    public int[] getRetailerServices() {
        if (Utils.isNullOrEmpty(retailerServiceIds)) {
            return new int[0];
        }
        String[] servicesArr = retailerServiceIds.split(",");
        int[] services = new int[servicesArr.length];
        for (int i = 0; i < servicesArr.length; i++) {
            services[i] = Integer.parseInt(servicesArr[i]);
        }
        return services;
    }

    /**
     * Replaces each of the nine string fields with its ciphertext; ids, dates, numeric fields,
     * eventTypeId, carId, retailerServiceIds and the predictedEventType column are left unchanged.
     * Calling it twice without decrypt in between encrypts the ciphertext again.
     */
    @Override
    public void encrypt() {
        CipherUtils cipherUtils = CipherUtils.getInstance();
        setVehicleKey(cipherUtils.encrypt(getVehicleKey()));
        setPredictedEventDescription(cipherUtils.encrypt(getPredictedEventDescription()));
        setMappedMvc(cipherUtils.encrypt(getMappedMvc()));
        setMappedMvcDescription(cipherUtils.encrypt(getMappedMvcDescription()));
        setEventBrandName(cipherUtils.encrypt(getEventBrandName()));
        setEventCountryCode(cipherUtils.encrypt(getEventCountryCode()));
        setSurname(cipherUtils.encrypt(getSurname()));
        setPostcode(cipherUtils.encrypt(getPostcode()));
        setPredictedEvent(cipherUtils.encrypt(getPredictedEvent()));
    }

    /**
     * Applies decrypt to the same nine fields that encrypt covers; a field added to one method
     * must be added to the other, or it will be stored or read in the wrong form.
     */
    @Override
    public void decrypt() {
        CipherUtils cipherUtils = CipherUtils.getInstance();
        setVehicleKey(cipherUtils.decrypt(getVehicleKey()));
        setPredictedEventDescription(cipherUtils.decrypt(getPredictedEventDescription()));
        setMappedMvc(cipherUtils.decrypt(getMappedMvc()));
        setMappedMvcDescription(cipherUtils.decrypt(getMappedMvcDescription()));
        setEventBrandName(cipherUtils.decrypt(getEventBrandName()));
        setEventCountryCode(cipherUtils.decrypt(getEventCountryCode()));
        setSurname(cipherUtils.decrypt(getSurname()));
        setPostcode(cipherUtils.decrypt(getPostcode()));
        setPredictedEvent(cipherUtils.decrypt(getPredictedEvent()));
    }

    /**
     * Reads predictedEvent, so the result is meaningful only while the object holds decrypted
     * text.
     */
    public PolkEvent getEventType() {
        int eventType = 0;
        try {
            // A null or empty value is treated as zero
            String eventValue = !Utils.isNullOrEmpty(predictedEvent) ? predictedEvent.trim() : "0";
            // Non-numeric text throws here and the empty catch swallows it, leaving eventType at
            // 0; so "abc", "" and null all reach getEventForId(0), while " 5 " is trimmed and
            // becomes 5.
            eventType = Integer.parseInt(eventValue);
        } catch (NumberFormatException e) {
        }
        return PolkEvent.getEventForId(eventType);
    }
}
