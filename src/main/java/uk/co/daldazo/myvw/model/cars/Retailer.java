/*
 * Holds a retailer's contact, address, location and service details as an ORMLite row keyed by
 * carId, with RetailerDepartment rows attached through a foreign collection. Departments are
 * copied into a cached list the first time getDepartments or getDepartmentsForeignCollection needs
 * them, and getDepartmentIds and getDepartmentByType search that list. encrypt and decrypt are
 * empty, so the retailer's own fields are stored as given, while RetailerDepartment has its own
 * encrypt and decrypt.
 */
package uk.co.daldazo.myvw.model.cars;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.enums.DepartmentTypes;
import uk.co.daldazo.myvw.model.VWEncryptor;
import uk.co.daldazo.myvw.util.Utils;

@DatabaseTable
public class Retailer implements VWEncryptor {

    /**
     * The car id is the primary key, so each car id maps to at most one retailer row.
     */
    @DatabaseField(id = true)
    private String carId;

    @DatabaseField
    private String name;

    @DatabaseField
    private String buildingName;

    @DatabaseField
    private String street;

    @DatabaseField
    private String town;

    @DatabaseField
    private String district;

    @DatabaseField
    private String county;

    @DatabaseField
    private String postcode;

    @DatabaseField
    private String telephone;

    @DatabaseField
    private String fax;

    @DatabaseField
    private String contactName;

    @DatabaseField
    private String contactEmail;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    @DatabaseField
    private String url;

    /**
     * Stored as given; nothing here computes it from latitude and longitude.
     */
    @DatabaseField
    private double drivingDistanceInMiles;

    /**
     * Kept in plain form, unlike the dealerNo of each RetailerDepartment, which that class
     * encrypts.
     */
    @DatabaseField
    private String dealerNo;

    @DatabaseField
    private boolean fixedPriceService;

    /**
     * Department rows whose foreign retailer field points at this retailer; iterating it reads
     * them from the database.
     */
    @ForeignCollectionField
    private ForeignCollection<RetailerDepartment> departmentsForeignCollection;

    /**
     * In-memory cache shared by getDepartments, getDepartmentsForeignCollection and
     * setDepartments, with no column of its own.
     */
    private List<RetailerDepartment> departments;

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public void setDealerNo(String dealerNo) {
        this.dealerNo = dealerNo;
    }

    public void setDepartmentsForeignCollection(
            ForeignCollection<RetailerDepartment> departmentsForeignCollection) {
        this.departmentsForeignCollection = departmentsForeignCollection;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setDrivingDistanceInMiles(double drivingDistanceInMiles) {
        this.drivingDistanceInMiles = drivingDistanceInMiles;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setFixedPriceService(boolean fixedPriceService) {
        this.fixedPriceService = fixedPriceService;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDealerNo() {
        return dealerNo;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getContactName() {
        return contactName;
    }

    public String getCounty() {
        return county;
    }

    public String getDistrict() {
        return district;
    }

    public double getDrivingDistanceInMiles() {
        return drivingDistanceInMiles;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getStreet() {
        return street;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getFax() {
        return fax;
    }

    public String getTown() {
        return town;
    }

    public String getCarId() {
        return carId;
    }

    public boolean isFixedPriceService() {
        return fixedPriceService;
    }

    /**
     * When the cache is empty this creates it and copies every collection row into it; it returns
     * the cached list, not the ORMLite collection, so edits to the result do not touch the
     * database.
     */
    public List<RetailerDepartment> getDepartmentsForeignCollection() {
        if (departments == null) {
            departments = new ArrayList<RetailerDepartment>();
            departments.addAll(departmentsForeignCollection);
        }
        return departments;
    }

    /**
     * Maps each cached department to its type id, keeping order and duplicates, and returns an
     * empty list when there are none. For example, departments of types 1, 3 and 3 give [1, 3, 3].
     */
    public List<Integer> getDepartmentIds() {
        List<Integer> ids = new ArrayList<Integer>();

        if (getDepartments() != null) {
            for (RetailerDepartment item : getDepartments()) {
                ids.add(item.getDepartmentTypeId());
            }
        }
        return ids;
    }

    /**
     * Copies the collection on first use and returns null when neither a list nor a collection has
     * been set; a list already given to setDepartments wins over the collection.
     */
    public List<RetailerDepartment> getDepartments() {
        if (departments == null && departmentsForeignCollection != null) {
            departments = new ArrayList<RetailerDepartment>(departmentsForeignCollection);
        }
        return departments;
    }

    /**
     * Replaces the cache, so later lookups use this list and ignore the foreign collection.
     */
    public void setDepartments(List<RetailerDepartment> departments) {
        this.departments = departments;
    }

    /**
     * Linear scan returning the first department whose type id equals type.getId(), or null when
     * Utils.isNullOrEmpty rejects the list or nothing matches. The enabled flag is not checked.
     */
    public RetailerDepartment getDepartmentByType(DepartmentTypes type) {
        if (Utils.isNullOrEmpty(getDepartments())) {
            return null;
        }
        for (RetailerDepartment dep : getDepartments()) {
            if (dep.getDepartmentTypeId() == type.getId()) {
                return dep;
            }
        }
        return null;
    }

    /**
     * Does nothing, so whatever values were set are what the retailer row stores.
     */
    @Override
    public void encrypt() {

    }

    /**
     * Also empty, matching encrypt, so a loaded retailer needs no decryption step of its own.
     */
    @Override
    public void decrypt() {

    }
}
