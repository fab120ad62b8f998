/*
 * Describes one department of a retailer as an ORMLite row keyed by a string id, holding contact
 * and address fields, a department type id, an enabled flag, and opening and closing times for
 * each weekday as text. Its foreign retailer field is what lets Retailer gather departments into
 * its foreign collection. encrypt and decrypt take the shared CipherUtils instance and rewrite, in
 * place, the name, telephone, fax, email, dealer number and all fourteen opening-time strings,
 * leaving the address, contact, postcode and coordinate fields in plain form. Because values are
 * overwritten, the two calls must alternate: calling encrypt twice passes cipher text back into
 * the cipher.
 */
package uk.co.daldazo.myvw.model.cars;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.model.VWEncryptor;

@DatabaseTable
public class RetailerDepartment implements VWEncryptor {
    /**
     * Primary key column, set from outside through setId, since nothing here generates it.
     */
    @DatabaseField(id = true)
    private String id;

    /**
     * Encrypted by encrypt, so comparing it with Retailer's plain dealerNo needs this object
     * decrypted first.
     */
    @DatabaseField
    private String dealerNo;

    /**
     * A separate column from name and never encrypted, whereas name is.
     */
    @DatabaseField
    private String tradingName;

    /**
     * One of the five contact fields that go through the cipher.
     */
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

    /**
     * contactName and contactEmail stay plain, unlike name and email.
     */
    @DatabaseField
    private String contactName;

    @DatabaseField
    private String contactEmail;

    /**
     * The coordinates are plain doubles and never pass through the cipher.
     */
    @DatabaseField
    private double geoCodeLatitude;

    @DatabaseField
    private double geoCodeLongitude;

    /**
     * Encrypted by encrypt, while contactEmail is not.
     */
    @DatabaseField
    private String email;

    /**
     * The outward and inward parts of the postcode are separate columns from postcode; nothing
     * here splits or joins them, so the three are set independently.
     */
    @DatabaseField
    private String postcodeOut;

    @DatabaseField
    private String postcodeIn;

    /**
     * This foreign column links the department to its retailer's departments collection; on read,
     * auto-refresh loads the retailer, and foreignAutoCreate inserts the retailer first when its
     * id is unset.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private Retailer retailer;

    /**
     * Opening and closing times are free text, one open and close pair per weekday, and all
     * fourteen go through the cipher in encrypt and decrypt.
     */
    @DatabaseField
    private String monOpen;

    @DatabaseField
    private String monClose;

    @DatabaseField
    private String tueOpen;

    @DatabaseField
    private String tueClose;

    @DatabaseField
    private String wedOpen;

    @DatabaseField
    private String wedClose;

    @DatabaseField
    private String thuOpen;

    @DatabaseField
    private String thuClose;

    @DatabaseField
    private String friOpen;

    @DatabaseField
    private String friClose;

    @DatabaseField
    private String satOpen;

    @DatabaseField
    private String satClose;

    @DatabaseField
    private String sunOpen;

    @DatabaseField
    private String sunClose;

    /**
     * Compared with DepartmentTypes ids by Retailer.getDepartmentByType and collected by
     * Retailer.getDepartmentIds; it is a plain int and is not encrypted.
     */
    @DatabaseField
    private int departmentTypeId;

    /**
     * Only stored and read here; the lookups in Retailer do not filter departments by it.
     */
    @DatabaseField
    private boolean enabled;

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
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

    public void setDepartmentTypeId(int departmentTypeId) {
        this.departmentTypeId = departmentTypeId;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setFriClose(String friClose) {
        this.friClose = friClose;
    }

    public void setFriOpen(String friOpen) {
        this.friOpen = friOpen;
    }

    public void setGeoCodeLatitude(double geoCodeLatitude) {
        this.geoCodeLatitude = geoCodeLatitude;
    }

    public void setGeoCodeLongitude(double geoCodeLongitude) {
        this.geoCodeLongitude = geoCodeLongitude;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMonClose(String monClose) {
        this.monClose = monClose;
    }

    public void setMonOpen(String monOpen) {
        this.monOpen = monOpen;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setPostcodeIn(String postcodeIn) {
        this.postcodeIn = postcodeIn;
    }

    public void setPostcodeOut(String postcodeOut) {
        this.postcodeOut = postcodeOut;
    }

    /**
     * Sets the object whose id ORMLite writes as this row's foreign retailer key.
     */
    public void setRetailer(Retailer retailer) {
        this.retailer = retailer;
    }

    public void setSatClose(String satClose) {
        this.satClose = satClose;
    }

    public void setSatOpen(String satOpen) {
        this.satOpen = satOpen;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setSunClose(String sunClose) {
        this.sunClose = sunClose;
    }

    public void setSunOpen(String sunOpen) {
        this.sunOpen = sunOpen;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setThuClose(String thuClose) {
        this.thuClose = thuClose;
    }

    public void setThuOpen(String thuOpen) {
        this.thuOpen = thuOpen;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public void setTradingName(String tradingName) {
        this.tradingName = tradingName;
    }

    public void setTueClose(String tueClose) {
        this.tueClose = tueClose;
    }

    public void setTueOpen(String tueOpen) {
        this.tueOpen = tueOpen;
    }

    public void setWedClose(String wedClose) {
        this.wedClose = wedClose;
    }

    public void setWedOpen(String wedOpen) {
        this.wedOpen = wedOpen;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    public String getDealerNo() {
        return dealerNo;
    }

    public int getDepartmentTypeId() {
        return departmentTypeId;
    }

    public String getFriClose() {
        return friClose;
    }

    public String getFriOpen() {
        return friOpen;
    }

    public String getMonClose() {
        return monClose;
    }

    public String getMonOpen() {
        return monOpen;
    }

    public String getSatClose() {
        return satClose;
    }

    public String getSatOpen() {
        return satOpen;
    }

    public String getSunClose() {
        return sunClose;
    }

    public String getSunOpen() {
        return sunOpen;
    }

    public String getThuClose() {
        return thuClose;
    }

    public String getThuOpen() {
        return thuOpen;
    }

    public String getTueClose() {
        return tueClose;
    }

    public String getTueOpen() {
        return tueOpen;
    }

    public String getWedClose() {
        return wedClose;
    }

    public String getWedOpen() {
        return wedOpen;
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

    public boolean isEnabled() {
        return enabled;
    }

    public double getGeoCodeLatitude() {
        return geoCodeLatitude;
    }

    public double getGeoCodeLongitude() {
        return geoCodeLongitude;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getPostcodeIn() {
        return postcodeIn;
    }

    public String getPostcodeOut() {
        return postcodeOut;
    }

    public String getStreet() {
        return street;
    }

    public String getTown() {
        return town;
    }

    public String getTradingName() {
        return tradingName;
    }

    public Retailer getRetailer() {
        return retailer;
    }

    /**
     * Takes the CipherUtils singleton once, then rewrites nineteen fields in place, each getter's
     * value passed through the cipher and handed to the matching setter.
     */
    @Override
    public void encrypt() {
        CipherUtils cipherUtils = CipherUtils.getInstance();
        // Contact fields come first: name, telephone, fax and email; buildingName, street, town
        // and the other address fields stay plain.
        setName(cipherUtils.encrypt(getName()));
        setTelephone(cipherUtils.encrypt(getTelephone()));
        setFax(cipherUtils.encrypt(getFax()));
        setEmail(cipherUtils.encrypt(getEmail()));
        // Encrypting the dealer number means any lookup by dealer number must use the decrypted
        // form.
        setDealerNo(cipherUtils.encrypt(getDealerNo()));
        // Opening hours go day by day, close before open; since each field is handled alone, the
        // order has no effect on the result.
        setFriClose(cipherUtils.encrypt(getFriClose()));
        setFriOpen(cipherUtils.encrypt(getFriOpen()));
        setMonClose(cipherUtils.encrypt(getMonClose()));
        setMonOpen(cipherUtils.encrypt(getMonOpen()));
        setSatClose(cipherUtils.encrypt(getSatClose()));
        setSatOpen(cipherUtils.encrypt(getSatOpen()));
        setSunClose(cipherUtils.encrypt(getSunClose()));
        setSunOpen(cipherUtils.encrypt(getSunOpen()));
        setThuClose(cipherUtils.encrypt(getThuClose()));
        setThuOpen(cipherUtils.encrypt(getThuOpen()));
        setTueClose(cipherUtils.encrypt(getTueClose()));
        setTueOpen(cipherUtils.encrypt(getTueOpen()));
        setWedClose(cipherUtils.encrypt(getWedClose()));
        setWedOpen(cipherUtils.encrypt(getWedOpen()));
    }

    /**
     * Mirrors encrypt over the same nineteen fields, so encrypt followed by decrypt gives back
     * each value to the extent that CipherUtils reverses its own output.
     */
    @Override
    public void decrypt() {
        CipherUtils cipherUtils = CipherUtils.getInstance();
        // Each getter returns what is stored, which is decrypted and written back over it; a value
        // set in plain form after encrypt would still be passed to decrypt as though it were
        // cipher text.
        setName(cipherUtils.decrypt(getName()));
        setTelephone(cipherUtils.decrypt(getTelephone()));
        setFax(cipherUtils.decrypt(getFax()));
        setEmail(cipherUtils.decrypt(getEmail()));
        setDealerNo(cipherUtils.decrypt(getDealerNo()));
        setFriClose(cipherUtils.decrypt(getFriClose()));
        setFriOpen(cipherUtils.decrypt(getFriOpen()));
        setMonClose(cipherUtils.decrypt(getMonClose()));
        setMonOpen(cipherUtils.decrypt(getMonOpen()));
        setSatClose(cipherUtils.decrypt(getSatClose()));
        setSatOpen(cipherUtils.decrypt(getSatOpen()));
        setSunClose(cipherUtils.decrypt(getSunClose()));
        setSunOpen(cipherUtils.decrypt(getSunOpen()));
        setThuClose(cipherUtils.decrypt(getThuClose()));
        setThuOpen(cipherUtils.decrypt(getThuOpen()));
        setTueClose(cipherUtils.decrypt(getTueClose()));
        setTueOpen(cipherUtils.decrypt(getTueOpen()));
        setWedClose(cipherUtils.decrypt(getWedClose()));
        setWedOpen(cipherUtils.decrypt(getWedOpen()));
    }
}
