/*
 * Persisted configuration of a car: prices and a fee as numbers, look and trim choices as text,
 * and its ConfigurationOption rows held both as an ORMLite foreign collection and as a plain list.
 * encrypt ciphers the text fields and each option in the plain list. decrypt deciphers the text
 * fields, then walks the foreign collection, deciphering each option and appending it to the list.
 * Options therefore reach the list from the database only through decrypt, and the list is what
 * encrypt later works on.
 */
package uk.co.daldazo.myvw.model.cars;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.model.VWEncryptor;

@DatabaseTable
public class CarConfiguration implements VWEncryptor {

    /**
     * Primary key of the configuration row; it is never passed through the cipher.
     */
    @DatabaseField(id = true)
    private String configuredCarID;

    /**
     * basePrice, extrasPrice and firstYearFee are numeric columns and are left out of encrypt and
     * decrypt.
     */
    @DatabaseField
    private int basePrice;

    @DatabaseField
    private int extrasPrice;

    @DatabaseField
    private double firstYearFee;

    @DatabaseField
    private String photoUrl;

    @DatabaseField
    private String color;

    @DatabaseField
    private String colorTitle;

    @DatabaseField
    private String upholstery;

    @DatabaseField
    private String wheels;

    @DatabaseField
    private String derivativeName;

    /**
     * Filled by ORMLite with the ConfigurationOption rows that point back to this configuration;
     * decrypt reads options only from here.
     */
    @ForeignCollectionField
    private ForeignCollection<ConfigurationOption> configurationOptionForeignCollection;

    /**
     * Not a database column. It is set by callers or filled by decrypt, and it is the collection
     * that encrypt walks.
     */
    private List<ConfigurationOption> configurationOptionsList;


    /**
     * Setters
     */
    public void setBasePrice(int basePrice) {
        this.basePrice = basePrice;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setColorTitle(String colorTitle) {
        this.colorTitle = colorTitle;
    }

    public void setConfigurationOptionForeignCollection(ForeignCollection<ConfigurationOption> configurationOptionForeignCollection) {
        this.configurationOptionForeignCollection = configurationOptionForeignCollection;
    }

    public void setConfigurationOptionsList(List<ConfigurationOption> configurationOptionsList) {
        this.configurationOptionsList = configurationOptionsList;
    }

    public void setConfiguredCarID(String configuredCarID) {
        this.configuredCarID = configuredCarID;
    }

    public void setDerivativeName(String derivativeName) {
        this.derivativeName = derivativeName;
    }

    public void setExtrasPrice(int extrasPrice) {
        this.extrasPrice = extrasPrice;
    }

    public void setFirstYearFee(double firstYearFee) {
        this.firstYearFee = firstYearFee;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setUpholstery(String upholstery) {
        this.upholstery = upholstery;
    }

    public void setWheels(String wheels) {
        this.wheels = wheels;
    }

    /**
     * Getters
     */
    public String getConfiguredCarID() {
        return configuredCarID;
    }

    public int getBasePrice() {
        return basePrice;
    }

    public int getExtrasPrice() {
        return extrasPrice;
    }

    public double getFirstYearFee() {
        return firstYearFee;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getColor() {
        return color;
    }

    public String getColorTitle() {
        return colorTitle;
    }

    public String getUpholstery() {
        return upholstery;
    }

    public String getWheels() {
        return wheels;
    }

    public String getDerivativeName() {
        return derivativeName;
    }

    public List<ConfigurationOption> getConfigurationOptionsList() {
        return configurationOptionsList;
    }

    public ForeignCollection<ConfigurationOption> getConfigurationOptionForeignCollection() {
        return configurationOptionForeignCollection;
    }

    @Override
    public void encrypt() {
        CipherUtils cipherUtils = CipherUtils.getInstance();
        // Six text fields are ciphered in place, each replaced by what CipherUtils returns for it.
        setPhotoUrl(cipherUtils.encrypt(getPhotoUrl()));
        setColor(cipherUtils.encrypt(getColor()));
        setColorTitle(cipherUtils.encrypt(getColorTitle()));
        setUpholstery(cipherUtils.encrypt(getUpholstery()));
        setWheels(cipherUtils.encrypt(getWheels()));
        setDerivativeName(cipherUtils.encrypt(getDerivativeName()));
        // A null list skips the options entirely; each option ciphers its own fields in place.
        if (configurationOptionsList != null) {
            for (ConfigurationOption option : configurationOptionsList) {
                option.encrypt();
            }
        }
    }

    @Override
    public void decrypt() {
        CipherUtils cipherUtils = CipherUtils.getInstance();
        setPhotoUrl(cipherUtils.decrypt(getPhotoUrl()));
        setColor(cipherUtils.decrypt(getColor()));
        setColorTitle(cipherUtils.decrypt(getColorTitle()));
        setUpholstery(cipherUtils.decrypt(getUpholstery()));
        setWheels(cipherUtils.decrypt(getWheels()));
        setDerivativeName(cipherUtils.decrypt(getDerivativeName()));
        // With no foreign collection, no option is deciphered and the list keeps whatever it
        // already held.
        if (configurationOptionForeignCollection != null) {
            // The list is created only when missing and is never cleared here, so options are
            // appended after any it already holds.
            if (configurationOptionsList == null) {
                configurationOptionsList = new ArrayList<>();
            }
            for (ConfigurationOption option : configurationOptionForeignCollection) {
                // Each option is deciphered before it is added, so every entry appended by this
                // loop holds plain text.
                option.decrypt();
                configurationOptionsList.add(option);
            }
        }
    }
}
