/*
 * Stores one line of an inspection report as an ORMLite row keyed by itemId and joined to its
 * EVCReport through the foreign evcReport column. Stored columns carry the section, severity,
 * outcome, price and display flags, while tyreData, video and isLatestEVCItem live only in memory.
 * Items are equal by section alone and sort by severity. encrypt and decrypt rewrite five string
 * fields through CipherUtils, which also changes what equals, hashCode and compareTo see.
 */
package uk.co.daldazo.myvw.model.service;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.enums.Severity;
import uk.co.daldazo.myvw.model.VWEncryptor;

@DatabaseTable
public class InspectionItem implements Comparable<InspectionItem>, VWEncryptor {

    @DatabaseField
    private boolean isSectionHeader;
    @DatabaseField
    private boolean isSectionHeaderPrice;
    @DatabaseField
    private boolean isReviewPage;
    @DatabaseField
    private boolean isTyre;
    @DatabaseField(id = true)
    private String itemId;
    @DatabaseField
    private String section;
    @DatabaseField
    private String subSection;
    @DatabaseField
    private String followUpDate;
    @DatabaseField
    private double itemPrice;
    /**
     * Reading an item also loads its parent report, and saving an item first inserts the report if
     * its inspectionId is null.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    private EVCReport evcReport;
    @DatabaseField
    private int evcResponseRowNumber;
    @DatabaseField
    private String severity;
    @DatabaseField
    private String outcomeStatus;
    @DatabaseField
    private String explanation;

    /**
     * These three fields have no column annotation, so they are dropped on save and come back as
     * null or false after a query.
     */
    private TyreData tyreData;
    private EVCMedia video;

    private boolean isLatestEVCItem;

    public InspectionItem() {

    }

    public void setEvcReport(EVCReport evcReport) {
        this.evcReport = evcReport;
    }

    public void setEvcResponseRowNumber(int evcResponseRowNumber) {
        this.evcResponseRowNumber = evcResponseRowNumber;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public void setFollowUpDate(String followUpDate) {
        this.followUpDate = followUpDate;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setItemPrice(double itemPrice) {
        this.itemPrice = itemPrice;
    }

    public void setLatestEVCItem(boolean latestEVCItem) {
        this.isLatestEVCItem = latestEVCItem;
    }

    public void setOutcomeStatus(String outcomeStatus) {
        this.outcomeStatus = outcomeStatus;
    }

    public void setReviewPage(boolean reviewPage) {
        this.isReviewPage = reviewPage;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setSectionHeader(boolean sectionHeader) {
        this.isSectionHeader = sectionHeader;
    }

    public void setSectionHeaderPrice(boolean sectionHeaderPrice) {
        this.isSectionHeaderPrice = sectionHeaderPrice;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public void setSubSection(String subSection) {
        this.subSection = subSection;
    }

    public void setTyre(boolean tyre) {
        this.isTyre = tyre;
    }

    public void setTyreData(TyreData tyreData) {
        this.tyreData = tyreData;
    }

    public void setVideo(EVCMedia video) {
        this.video = video;
    }

    public String getItemId() {
        return itemId;
    }

    public boolean isTyre() {
        return isTyre;
    }

    public String getFollowUpDate() {
        return followUpDate;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    public String getOutcomeStatus() {
        return outcomeStatus;
    }

    public String getSeverity() {
        return severity;
    }

    public String getSection() {
        return section;
    }

    public String getSubSection() {
        return subSection;
    }

    public boolean isSectionHeader() {
        return isSectionHeader;
    }

    public int getEvcResponseRowNumber() {
        return evcResponseRowNumber;
    }

    public boolean isReviewPage() {
        return isReviewPage;
    }

    public boolean isSectionHeaderPrice() {
        return isSectionHeaderPrice;
    }

    public EVCReport getEvcReport() {
        return evcReport;
    }

    public String getExplanation() {
        return explanation;
    }

    public TyreData getTyreData() {
        return tyreData;
    }

    public EVCMedia getVideo() {
        return video;
    }

    public boolean isLatestEVCItem() {
        return isLatestEVCItem;
    }

    /**
     * Only section is compared, so two items with different itemIds but the same section are equal
     * and a HashSet keeps just one of them; a null section on this item throws
     * NullPointerException here and in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        InspectionItem that = (InspectionItem) o;

        return section.equals(that.section);

    }

    /**
     * Kept in step with equals; because encrypt and decrypt replace section, an item must not be
     * ciphered while it sits in a hash-based set or map.
     */
    @Override
    public int hashCode() {
        return section.hashCode();
    }

    /**
     * Ascending order is URGENT, then ADVISORY, then any other or null severity, then HEALTHY,
     * each matched against the Severity constant's text ignoring case; sorting HEALTHY, null,
     * URGENT, ADVISORY gives URGENT, ADVISORY, null, HEALTHY. Section plays no part, so this order
     * disagrees with equals, and a TreeSet would keep only one item per rank.
     */
    @Override
    public int compareTo(InspectionItem inspectionItem) {
        if (Severity.URGENT.toString().equalsIgnoreCase(this.getSeverity())) {
            if (Severity.URGENT.toString().equalsIgnoreCase(inspectionItem.getSeverity())) {
                return 0;
            } else {
                return -1;
            }
        } else if (Severity.ADVISORY.toString().equalsIgnoreCase(this.getSeverity())) {
            if (Severity.URGENT.toString().equalsIgnoreCase(inspectionItem.getSeverity())) {
                return 1;
            } else if (Severity.ADVISORY.toString().equalsIgnoreCase(inspectionItem.getSeverity())) {
                return 0;
            } else {
                return -1;
            }
        } else if (Severity.HEALTHY.toString().equalsIgnoreCase(this.getSeverity())) {
            if (Severity.HEALTHY.toString().equalsIgnoreCase(inspectionItem.getSeverity())) {
                return 0;
            } else {
                return 1;
            }
        } else if (Severity.URGENT.toString().equalsIgnoreCase(inspectionItem.getSeverity())
                || Severity.ADVISORY.toString().equalsIgnoreCase(inspectionItem.getSeverity())) {
            // Reached when this item's severity matches none of the three constants, null
            // included: it sorts after URGENT and ADVISORY, before HEALTHY, and returns 0 against
            // another unmatched item.
            return 1;
        } else if (Severity.HEALTHY.toString().equalsIgnoreCase(inspectionItem.getSeverity())) {
            return -1;
        }
        return 0;
    }

    /**
     * Builds a new instance through the setters instead of Object.clone, so Cloneable is not
     * needed; video and tyreData are shared rather than copied, and evcReport,
     * isSectionHeaderPrice and isReviewPage are left at null or false.
     */
    @Override
    public InspectionItem clone() {
        InspectionItem inspectionItem = new InspectionItem();
        inspectionItem.setEvcResponseRowNumber(this.evcResponseRowNumber);
        inspectionItem.setSectionHeader(this.isSectionHeader);
        inspectionItem.setSection(this.section);
        inspectionItem.setFollowUpDate(this.followUpDate);
        inspectionItem.setItemId(this.itemId);
        inspectionItem.setItemPrice(this.itemPrice);
        inspectionItem.setVideo(this.video);
        inspectionItem.setOutcomeStatus(this.outcomeStatus);
        inspectionItem.setSeverity(this.severity);
        inspectionItem.setSubSection(this.subSection);
        inspectionItem.setTyre(this.isTyre);
        inspectionItem.setTyreData(this.tyreData);
        inspectionItem.setExplanation(this.explanation);
        inspectionItem.setLatestEVCItem(this.isLatestEVCItem);
        return inspectionItem;
    }

    /**
     * Ciphers followUpDate, outcomeStatus, severity, section and subSection, while itemId,
     * explanation, price and the flags stay readable; once severity is ciphertext, compareTo
     * matches no constant, so only deciphered items sort by severity.
     */
    @Override
    public void encrypt() {
        CipherUtils crypto = CipherUtils.getInstance();
        setFollowUpDate(crypto.encrypt(getFollowUpDate()));
        setOutcomeStatus(crypto.encrypt(getOutcomeStatus()));
        setSeverity(crypto.encrypt(getSeverity()));
        setSection(crypto.encrypt(getSection()));
        setSubSection(crypto.encrypt(getSubSection()));

    }

    /**
     * Works on the same five fields as encrypt, restoring the severity text that compareTo matches
     * and the section that equals and hashCode use.
     */
    @Override
    public void decrypt() {
        CipherUtils crypto = CipherUtils.getInstance();
        setFollowUpDate(crypto.decrypt(getFollowUpDate()));
        setOutcomeStatus(crypto.decrypt(getOutcomeStatus()));
        setSeverity(crypto.decrypt(getSeverity()));
        setSection(crypto.decrypt(getSection()));
        setSubSection(crypto.decrypt(getSubSection()));

    }
}
