/*
 * Keeps one alert-subscription record as an ORMLite table row: the order and car it relates to, an
 * SMS authorisation code and status, SMS and email opt-in flags, contact email and mobile, a
 * terms-accepted flag and a category. Each column is a plain getter/setter pair with no
 * validation, so any value, including null, is stored as given. It implements VWEncryptor, but
 * both hooks here leave every field as it is.
 */
package uk.co.daldazo.myvw.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class MobileAlert implements VWEncryptor {
    /**
     * With id = true this string is the primary key and ORMLite generates no value for it, so
     * setId must be called before the row is created, and a second record with the same id
     * addresses the same row.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String uuid;
    @DatabaseField
    private String orderId;
    @DatabaseField
    private String carId;
    @DatabaseField
    private String smsAuthCode;
    @DatabaseField
    private String smsAuthorisedStatus;
    /**
     * The three boolean columns default to false until set, so a record built without their
     * setters is stored as opted out of both channels and without terms accepted.
     */
    @DatabaseField
    private boolean smsNotifications;
    @DatabaseField
    private boolean emailNotifications;
    @DatabaseField
    private String email;
    @DatabaseField
    private String mobile;
    @DatabaseField
    private boolean termsAndConditions;
    @DatabaseField
    private String category;

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailNotifications(boolean emailNotifications) {
        this.emailNotifications = emailNotifications;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setSmsAuthCode(String smsAuthCode) {
        this.smsAuthCode = smsAuthCode;
    }

    public void setSmsAuthorisedStatus(String smsAuthorisedStatus) {
        this.smsAuthorisedStatus = smsAuthorisedStatus;
    }

    public void setSmsNotifications(boolean smsNotifications) {
        this.smsNotifications = smsNotifications;
    }

    public void setTermsAndConditions(boolean termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCarId() {
        return carId;
    }

    public String getSmsAuthCode() {
        return smsAuthCode;
    }

    public String getSmsAuthorisedStatus() {
        return smsAuthorisedStatus;
    }

    public boolean isSmsNotifications() {
        return smsNotifications;
    }

    public boolean isEmailNotifications() {
        return emailNotifications;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public boolean isTermsAndConditions() {
        return termsAndConditions;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public void encrypt() {
    }

    @Override
    public void decrypt() {
    }
}
