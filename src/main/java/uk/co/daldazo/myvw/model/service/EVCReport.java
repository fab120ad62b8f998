/*
 * Persists one inspection report as an ORMLite row keyed by inspectionId, with a linked video row
 * and the InspectionItem rows that point back to it. Queried items arrive in the foreign
 * collection, while the unstored inspectionItems list is the in-memory view that decrypt and
 * getInspectionItems fill. encrypt and decrypt rewrite selected fields in place through
 * CipherUtils and pass the same call on to the video, so the object holds ciphertext or plaintext
 * depending on which ran last.
 */
package uk.co.daldazo.myvw.model.service;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.model.VWEncryptor;

@DatabaseTable
public class EVCReport implements VWEncryptor {

    @DatabaseField(id = true)
    private String inspectionId;
    @DatabaseField
    private int mileage;
    @DatabaseField
    private String checkType;
    @DatabaseField
    private String closedDate;
    @DatabaseField
    private String technicianName;
    @DatabaseField
    private String advisorName;
    @DatabaseField
    private String carId;
    @DatabaseField
    private String bookingId;
    @DatabaseField
    private String mediaSource;
    /**
     * ORMLite fills this on query from InspectionItem rows whose evcReport column holds this
     * inspectionId; on an instance built in code it stays null until the setter is used.
     */
    @ForeignCollectionField
    private ForeignCollection<InspectionItem> inspectionItemsForeignCollection;
    /**
     * Saving the report inserts the video first if its id is unset, and loading the report
     * re-reads it, following nested foreign fields up to three levels deep.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private EVCMedia video;

    /**
     * Has no column annotation, so it is never stored; it starts empty on every instance and is
     * null only after setInspectionItems(null).
     */
    private List<InspectionItem> inspectionItems = new ArrayList<>();

    public EVCReport() {
    }

    public void setAdvisorName(String advisorName) {
        this.advisorName = advisorName;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public void setClosedDate(String closedDate) {
        this.closedDate = closedDate;
    }

    public void setInspectionId(String inspectionId) {
        this.inspectionId = inspectionId;
    }

    public void setInspectionItems(List<InspectionItem> inspectionItems) {
        this.inspectionItems = inspectionItems;
    }

    public void setInspectionItemsForeignCollection(ForeignCollection<InspectionItem> inspectionItemsForeignCollection) {
        this.inspectionItemsForeignCollection = inspectionItemsForeignCollection;
    }

    public void setMediaSource(String mediaSource) {
        this.mediaSource = mediaSource;
    }

    public void setMileage(int mileage) {
        this.mileage = mileage;
    }

    public void setTechnicianName(String technicianName) {
        this.technicianName = technicianName;
    }

    public void setVideo(EVCMedia video) {
        this.video = video;
    }

    public String getInspectionId() {
        return inspectionId;
    }

    public int getMileage() {
        return mileage;
    }

    public String getCheckType() {
        return checkType;
    }

    public String getClosedDate() {
        return closedDate;
    }

    public String getTechnicianName() {
        return technicianName;
    }

    public String getAdvisorName() {
        return advisorName;
    }

    public String getCarId() {
        return carId;
    }

    public String getBookingId() {
        return bookingId;
    }

    public String getMediaSource() {
        return mediaSource;
    }

    public ForeignCollection<InspectionItem> getInspectionItemsForeignCollection() {
        return inspectionItemsForeignCollection;
    }

    public EVCMedia getVideo() {
        return video;
    }

    /**
     * The copy from the foreign collection happens only when the list is null; an empty but
     * non-null list is returned as it is, even when queried rows exist.
     */
    public List<InspectionItem> getInspectionItems() {
        // Without a list, fall back to the items from the foreign collection
        if (this.inspectionItems == null && this.inspectionItemsForeignCollection != null) {
            this.inspectionItems = new ArrayList<>(this.inspectionItemsForeignCollection);
        } else if (this.inspectionItems == null) {
            this.inspectionItems = new ArrayList<>();
        }
        return this.inspectionItems;
    }

    /**
     * Ciphers only checkType, closedDate, technicianName and advisorName; inspectionId, carId,
     * bookingId, mediaSource, mileage and the inspection items are left as they are.
     */
    @Override
    public void encrypt() {
        CipherUtils crypto = CipherUtils.getInstance();
        setCheckType(crypto.encrypt(getCheckType()));
        setClosedDate(crypto.encrypt(getClosedDate()));
        setTechnicianName(crypto.encrypt(getTechnicianName()));
        setAdvisorName(crypto.encrypt(getAdvisorName()));
        if(video != null) {
            video.encrypt();
        }
    }

    @Override
    public void decrypt() {
        CipherUtils crypto = CipherUtils.getInstance();
        setCheckType(crypto.decrypt(getCheckType()));
        setClosedDate(crypto.decrypt(getClosedDate()));
        setTechnicianName(crypto.decrypt(getTechnicianName()));
        setAdvisorName(crypto.decrypt(getAdvisorName()));
        if (inspectionItems == null) {
            inspectionItems = new ArrayList<>();
        }
        // Each queried item is deciphered and appended to the list, so getInspectionItems then
        // returns plaintext items; decrypt should run once per loaded report, because another call
        // appends and deciphers every item again.
        if (inspectionItemsForeignCollection != null) {
            for (InspectionItem inspectionItem : inspectionItemsForeignCollection) {
                inspectionItem.decrypt();
                inspectionItems.add(inspectionItem);
            }
        }
        if(video != null) {
            video.decrypt();
        }
    }

    /**
     * Reflection lists every field, so the text shows ciphertext or plaintext depending on whether
     * encrypt or decrypt ran last.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
