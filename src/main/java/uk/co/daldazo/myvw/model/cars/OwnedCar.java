/*
 * Persists an owned car as an ORMLite row that adds service history, after-sales polk rows, linked
 * plan, detail and EVC report rows, and MOT and recall flags to what CurrentCar stores. Child rows
 * arrive through ORMLite foreign collections, and plain list fields hold in-memory copies that
 * getPolks and decrypt fill from those collections. encrypt and decrypt call the superclass first,
 * transform dbgId with the shared CipherUtils instance, then pass on to each non-null linked
 * object. decrypt also decrypts every service record and polk it reads and appends them to the
 * lists. dbgErrors and the two lists have no column, so they do not survive a reload from the
 * database.
 */
package uk.co.daldazo.myvw.model.cars;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.model.ServiceRecord;
import uk.co.daldazo.myvw.model.service.EVCReport;

/**
 * Represents a Owned Car in DataBase
 */
@DatabaseTable
public class OwnedCar extends CurrentCar {

    /**
     * ServiceRecord rows whose foreign field points back at this car; ORMLite supplies the
     * collection when the car is read, and with default settings iterating it queries those rows.
     */
    @ForeignCollectionField
    private ForeignCollection<ServiceRecord> serviceHistoryForeignCollection = null;

    /**
     * In-memory list with no column; decrypt appends to it from the foreign collection, and
     * setServiceHistory can replace it outright.
     */
    private List<ServiceRecord> serviceHistory;

    /**
     * AfterSalesPolk child rows linked back to this car, read through ORMLite in the same way as
     * the service history collection.
     */
    @ForeignCollectionField
    private ForeignCollection<AfterSalesPolk> polkForeignCollection;

    /**
     * Cached polk list with no column, built lazily by getPolks or appended to by decrypt.
     */
    private List<AfterSalesPolk> polks;

    /**
     * Only the foreign id is stored in this row; foreignAutoCreate inserts an unsaved CarDetails
     * when this car is created, and auto-refresh loads it on read, following nested foreign
     * objects at most three levels deep.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private CarDetails carDetails;

    /**
     * Stored and loaded like carDetails, but with ORMLite's default refresh depth rather than
     * three.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private ServicePlan servicePlan;

    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private FinancePlan financePlan;

    @DatabaseField
    private boolean isMotDue;

    /**
     * No setter exists for this private text column, so within this class it is only filled when
     * ORMLite reads the row; it is independent of the isMotDue flag.
     */
    @DatabaseField
    private String motDue;

    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private EVCReport lastEVCReport;

    /**
     * encrypt and decrypt rewrite this value in place, so whether it holds plain or cipher text
     * depends on which of the two ran last.
     */
    @DatabaseField
    private String dbgId;

    /**
     * Stored flag set through setDbgVinMatch; nothing here compares a VIN to derive it.
     */
    @DatabaseField
    private boolean isDbgVinMatch;

    @DatabaseField
    private boolean isAffectedByEmissionsRecall;

    /**
     * Has no column, so these errors last only as long as this object.
     */
    private Map<String, String> dbgErrors;

    public void setAffectedByEmissionsRecall(boolean isAffectedByEmissionsRecall) {
        this.isAffectedByEmissionsRecall = isAffectedByEmissionsRecall;
    }

    /**
     * Keeps the details in this class's own foreign column field, which encrypt and decrypt then
     * cascade into.
     */
    @Override
    public void setCarDetails(CarDetails carDetails) {
        this.carDetails = carDetails;
    }

    public void setDbgErrors(Map<String, String> dbgErrors) {
        this.dbgErrors = dbgErrors;
    }

    public void setDbgId(String dbgId) {
        this.dbgId = dbgId;
    }

    public void setDbgVinMatch(boolean isDbgVinMatch) {
        this.isDbgVinMatch = isDbgVinMatch;
    }

    public void setFinancePlan(FinancePlan financePlan) {
        this.financePlan = financePlan;
    }

    public void setLastEVCReport(EVCReport evcreport) {
        this.lastEVCReport = evcreport;
    }

    public void setMotDue(boolean isMotDue) {
        this.isMotDue = isMotDue;
    }

    public void setPolks(List<AfterSalesPolk> polks) {
        this.polks = polks;
    }

    public void setServiceHistory(List<ServiceRecord> serviceHistory) {
        this.serviceHistory = serviceHistory;
    }

    public void setServiceHistoryForeignCollection(ForeignCollection<ServiceRecord> serviceHistoryForeignCollection) {
        this.serviceHistoryForeignCollection = serviceHistoryForeignCollection;
    }

    public void setServicePlan(ServicePlan servicePlan) {
        this.servicePlan = servicePlan;
    }

    public boolean isMotDue() {
        return isMotDue;
    }

    public String getMotDue() {
        return motDue;
    }

    public String getDbgId() {
        return dbgId;
    }

    public boolean isAffectedByEmissionsRecall() {
        return isAffectedByEmissionsRecall;
    }

    public boolean isDbgVinMatch() {
        return isDbgVinMatch;
    }

    @Override
    public CarDetails getCarDetails() {
        return carDetails;
    }

    public Map<String, String> getDbgErrors() {
        return dbgErrors;
    }

    public FinancePlan getFinancePlan() {
        return financePlan;
    }

    public ServicePlan getServicePlan() {
        return servicePlan;
    }

    public List<ServiceRecord> getServiceHistory() {
        return serviceHistory;
    }

    public ForeignCollection<ServiceRecord> getServiceHistoryForeignCollection() {
        return serviceHistoryForeignCollection;
    }

    /**
     * Same effect as setServiceHistoryForeignCollection; both assign the one collection field.
     */
    public void setForeignCollection(ForeignCollection<ServiceRecord> foreignCollection) {
        serviceHistoryForeignCollection = foreignCollection;
    }

    public EVCReport getLastEVCReport() {
        return lastEVCReport;
    }

    /**
     * Builds a fresh list on every call by iterating the collection; adding to or removing from
     * the returned list changes neither the database nor serviceHistory.
     */
    public List<ServiceRecord> getForeignCollection() {
        List<ServiceRecord> list = new ArrayList<ServiceRecord>();
        for (ServiceRecord item : serviceHistoryForeignCollection) {
            list.add(item);
        }
        return list;
    }

    /**
     * Like getForeignCollection but for polks, and unlike getPolks it copies anew each time
     * instead of caching.
     */
    public List<AfterSalesPolk> getPolkForeignCollection() {
        List<AfterSalesPolk> list = new ArrayList<AfterSalesPolk>();
        for (AfterSalesPolk item : polkForeignCollection) {
            list.add(item);
        }
        return list;
    }

    public void setPolkForeignCollection(ForeignCollection<AfterSalesPolk> foreignCollection) {
        polkForeignCollection = foreignCollection;
    }

    /**
     * Builds the cached list once and never returns null: a copy of the collection when one is
     * set, otherwise an empty list. For example, with polks null and a collection of two rows, the
     * first call copies both and later calls reuse that same list even if the collection changes.
     */
    public List<AfterSalesPolk> getPolks() {
        if (polks == null && polkForeignCollection != null) {
            polks = new ArrayList<AfterSalesPolk>(polkForeignCollection);
        } else if (polks == null) {
            polks = new ArrayList<AfterSalesPolk>();
        }

        return polks;
    }

    /**
     * Superclass fields are encrypted first, then dbgId, then each linked object through its own
     * encrypt; null links are skipped.
     */
    @Override
    public void encrypt() {
        super.encrypt();
        // getDbgId is read before the setter runs, so the stored value is replaced by the cipher's
        // output for it, whatever it was.
        setDbgId(CipherUtils.getInstance().encrypt(getDbgId()));
        if (financePlan != null) {
            financePlan.encrypt();
        }
        if (servicePlan != null) {
            servicePlan.encrypt();
        }
        if (carDetails != null) {
            carDetails.encrypt();
        }
        if (lastEVCReport != null) {
            lastEVCReport.encrypt();
        }
    }

    /**
     * Runs in the same order as encrypt, then also walks both foreign collections.
     */
    @Override
    public void decrypt() {
        super.decrypt();
        setDbgId(CipherUtils.getInstance().decrypt(getDbgId()));
        // Records are appended to any list already held, so an existing serviceHistory keeps its
        // entries and gains the collection's rows after them.
        if (serviceHistory == null) {
            serviceHistory = new ArrayList<ServiceRecord>();
        }
        if (serviceHistoryForeignCollection != null) {
            // Each record is decrypted before it is added, so the list holds the decrypted objects
            // that this iteration produced.
            for (ServiceRecord serviceRecord : serviceHistoryForeignCollection) {
                serviceRecord.decrypt();
                serviceHistory.add(serviceRecord);
            }
        }
        // Unlike serviceHistory, polks is created only when a collection exists, so with no
        // collection it can stay null until getPolks builds an empty list.
        if (polkForeignCollection != null) {
            if (polks == null) {
                polks = new ArrayList<AfterSalesPolk>();
            }
            for (AfterSalesPolk polk : polkForeignCollection) {
                polk.decrypt();
                polks.add(polk);
            }
        }
        // Each linked object decrypts its own fields, mirroring the order used in encrypt.
        if (financePlan != null) {
            financePlan.decrypt();
        }
        if (servicePlan != null) {
            servicePlan.decrypt();
        }
        if (carDetails != null) {
            carDetails.decrypt();
        }
        if (lastEVCReport != null) {
            lastEVCReport.decrypt();
        }
    }
}
