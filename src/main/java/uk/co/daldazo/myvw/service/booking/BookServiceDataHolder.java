/*
 * Holds the state of one service booking in a single shared instance, so separate steps of the
 * booking flow can read and write the same car, selections, addresses, dates and loan-driver
 * details without passing them along. getInstance creates the object lazily on the first call and
 * returns the same one afterwards. clearDataHolder discards it, so the next getInstance starts
 * again from the field defaults. Apart from accessors, the class works out three values: a
 * comma-joined id string from a list of Service objects, and the chosen convenience option and its
 * group key. Both of the last two are found by scanning convenienceOptions for
 * selectedConvenienceOptionId.
 */
package uk.co.daldazo.myvw.service.booking;

import java.util.Date;
import java.util.List;
import java.util.Set;

import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.service.Address;
import uk.co.daldazo.myvw.model.service.ConvenienceOption;
import uk.co.daldazo.myvw.model.service.ConvenienceOptions;
import uk.co.daldazo.myvw.model.service.UserProfile;

public class BookServiceDataHolder {

    /**
     * The only instance handed out by getInstance; it is null until the first call and again after
     * clearDataHolder.
     */
    private static BookServiceDataHolder INSTANCE;
    private boolean servicePlanSelected;
    private boolean isHaveExtendedWarranty;
    private boolean isOwnMyCarServiceMaintenance;
    private String approximateMillage;
    private boolean isOptedForServicePlan;
    private String leasedCompanyName;
    private OwnedCar car;
    private ConvenienceOptions convenienceOptions;
    /**
     * The id that getSelectedConvenienceOption and getSelectedConvenienceOptionType look for; it
     * stays 0 until set, so before a selection those lookups match only an option whose id is 0.
     */
    private int selectedConvenienceOptionId;
    private UserProfile userProfile;
    /**
     * Stored exactly as given to setTotalPrice; nothing in this class computes it or checks it
     * against the selected works.
     */
    private double totalPrice;

    private List<Service> workOptions;
    private String otherChecksNote;
    private String selectedTime;
    private Date selectedDate;
    private String additionalComments;
    private Address returnAddress;
    private Address collectionAddress;

    private Retailer preferredRetailer;

    private String loadLicenseType;
    private int loanLicenseAge;
    /**
     * Points and claims start at -1 rather than 0, so an explicit 0 from a caller can be told
     * apart from a value that was never set.
     */
    private int loanLicensePoints = -1;
    private String loanDisqualification;
    private int loanClaims = -1;
    private Date dob;
    /**
     * Starts true, so a new or cleared holder reports the emissions action as added until
     * setEmissionsActionAdded(false) is called.
     */
    private boolean isEmissionsActionAdded = true;

    /**
     * Private so that instances come only from getInstance.
     */
    private BookServiceDataHolder() {
    }

    /**
     * Creates the shared instance on first use; every later call returns that same object until
     * clearDataHolder resets it.
     */
    public static BookServiceDataHolder getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BookServiceDataHolder();
        }
        return INSTANCE;
    }

    /**
     * Builds a comma-separated list of Service ids in list order, with separators only between
     * items: ids 4, 9 and 15 give "4,9,15", and a single id 4 gives "4". A null list and an empty
     * list both give "". It reads only its argument, not the holder's fields.
     */
    public String getSelectedWorks(List<Service> selectedWorks){

        if(selectedWorks == null){
            return "";
        }

        StringBuilder selectedWorksId = new StringBuilder();
        for(int i=0; i<selectedWorks.size(); i++){
            selectedWorksId.append(selectedWorks.get(i).getId());
            
            // Leaving out the comma after the last index stops a trailing separator from
            // appearing.
            if(i<selectedWorks.size() - 1){
                selectedWorksId.append(",");
            }
        }
        return selectedWorksId.toString();
    }

    /**
     * Searches every group of convenienceOptions, a map from a key to a list of options, for the
     * option whose id equals selectedConvenienceOptionId. It returns the first match in the map's
     * key iteration order, or null if nothing matches. convenienceOptions must be set before
     * calling, because it is dereferenced without a check.
     */
    public ConvenienceOption getSelectedConvenienceOption() {
        Set<String> keySet = getConvenienceOptions().getOptions().keySet();
        for (String key : keySet) {
            List<ConvenienceOption> convenienceOptions = getConvenienceOptions().getOptions().get(key);
            for (ConvenienceOption convenienceOption : convenienceOptions) {
                if (convenienceOption.getId() == selectedConvenienceOptionId) {
                    return convenienceOption;
                }
            }
        }
        return null;
    }

    /**
     * Runs the same scan as getSelectedConvenienceOption but returns the map key of the group that
     * holds the match; if the selected id sits in the list stored under key K, it returns K. It
     * returns null when no option matches. Changing the match rule in one method without the other
     * would let the returned option and its type disagree.
     */
    public String getSelectedConvenienceOptionType() {
        Set<String> keySet = getConvenienceOptions().getOptions().keySet();
        for (String key : keySet) {
            List<ConvenienceOption> convenienceOptions = getConvenienceOptions().getOptions().get(key);
            for (ConvenienceOption convenienceOption : convenienceOptions) {
                if (convenienceOption.getId() == selectedConvenienceOptionId) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Drops the shared instance, so the next getInstance builds a fresh holder with default
     * values; any reference already held to the old instance still sees its old data.
     */
    public static void clearDataHolder() {
        INSTANCE = null;
    }

    public boolean isServicePlanSelected() {
        return servicePlanSelected;
    }

    public void setServicePlanSelected(boolean servicePlanSelected) {
        this.servicePlanSelected = servicePlanSelected;
    }

    public boolean isHaveExtendedWarranty() {
        return isHaveExtendedWarranty;
    }

    public void setIsHaveExtendedWarranty(boolean isHaveExtendedWarranty) {
        this.isHaveExtendedWarranty = isHaveExtendedWarranty;
    }

    public boolean isOwnMyCarServiceMaintenance() {
        return isOwnMyCarServiceMaintenance;
    }

    public void setIsOwnMyCarServiceMaintenance(boolean isOwnMyCarServiceMaintenance) {
        this.isOwnMyCarServiceMaintenance = isOwnMyCarServiceMaintenance;
    }

    public String getApproximateMillage() {
        return approximateMillage;
    }

    public void setApproximateMillage(String approximateMillage) {
        this.approximateMillage = approximateMillage;
    }

    public boolean isOptedForServicePlan() {
        return isOptedForServicePlan;
    }

    public void setIsOptedForServicePlan(boolean isOptedForServicePlan) {
        this.isOptedForServicePlan = isOptedForServicePlan;
    }

    public String getLeasedCompanyName() {
        return leasedCompanyName;
    }

    public void setLeasedCompanyName(String leasedCompanyName) {
        this.leasedCompanyName = leasedCompanyName;
    }

    public OwnedCar getCar() {
        return car;
    }

    public void setCar(OwnedCar car) {
        this.car = car;
    }

    public ConvenienceOptions getConvenienceOptions() {
        return convenienceOptions;
    }

    public void setConvenienceOptions(ConvenienceOptions convenienceOptions) {
        this.convenienceOptions = convenienceOptions;
    }

    public int getSelectedConvenienceOptionId() {
        return selectedConvenienceOptionId;
    }

    public void setSelectedConvenienceOptionId(int selectedConvenienceOptionId) {
        this.selectedConvenienceOptionId = selectedConvenienceOptionId;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public List<Service> getWorkOptions() {
        return workOptions;
    }

    public void setWorkOptions(List<Service> workOptions) {
        this.workOptions = workOptions;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public String getOtherChecksNote() {
        return otherChecksNote;
    }

    public void setOtherChecksNote(String otherChecksNote) {
        this.otherChecksNote = otherChecksNote;
    }

    public void setAdditionalComments(String additionalComments) {
        this.additionalComments = additionalComments;
    }

    public String getAdditionalComments() {
        return additionalComments;
    }

    public void setSelectedTime(String selectedTime) {
        this.selectedTime = selectedTime;
    }

    public String getSelectedTime() {
        return selectedTime;
    }

    public void setSelectedDate(Date selectedDate) {
        this.selectedDate = selectedDate;
    }

    public Date getSelectedDate() {
        return selectedDate;
    }

    public void setReturnAddress(Address returnAddress) {
        this.returnAddress = returnAddress;
    }

    public Address getReturnAddress() {
        return returnAddress;
    }

    public void setCollectionAddress(Address collectionAddress) {
        this.collectionAddress = collectionAddress;
    }

    public Address getCollectionAddress() {
        return collectionAddress;
    }

    public Retailer getPreferredRetailer() {
        return preferredRetailer;
    }

    public void setPreferredRetailer(Retailer preferredRetailer) {
        this.preferredRetailer = preferredRetailer;
    }

    public String getLoadLicenseType() {
        return loadLicenseType;
    }

    public void setLoadLicenseType(String loadLicenseType) {
        this.loadLicenseType = loadLicenseType;
    }

    public int getLoanLicenseAge() {
        return loanLicenseAge;
    }

    public void setLoanLicenseAge(int loanLicenseAge) {
        this.loanLicenseAge = loanLicenseAge;
    }

    public int getLoanLicensePoints() {
        return loanLicensePoints;
    }

    public void setLoanLicensePoints(int loanLicensePoints) {
        this.loanLicensePoints = loanLicensePoints;
    }

    public String isLoanDisqualification() {
        return loanDisqualification;
    }

    public void setLoanDisqualification(String loanDisqualification) {
        this.loanDisqualification = loanDisqualification;
    }

    public int getLoanClaims() {
        return loanClaims;
    }

    public void setLoanClaims(int loanClaims) {
        this.loanClaims = loanClaims;
    }

    public Date getDob() {
        return dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    public boolean isEmissionsActionAdded() {
        return isEmissionsActionAdded;
    }

    public void setEmissionsActionAdded(boolean emissionsActionAdded) {
        isEmissionsActionAdded = emissionsActionAdded;
    }

    /**
     * Selections of Service items for each category, each stored as the same list reference passed
     * to its setter; getSelectedWorks can turn any of them into an id string.
     */
    private String serviceType;
    private List<Service> selectedRoutineWork;
    private List<Service> selectedUnplannedWorks;
    private List<Service> selectedSeasonalOffer;
    private List<Service> selectedService;
    private List<Service> selectedMots;

    public void setServiceType(String serviceType){
        this.serviceType = serviceType;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setSelectedRoutineWork(List<Service> selectedWorks) {
        this.selectedRoutineWork = selectedWorks;
    }

    public List<Service> getSelectedRoutineWorks(){
        return selectedRoutineWork;
    }

    public void setSelectedUnplannedWorks(List<Service> selectedWorks) {
        this.selectedUnplannedWorks = selectedWorks;
    }

    public List<Service> getSelectedUnplannedWorks(){
        return selectedUnplannedWorks;
    }

    public void setSelectedSeasonalOffer(List<Service> selectedOffer) {
        this.selectedSeasonalOffer = selectedOffer;
    }

    public List<Service> getSelectedSeasonalOffers(){
        return selectedSeasonalOffer;
    }

    public void setSelectedService(List<Service> selectedSerivce) {
        this.selectedService = selectedSerivce;
    }

    public List getSelectedServices(){
        return selectedService;
    }

    public void setSelectedMots(List<Service> selectedMots) {
        this.selectedMots = selectedMots;
    }

    public List<Service> getSelectedMots(){
        return selectedMots;
    }
}
