/*
 * Opens the app's SQLite database through OrmLite, builds one table per model class listed in
 * ALL_CLASSES, and hands out one cached DAO per model. onCreate creates the tables in list order,
 * and onUpgrade drops every listed table and recreates it, so any version change discards all
 * stored rows. Callers use either a typed getter or getClassDao, which finds that getter by name
 * through reflection, so getter names and that lookup rule must stay in step.
 */
package uk.co.daldazo.myvw.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import uk.co.daldazo.myvw.model.MobileAlert;
import uk.co.daldazo.myvw.model.ServiceRecord;
import uk.co.daldazo.myvw.model.cars.AfterSalesPolk;
import uk.co.daldazo.myvw.model.cars.CarConfiguration;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.ConfigurationDerivative;
import uk.co.daldazo.myvw.model.cars.ConfigurationOption;
import uk.co.daldazo.myvw.model.cars.ConfiguredCar;
import uk.co.daldazo.myvw.model.cars.FinancePlan;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.cars.OrderedCarDetails;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.cars.RetailerDepartment;
import uk.co.daldazo.myvw.model.cars.ServicePlan;
import uk.co.daldazo.myvw.model.service.BookedService;
import uk.co.daldazo.myvw.model.service.EVCMedia;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.notification.LocalNotification;
import uk.co.daldazo.myvw.util.Log;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "VolkswagenApp.db3";

    // any time you make changes to your database objects,
    // you may have to increment the database version
    private static final int DATABASE_VERSION = 106;

    /**
     * Every table-level operation here loops over this array. A model missing from it gets no
     * table, is not dropped on upgrade and is not cleared by clearDatabase, though its getter
     * still returns a DAO.
     */
    private static Class[] ALL_CLASSES = {
            OwnedCar.class, OrderedCar.class, AfterSalesPolk.class,
            CarDetails.class, OrderedCarDetails.class, FinancePlan.class, ServicePlan.class,
            ServiceRecord.class, ConfiguredCar.class, CarConfiguration.class, ConfigurationOption.class,
            ConfigurationDerivative.class, UserProfile.class,
            Retailer.class, RetailerDepartment.class,
            BookedService.class, MobileAlert.class,
            EVCReport.class, InspectionItem.class,
            LocalNotification.class, EVCMedia.class
    };

    private Context mContext;
    /**
     * Each DAO field starts null, is filled by its getter on first use, and is then reused for the
     * life of this helper.
     */
    private Dao<OwnedCar, Integer> carDao;
    private Dao<OrderedCar, Integer> orderedCarDao;
    private Dao<CarDetails, Integer> carDetailsDao;
    private Dao<OrderedCarDetails, Integer> orderedCarDetailsDao;
    private Dao<AfterSalesPolk, Integer> afterSalesPolkDao;
    private Dao<FinancePlan, Integer> financePlanDao;
    private Dao<ServicePlan, Integer> servicePlanDao;
    private Dao<ServiceRecord, Integer> serviceRecordDao;
    private Dao<ConfiguredCar, Integer> configuredCarsDao;
    private Dao<CarConfiguration, Integer> carConfigurationDao;
    private Dao<ConfigurationDerivative, Integer> configurationDerivativeDao;
    private Dao<ConfigurationOption, Integer> configurationOptionDao;
    private Dao<UserProfile, Integer> userProfileDao;
    private Dao<Retailer, Integer> retailerDao;
    private Dao<RetailerDepartment, Integer> retailerDepartmentDao;
    private Dao<BookedService, Integer> bookedServicesDao;
    private Dao<MobileAlert, Integer> mobileAlertDao;
    private Dao<EVCReport, Integer> evcReportDao;
    private Dao<InspectionItem, Integer> inspectionItemDao;
    private Dao<LocalNotification, Integer> notificationDao;
    private Dao<EVCMedia, Integer> evcMediaDao;

    /**
     * The file name and version go to the base helper, which compares the version with the one on
     * disk to choose between onCreate and onUpgrade.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    // Looks up the matching get<SimpleName>Dao getter by reflection
    public <T> Dao<T, Integer> getClassDao(Class<T> clazz) {
        // Reflection failures, and any SQLException thrown inside the getter (arriving wrapped as
        // InvocationTargetException), all end in the same RuntimeException, whose message names
        // the class.
        try {
            // Most names follow get<SimpleName>Dao; for example, ConfiguredCar gives
            // getConfiguredCarDao. BookedService and LocalNotification have getters that break
            // that pattern, so they are mapped by hand.
            String getterName = clazz == BookedService.class ? "getBookedService"
                    : clazz == LocalNotification.class ? "getNotificationDao"
                    : "get" + clazz.getSimpleName() + "Dao";
            // getMethod finds only public methods, so a getter used here must stay public. The
            // unchecked cast relies on the getter returning a DAO for the same class.
            return (Dao<T, Integer>) getClass().getMethod(getterName)
                    .invoke(this);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e("Something went wrong in DAO", e);
            throw new RuntimeException("Could not create " + clazz.getName()
                    + " class Dao. Make sure this class has @DatabaseTable annotation and it's dao with proper getter exists in DatabaseHelper.");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Tables are created in array order. A SQLException stops the loop, so later classes
            // get no table, and the exception is only printed.
            for (int i = 0; i < ALL_CLASSES.length; i++) {
                TableUtils.createTable(connectionSource, ALL_CLASSES[i]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * No migration is attempted: whatever oldVersion and newVersion are, every listed table is
     * dropped and rebuilt empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Creation runs even when dropping failed, reusing onCreate's loop over ALL_CLASSES.
            dropTables(connectionSource);
        } catch (SQLException e) {
            Log.e("Failed to drop tables", e);
        }
        onCreate(database, connectionSource);
    }

    /**
     * Deletes every row from each listed table but keeps the tables themselves. It uses the
     * connectionSource field inherited from the OrmLite base helper and passes any SQLException to
     * the caller, which leaves later tables uncleared.
     */
    public void clearDatabase() throws SQLException {
        for (int i = 0; i < ALL_CLASSES.length; i++) {
            TableUtils.clearTable(connectionSource, ALL_CLASSES[i]);
        }
    }

    private void dropTables(final ConnectionSource connectionSource) throws SQLException {
        for (int i = 0; i < ALL_CLASSES.length; i++) {
            // The true flag makes dropTable ignore errors such as a table that was never created,
            // so one missing table does not stop the rest being dropped.
            TableUtils.dropTable(connectionSource, ALL_CLASSES[i], true);
        }
    }

    /**
     * getDao comes from the OrmLite base helper and builds the DAO from the class's table
     * annotations. The result is kept in carDao for later calls.
     */
    public Dao<OwnedCar, Integer> getOwnedCarDao() throws SQLException {
        if (carDao == null) {
            carDao = getDao(OwnedCar.class);
        }
        return carDao;
    }

    public Dao<OrderedCar, Integer> getOrderedCarDao() throws SQLException {
        if (orderedCarDao == null) {
            orderedCarDao = getDao(OrderedCar.class);
        }
        return orderedCarDao;
    }

    public Dao<CarDetails, Integer> getCarDetailsDao() throws SQLException {
        if (carDetailsDao == null) {
            carDetailsDao = getDao(CarDetails.class);
        }
        return carDetailsDao;
    }

    public Dao<OrderedCarDetails, Integer> getOrderedCarDetailsDao() throws SQLException {
        if (orderedCarDetailsDao == null) {
            orderedCarDetailsDao = getDao(OrderedCarDetails.class);
        }
        return orderedCarDetailsDao;
    }

    public Dao<ServicePlan, Integer> getServicePlanDao() throws SQLException {
        if (servicePlanDao == null) {
            servicePlanDao = getDao(ServicePlan.class);
        }
        return servicePlanDao;
    }

    public Dao<FinancePlan, Integer> getFinancePlanDao() throws SQLException {
        if (financePlanDao == null) {
            financePlanDao = getDao(FinancePlan.class);
        }
        return financePlanDao;
    }

    public Dao<ServiceRecord, Integer> getServiceRecordDao() throws SQLException {
        if (serviceRecordDao == null) {
            serviceRecordDao = getDao(ServiceRecord.class);
        }
        return serviceRecordDao;
    }

    public Dao<ConfiguredCar, Integer> getConfiguredCarDao() throws SQLException {
        if (configuredCarsDao == null) {
            configuredCarsDao = getDao(ConfiguredCar.class);
        }
        return configuredCarsDao;
    }

    public Dao<CarConfiguration, Integer> getCarConfigurationDao() throws SQLException {
        if (carConfigurationDao == null) {
            carConfigurationDao = getDao(CarConfiguration.class);
        }
        return carConfigurationDao;
    }

    public Dao<ConfigurationDerivative, Integer> getConfigurationDerivativeDao() throws SQLException {
        if (configurationDerivativeDao == null) {
            configurationDerivativeDao = getDao(ConfigurationDerivative.class);
        }
        return configurationDerivativeDao;
    }

    public Dao<ConfigurationOption, Integer> getConfigurationOptionDao() throws SQLException {
        if (configurationOptionDao == null) {
            configurationOptionDao = getDao(ConfigurationOption.class);
        }
        return configurationOptionDao;
    }

    public Dao<UserProfile, Integer> getUserProfileDao() throws SQLException {
        if (userProfileDao == null) {
            userProfileDao = getDao(UserProfile.class);
        }
        return userProfileDao;
    }

    public Dao<Retailer, Integer> getRetailerDao() throws SQLException {
        if (retailerDao == null) {
            retailerDao = getDao(Retailer.class);
        }
        return retailerDao;
    }

    public Dao<AfterSalesPolk, Integer> getAfterSalesPolkDao() throws SQLException {
        if (afterSalesPolkDao == null) {
            afterSalesPolkDao = getDao(AfterSalesPolk.class);
        }
        return afterSalesPolkDao;
    }

    /**
     * This getter has no Dao suffix, which is why getClassDao maps BookedService to this name
     * explicitly.
     */
    public Dao<BookedService, Integer> getBookedService() throws SQLException {
        if (bookedServicesDao == null) {
            bookedServicesDao = getDao(BookedService.class);
        }
        return bookedServicesDao;
    }

    public Dao<RetailerDepartment, Integer> getRetailerDepartmentDao() throws SQLException {
        if (retailerDepartmentDao == null) {
            retailerDepartmentDao = getDao(RetailerDepartment.class);
        }
        return retailerDepartmentDao;
    }

    public Dao<MobileAlert, Integer> getMobileAlertDao() throws SQLException {
        if (mobileAlertDao == null) {
            mobileAlertDao = getDao(MobileAlert.class);
        }
        return mobileAlertDao;
    }

    /**
     * The simple name is used verbatim, capitals included, so EVCReport resolves to this getter
     * through the normal pattern.
     */
    public Dao<EVCReport, Integer> getEVCReportDao() throws SQLException {
        if (evcReportDao == null) {
            evcReportDao = getDao(EVCReport.class);
        }
        return evcReportDao;
    }

    public Dao<InspectionItem, Integer> getInspectionItemDao() throws SQLException {
        if (inspectionItemDao == null) {
            inspectionItemDao = getDao(InspectionItem.class);
        }
        return inspectionItemDao;
    }

    /**
     * Its name does not match LocalNotification's simple name, so getClassDao maps that class to
     * it explicitly.
     */
    public Dao<LocalNotification, Integer> getNotificationDao() throws SQLException {
        if (notificationDao == null) {
            notificationDao = getDao(LocalNotification.class);
        }
        return notificationDao;
    }

    public Dao<EVCMedia, Integer> getEVCMediaDao() throws SQLException {
        if (evcMediaDao == null) {
            evcMediaDao = getDao(EVCMedia.class);
        }
        return evcMediaDao;
    }
}
