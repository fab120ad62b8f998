/*
 * Plain data bean describing one bookable work item, with a getter and setter for each field and a
 * toString built by reflection. It implements the CustomRowData marker. Its id is the value that
 * BookServiceDataHolder.getSelectedWorks joins into a comma-separated string.
 */
package uk.co.daldazo.myvw.service.booking;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Service implements CustomRowData{
    private String additionalInformation;
    private int category;
    private String engineCode;
    private String groupOrder;
    /**
     * This is the value joined by BookServiceDataHolder.getSelectedWorks; it is kept apart from
     * serviceId, and the two are set independently.
     */
    private int id;
    private boolean isRadio;
    private String jobCode;
    private float labourHours;
    private boolean mot;
    private String name;
    private String periodicityDescription;
    /**
     * The price of this item alone; BookServiceDataHolder keeps its own totalPrice and does not
     * sum these values.
     */
    private double price;
    private int serviceId;
    private String subHeading;
    private String type;
    /**
     * typeOrder and groupOrder are only stored here; this class does no sorting with either of
     * them.
     */
    private int typeOrder;

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getEngineCode() {
        return engineCode;
    }

    public void setEngineCode(String engineCode) {
        this.engineCode = engineCode;
    }

    public String getGroupOrder() {
        return groupOrder;
    }

    public void setGroupOrder(String groupOrder) {
        this.groupOrder = groupOrder;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isRadio() {
        return isRadio;
    }

    public void setIsRadio(boolean isRadio) {
        this.isRadio = isRadio;
    }

    public String getJobCode() {
        return jobCode;
    }

    public void setJobCode(String jobCode) {
        this.jobCode = jobCode;
    }

    public float getLabourHours() {
        return labourHours;
    }

    public void setLabourHours(float labourHours) {
        this.labourHours = labourHours;
    }

    public boolean isMot() {
        return mot;
    }

    public void setMot(boolean mot) {
        this.mot = mot;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPeriodicityDescription() {
        return periodicityDescription;
    }

    public void setPeriodicityDescription(String periodicityDescription) {
        this.periodicityDescription = periodicityDescription;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public String getSubHeading() {
        return subHeading;
    }

    public void setSubHeading(String subHeading) {
        this.subHeading = subHeading;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTypeOrder() {
        return typeOrder;
    }

    public void setTypeOrder(int typeOrder) {
        this.typeOrder = typeOrder;
    }

    /**
     * Builds the string through Commons Lang's ToStringBuilder, which reads every field of the
     * object by reflection. Fields added later therefore appear without any change to this method,
     * and the output follows that library's default style.
     */
    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }
}
