/*
 * Describes one convenience option offered for a booking: its name and sub-heading, price, job
 * code, lead time and lead date, display order, and flags for what the option needs (collection,
 * delivery, insurance, driver's details). It is a plain in-memory bean with no persistence
 * annotations, filled through setters and read through getters. Implementing CustomRowData lets it
 * be passed to code typed on that interface. ConvenienceOptions groups lists of these under string
 * keys.
 */
package uk.co.daldazo.myvw.model.service;

import org.apache.commons.lang3.builder.ToStringBuilder;

import uk.co.daldazo.myvw.service.booking.CustomRowData;

public class ConvenienceOption implements CustomRowData {
    private String additionalInformation;
    private boolean courtesyLift;
    private boolean courtesyOption;
    private int id;
    /**
     * Field is named isRadio, but its accessors are setRadio and isRadio, so JavaBeans tools see
     * the property as radio, not isRadio.
     */
    private boolean isRadio;
    private String jobCode;
    /**
     * leadDate is text and leadTime an int; the class does not derive one from the other.
     */
    private String leadDate;
    private int leadTime;
    private String name;
    /**
     * Only a stored number; nothing in this class sorts options by it.
     */
    private int order;
    /**
     * Kept as a raw double with no currency, rounding or formatting applied here.
     */
    private double price;
    /**
     * The four requires flags are independent primitives that read false until set.
     */
    private boolean requiresCollection;
    private boolean requiresDelivery;
    private boolean requiresDriversDetails;
    private boolean requiresInsurance;
    private String subHeading;

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public void setCourtesyLift(boolean courtesyLift) {
        this.courtesyLift = courtesyLift;
    }

    public void setCourtesyOption(boolean courtesyOption) {
        this.courtesyOption = courtesyOption;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setJobCode(String jobCode) {
        this.jobCode = jobCode;
    }

    public void setLeadDate(String leadDate) {
        this.leadDate = leadDate;
    }

    public void setLeadTime(int leadTime) {
        this.leadTime = leadTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Writes the isRadio field; the setter name drops the "is" prefix.
     */
    public void setRadio(boolean radio) {
        isRadio = radio;
    }

    public void setRequiresCollection(boolean requiresCollection) {
        this.requiresCollection = requiresCollection;
    }

    public void setRequiresDelivery(boolean requiresDelivery) {
        this.requiresDelivery = requiresDelivery;
    }

    public void setRequiresDriversDetails(boolean requiresDriversDetails) {
        this.requiresDriversDetails = requiresDriversDetails;
    }

    public void setRequiresInsurance(boolean requiresInsurance) {
        this.requiresInsurance = requiresInsurance;
    }

    public void setSubHeading(String subHeading) {
        this.subHeading = subHeading;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public boolean isCourtesyLift() {
        return courtesyLift;
    }

    public boolean isCourtesyOption() {
        return courtesyOption;
    }

    public int getId() {
        return id;
    }

    public boolean isRadio() {
        return isRadio;
    }

    public String getJobCode() {
        return jobCode;
    }

    public String getLeadDate() {
        return leadDate;
    }

    public int getLeadTime() {
        return leadTime;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public double getPrice() {
        return price;
    }

    public boolean isRequiresCollection() {
        return requiresCollection;
    }

    public boolean isRequiresDelivery() {
        return requiresDelivery;
    }

    public boolean isRequiresInsurance() {
        return requiresInsurance;
    }

    public boolean isRequiresDriversDetails() {
        return requiresDriversDetails;
    }

    public String getSubHeading() {
        return subHeading;
    }

    @Override
    public String toString() {
        // Uses reflection, so every field, including price and all flags, appears in the output.
        return ToStringBuilder.reflectionToString(this);
    }
}
