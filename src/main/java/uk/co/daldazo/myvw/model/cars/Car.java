/*
 * Abstract base for persisted car records. It holds ORMLite columns for id, status, names, user,
 * model, dates and an image string, plus an image map kept only in memory. encrypt and decrypt
 * rewrite displayName and model in place through the shared CipherUtils instance, so calling
 * either one twice in a row transforms the text twice. compareTo orders cars by creation date, and
 * getPriorityIndex gives subclasses a rank of 0 or 1 from a type name.
 */
package uk.co.daldazo.myvw.model.cars;

import com.j256.ormlite.field.DatabaseField;

import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.enums.CarTypes;
import uk.co.daldazo.myvw.model.VWEncryptor;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.Utils;

public abstract class Car implements VWEncryptor, Comparable<Car> {

    /**
     * Primary key of the table; equals compares cars on this value alone.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String carStatus;

    @DatabaseField
    private String tagline;

    @DatabaseField
    private String displayName;

    @DatabaseField
    private String userId;

    @DatabaseField
    private String model;

    @DatabaseField
    private String dateCreated;

    @DatabaseField
    private String lastUpdated;

    @DatabaseField
    private String images;

    /**
     * Has no DatabaseField annotation, so ORMLite neither stores nor loads it; only the images
     * string column survives a round trip through the table.
     */
    private Map<String, String> imageList;


    /**
     * Setters
     */

    public void setCarStatus(String carStatus) {
        this.carStatus = carStatus;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageList(Map<String, String> imageList) {
        this.imageList = imageList;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Getters
     */
    public String getId() {
        return id;
    }

    public String getCarStatus() {
        return carStatus;
    }

    public String getTagline() {
        return tagline;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserId() {
        return userId;
    }

    public String getModel() {
        return model;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getImages() {
        return images;
    }

    public Map<String, String> getImageList() {
        return imageList;
    }

    @Override
    public void encrypt() {
        // Only displayName and model are ciphered; id, status, tagline, userId, dates and images
        // stay as they are in the table.
        CipherUtils cipherUtils = CipherUtils.getInstance();
        setDisplayName(cipherUtils.encrypt(getDisplayName()));
        setModel(cipherUtils.encrypt(getModel()));
    }

    @Override
    public void decrypt() {
        CipherUtils cipherUtils = CipherUtils.getInstance();
        setDisplayName(cipherUtils.decrypt(getDisplayName()));
        setModel(cipherUtils.decrypt(getModel()));
    }

    /**
     * Comparable interface methods
     */
    @Override
    public int compareTo(Car o) {
        // A null argument counts as equal instead of throwing.
        if (o == null) {
            return 0;
        }
        // Null or empty dates sort first: if this date is empty the result is -1, if only the
        // other is empty it is 1, and both empty would give 0.
        if (Utils.isNullOrEmpty(this.getDateCreated()) || Utils.isNullOrEmpty(o.getDateCreated())) {
            return Utils.isNullOrEmpty(this.getDateCreated()) ? -1 : Utils.isNullOrEmpty(o.getDateCreated()) ? 1 : 0;
        }
        else {
            // The operands are swapped, so the parsed dates compare in reverse of their natural
            // order, and sorting a list puts the later-ordered date ahead.
            return DateUtils.getFormattedDate(o.getDateCreated()).
                    compareTo(DateUtils.getFormattedDate(this.getDateCreated()));
        }
    }

    protected int getPriorityIndex(String carType) {
        if (carType == null) {
            return 0;
        }
        // A name that matches no CarTypes value returns 0, the same as a null name.
        CarTypes carTypeEnum = CarTypes.getTypeByName(carType);
        if (carTypeEnum == null) {
            return 0;
        }
        // CONFIGURED, CURRENT and ORDERED all rank 1 and every other type ranks 0, so only two
        // levels exist.
        switch (carTypeEnum) {
            case CONFIGURED: {
                return 1;
            }
            case CURRENT: {
                return 1;
            }
            case ORDERED: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores the subclass and every field except id, so two different Car subclasses
        // with the same id are equal.
        return (o instanceof Car) &&
                (this.getId().equals(((Car) o).getId()));
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this,
                ToStringStyle.MULTI_LINE_STYLE);
    }
}
