/*
 * Persists one booked service as a flat ORMLite row. Every field carries @DatabaseField and so
 * becomes a column, and each has a plain setter and getter. Values pass through unchanged except
 * the collection option: it is stored as free text and turned into a ConvenienceOptionStatus only
 * when read through getCollectionOption. Dates and times are kept as strings and never parsed
 * here, so their format is whatever the caller supplies. Flags use the Boolean wrapper, so a
 * stored row can hold null for a flag that was never set.
 */
package uk.co.daldazo.myvw.model.service;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import uk.co.daldazo.myvw.enums.ConvenienceOptionStatus;

/**
 * The annotation gives no table name, so ORMLite derives one from the class; renaming the class
 * changes the table it reads and writes.
 */
@DatabaseTable
public class BookedService {

    /**
     * Row key that ORMLite generates on insert. It is separate from id further down, which is an
     * ordinary column the caller sets and which ORMLite does not treat as the key.
     */
    @DatabaseField(generatedId = true)
    public int _id;
    /**
     * Raw option text as received. getCollectionOption matches it against ConvenienceOptionStatus
     * toString values while ignoring case, so casing does not matter but spelling must match
     * exactly.
     */
    @DatabaseField
    private String collectionOption;
    @DatabaseField
    private String serviceNumber;
    /**
     * Both coordinates are primitive doubles, so an unset location reads as 0.0, 0.0 rather than
     * null, unlike the String and Boolean columns.
     */
    @DatabaseField
    private double retailerLongitude;
    @DatabaseField
    private double retailerLatitude;
    /**
     * Held as text like every date and time column here; the class does no parsing or validation.
     */
    @DatabaseField
    private String closingTime;
    @DatabaseField
    private String retailerId;
    @DatabaseField
    private String retailerAddress;
    /**
     * Collection and delivery addresses are two independent column groups with matching parts;
     * nothing in this class copies one into the other or checks that a group is complete.
     */
    @DatabaseField
    private String collectionAddress1;
    @DatabaseField
    private String collectionAddress2;
    @DatabaseField
    private String collectionCity;
    @DatabaseField
    private String collectionCounty;
    @DatabaseField
    private String collectionPostcode;
    @DatabaseField
    private String deliveryAddress1;
    @DatabaseField
    private String deliveryAddress2;
    @DatabaseField
    private String deliveryCity;
    @DatabaseField
    private String deliveryCounty;
    @DatabaseField
    private String deliveryPostcode;
    /**
     * Wrapper Boolean, as with every flag in this class, so it can be null. Unboxing a null getter
     * result into a primitive boolean throws NullPointerException.
     */
    @DatabaseField
    private Boolean requiresDelivery;
    @DatabaseField
    private String deliveryHouseNumber;
    @DatabaseField
    private String collectionHouseNumber;
    /**
     * Its accessors keep the "is" in their names (setIsRTCRetailer, getIsRTCRetailer), following
     * the field name rather than the usual boolean getter form.
     */
    @DatabaseField
    private Boolean isRTCRetailer;
    @DatabaseField
    private String orderNumber;
    @DatabaseField
    private String registrationNumber;
    @DatabaseField
    private String advisorPhoneNumber;
    @DatabaseField
    private String advisorName;
    @DatabaseField
    private String inspectionId;
    @DatabaseField
    private String workOption;
    @DatabaseField
    private Boolean requiresInsurance;
    @DatabaseField
    private Boolean courtesyOption;
    /**
     * createdDate and lastUpdated are plain strings, so ordering rows by them compares text, not
     * time.
     */
    @DatabaseField
    private String createdDate;
    @DatabaseField
    private String dealerNumber;
    @DatabaseField
    private Boolean requiresCollection;
    @DatabaseField
    private Boolean hasServicePlan;
    @DatabaseField
    private String collectionDate;
    @DatabaseField
    private String collectionTime;
    @DatabaseField
    private String deliveryDate;
    @DatabaseField
    private String lastUpdated;
    @DatabaseField
    private String emailAddress;
    @DatabaseField
    private String bookingStatus;
    @DatabaseField
    private String deliveryTime;
    @DatabaseField
    private Boolean courtesyLift;
    /**
     * Primitive long that reads 0 until setId is called. It is an ordinary column, unlike _id.
     */
    @DatabaseField
    private long id;
    @DatabaseField
    private String retailerName;

    public void setAdvisorName(String advisorName) {
        this.advisorName = advisorName;
    }

    public void setAdvisorPhoneNumber(String advisorPhoneNumber) {
        this.advisorPhoneNumber = advisorPhoneNumber;
    }

    public void setBookingStatus(String bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    public void setClosingTime(String closingTime) {
        this.closingTime = closingTime;
    }

    public void setCollectionAddress1(String collectionAddress1) {
        this.collectionAddress1 = collectionAddress1;
    }

    public void setCollectionAddress2(String collectionAddress2) {
        this.collectionAddress2 = collectionAddress2;
    }

    public void setCollectionCity(String collectionCity) {
        this.collectionCity = collectionCity;
    }

    public void setCollectionCounty(String collectionCounty) {
        this.collectionCounty = collectionCounty;
    }

    public void setCollectionDate(String collectionDate) {
        this.collectionDate = collectionDate;
    }

    public void setCollectionHouseNumber(String collectionHouseNumber) {
        this.collectionHouseNumber = collectionHouseNumber;
    }

    /**
     * Takes raw text, while getCollectionOption returns an enum, so the value does not round-trip:
     * text outside the six recognised values stays in the row but reads back as
     * NO_CONVENIENCE_OPTION.
     */
    public void setCollectionOption(String collectionOption) {
        this.collectionOption = collectionOption;
    }

    public void setCollectionPostcode(String collectionPostcode) {
        this.collectionPostcode = collectionPostcode;
    }

    public void setCollectionTime(String collectionTime) {
        this.collectionTime = collectionTime;
    }

    public void setCourtesyLift(Boolean courtesyLift) {
        this.courtesyLift = courtesyLift;
    }

    public void setCourtesyOption(Boolean courtesyOption) {
        this.courtesyOption = courtesyOption;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setDealerNumber(String dealerNumber) {
        this.dealerNumber = dealerNumber;
    }

    public void setDeliveryAddress1(String deliveryAddress1) {
        this.deliveryAddress1 = deliveryAddress1;
    }

    public void setDeliveryAddress2(String deliveryAddress2) {
        this.deliveryAddress2 = deliveryAddress2;
    }

    public void setDeliveryCity(String deliveryCity) {
        this.deliveryCity = deliveryCity;
    }

    public void setDeliveryCounty(String deliveryCounty) {
        this.deliveryCounty = deliveryCounty;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public void setDeliveryHouseNumber(String deliveryHouseNumber) {
        this.deliveryHouseNumber = deliveryHouseNumber;
    }

    public void setDeliveryPostcode(String deliveryPostcode) {
        this.deliveryPostcode = deliveryPostcode;
    }

    public void setDeliveryTime(String deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setHasServicePlan(Boolean hasServicePlan) {
        this.hasServicePlan = hasServicePlan;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInspectionId(String inspectionId) {
        this.inspectionId = inspectionId;
    }

    public void setIsRTCRetailer(Boolean isRTCRetailer) {
        this.isRTCRetailer = isRTCRetailer;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public void setRequiresCollection(Boolean requiresCollection) {
        this.requiresCollection = requiresCollection;
    }

    public void setRequiresDelivery(Boolean requiresDelivery) {
        this.requiresDelivery = requiresDelivery;
    }

    public void setRequiresInsurance(Boolean requiresInsurance) {
        this.requiresInsurance = requiresInsurance;
    }

    public void setRetailerAddress(String retailerAddress) {
        this.retailerAddress = retailerAddress;
    }

    public void setRetailerId(String retailerId) {
        this.retailerId = retailerId;
    }

    public void setRetailerLatitude(double retailerLatitude) {
        this.retailerLatitude = retailerLatitude;
    }

    public void setRetailerLongitude(double retailerLongitude) {
        this.retailerLongitude = retailerLongitude;
    }

    public void setRetailerName(String retailerName) {
        this.retailerName = retailerName;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public void setWorkOption(String workOption) {
        this.workOption = workOption;
    }

    /**
     * Changing _id changes which row a later ORMLite update or delete of this object targets.
     */
    public void set_id(int _id) {
        this._id = _id;
    }

    public int get_id() {
        return this._id;
    }

    /**
     * Returns the caller-set column, not the generated row key; use get_id for the key.
     */
    public long getId() {
        return id;
    }

    public String getRetailerName() {
        return retailerName;
    }

    public String getCollectionDate() {
        return collectionDate;
    }

    public String getCollectionTime() {
        return collectionTime;
    }

    public String getRetailerAddress() {
        return retailerAddress;
    }

    /**
     * courtesyLift and courtesyOption are separate columns and are set independently; neither is
     * derived from the other or from collectionOption.
     */
    public Boolean getCourtesyLift() {
        return courtesyLift;
    }

    public String getDealerNumber() {
        return dealerNumber;
    }

    public Boolean getRequiresCollection() {
        return requiresCollection;
    }

    public Boolean getHasServicePlan() {
        return hasServicePlan;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public Boolean getRequiresInsurance() {
        return requiresInsurance;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getWorkOption() {
        return workOption;
    }

    public String getInspectionId() {
        return inspectionId;
    }

    public String getAdvisorName() {
        return advisorName;
    }

    public String getRetailerId() {
        return retailerId;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getAdvisorPhoneNumber() {
        return advisorPhoneNumber;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public Boolean getCourtesyOption() {
        return courtesyOption;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public String getDeliveryTime() {
        return deliveryTime;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public Boolean getRequiresDelivery() {
        return requiresDelivery;
    }

    public Boolean getIsRTCRetailer() {
        return isRTCRetailer;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }

    public String getDeliveryHouseNumber() {
        return deliveryHouseNumber;
    }

    public String getDeliveryPostcode() {
        return deliveryPostcode;
    }

    public String getDeliveryCounty() {
        return deliveryCounty;
    }

    public String getDeliveryAddress2() {
        return deliveryAddress2;
    }

    public String getDeliveryCity() {
        return deliveryCity;
    }

    public String getDeliveryAddress1() {
        return deliveryAddress1;
    }

    public String getCollectionHouseNumber() {
        return collectionHouseNumber;
    }

    public String getCollectionPostcode() {
        return collectionPostcode;
    }

    public String getCollectionCounty() {
        return collectionCounty;
    }

    public String getCollectionAddress2() {
        return collectionAddress2;
    }

    public String getCollectionCity() {
        return collectionCity;
    }

    public String getCollectionAddress1() {
        return collectionAddress1;
    }

    public String getClosingTime() {
        return closingTime;
    }

    public double getRetailerLongitude() {
        return retailerLongitude;
    }

    public double getRetailerLatitude() {
        return retailerLatitude;
    }

    /**
     * Tests six constants in turn, each with equalsIgnoreCase against that constant's toString(),
     * and returns the first match. Null or unrecognised text matches none, because
     * equalsIgnoreCase returns false for null, and the default is returned. For example,
     * lower-case text that otherwise equals COURTESY_LIFT's toString yields COURTESY_LIFT.
     */
    public ConvenienceOptionStatus getCollectionOption() {
        // Default kept when no branch matches, including when collectionOption is null.
        ConvenienceOptionStatus convenienceOptionStatus = ConvenienceOptionStatus.NO_CONVENIENCE_OPTION;

        // LOAN_CAR is tested before LOAN_CAR_SELF_INSURED. The comparison covers the whole string,
        // so text for the longer value never matches the shorter one.
        if (ConvenienceOptionStatus.LOAN_CAR.toString().equalsIgnoreCase(collectionOption)) {
            convenienceOptionStatus = ConvenienceOptionStatus.LOAN_CAR;
        } else if (ConvenienceOptionStatus.COURTESY_LIFT.toString().equalsIgnoreCase(collectionOption)) {
            convenienceOptionStatus = ConvenienceOptionStatus.COURTESY_LIFT;
        } else if (ConvenienceOptionStatus.COLLECT_AND_DELIVER.toString().equalsIgnoreCase(collectionOption)) {
            convenienceOptionStatus = ConvenienceOptionStatus.COLLECT_AND_DELIVER;
        } else if (ConvenienceOptionStatus.COLLECT_ONLY.toString().equalsIgnoreCase(collectionOption)) {
            convenienceOptionStatus = ConvenienceOptionStatus.COLLECT_ONLY;
        } else if (ConvenienceOptionStatus.DELIVERY_ONLY.toString().equalsIgnoreCase(collectionOption)) {
            convenienceOptionStatus = ConvenienceOptionStatus.DELIVERY_ONLY;
        } else if (ConvenienceOptionStatus.LOAN_CAR_SELF_INSURED.toString().equalsIgnoreCase(collectionOption)) {
            // A new status constant needs its own branch here; otherwise rows that carry it read
            // back as NO_CONVENIENCE_OPTION.
            convenienceOptionStatus = ConvenienceOptionStatus.LOAN_CAR_SELF_INSURED;
        }
        return convenienceOptionStatus;
    }
}
