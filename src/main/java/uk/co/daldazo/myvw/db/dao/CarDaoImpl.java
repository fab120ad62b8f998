/*
 * Reads, writes and deletes owned, ordered and configured cars and their child records through a
 * shared database helper held by the base class. Public methods mostly return a Query whose
 * proceed() does the database work when called, so a caller can build a request now and run it
 * later, and methods can call each other's proceed() inline. Each write calls encrypt() on the
 * entity before it is persisted and decrypt() afterwards, so the caller's object ends in its
 * readable form. Reads call decrypt() on each result. Successful car writes call notifyObservers
 * with the car id. SQL errors are caught and printed, and the method returns null, 0 or a partial
 * result.
 */
package uk.co.daldazo.myvw.db.dao;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import uk.co.daldazo.myvw.db.Query;
import uk.co.daldazo.myvw.model.ServiceRecord;
import uk.co.daldazo.myvw.model.cars.AfterSalesPolk;
import uk.co.daldazo.myvw.model.cars.Car;
import uk.co.daldazo.myvw.model.cars.CarConfiguration;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.ConfigurationDerivative;
import uk.co.daldazo.myvw.model.cars.ConfigurationOption;
import uk.co.daldazo.myvw.model.cars.ConfiguredCar;
import uk.co.daldazo.myvw.model.cars.CurrentCar;
import uk.co.daldazo.myvw.model.cars.FinancePlan;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.cars.RetailerDepartment;
import uk.co.daldazo.myvw.model.cars.ServicePlan;
import uk.co.daldazo.myvw.model.service.EVCMedia;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.util.Log;
import uk.co.daldazo.myvw.util.Utils;

/**
 * {@link CarDao}
 */
public class CarDaoImpl extends AbstractDaoImpl implements CarDao {

    /**
     * Single shared instance. It is null until init(Context) has run, and getInstance() hands back
     * exactly this field.
     */
    private static CarDaoImpl INSTANCE;

    public static void init(Context context) {
        // Only the first call creates the instance; later calls, even with a different Context,
        // leave the existing one in place.
        if (INSTANCE == null) {
            INSTANCE = new CarDaoImpl(context);
        }
    }

    private CarDaoImpl(Context context) {
        super(context);
    }

    /**
     * Returns an instance of {@link CarDaoImpl}
     */
    public static CarDaoImpl getInstance() {
        // Returns null if init(Context) has not been called yet.
        return INSTANCE;
    }

    /**
     * {@link CarDao#getCarById(Class, String)}
     */
    public <T extends Car> Query<T> getCarById(final Class<T> type, final String carId) {
        // The lookup runs only when proceed() is called on the returned Query. It returns null
        // both when no row has this id and when an SQLException is caught.
        return new Query<T>() {
            @Override
            public T proceed() {
                T car = null;
                try {
                    QueryBuilder<T, Integer> carBuilder = mHelper.getClassDao(type).queryBuilder();
                    // Matches on the entity's "id" column. Only the first matching row is used, so
                    // duplicate ids yield just one car.
                    carBuilder.where().eq("id", carId);
                    car = carBuilder.queryForFirst();

                    if (car != null) {
                        car.decrypt();
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return car;
            }
        };
    }

    /**
     * {@link CarDao#getCars(Class)}
     */
    public <T extends Car> Query<List<T>> getCars(final Class<T> type) {
        return new Query<List<T>>() {
            @Override
            public List<T> proceed() {
                List<T> cars = null;
                try {
                    // Returns every row of the given car type's table. On an SQLException the
                    // method returns null rather than an empty list.
                    cars = mHelper.getClassDao(type).queryForAll();
                    for (T car : cars) {
                        car.decrypt();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return cars;
            }
        };
    }

    @Override
    public Query<List<CurrentCar>> getCurrentCars() {
        return new Query<List<CurrentCar>>() {
            @Override
            public List<CurrentCar> proceed() {
                List<CurrentCar> cars = null;
                try {
                    List<? extends CurrentCar> c = mHelper.getOwnedCarDao().queryForAll();
                    List<? extends CurrentCar> orderedCars = mHelper.getOrderedCarDao().queryForAll();
                    // The list is only created after both queries succeed, so a failure in either
                    // one makes proceed() return null.
                    cars = new ArrayList<>();
                    cars.addAll(c);
                    cars.addAll(orderedCars);
                    for (CurrentCar car : cars) {
                        car.decrypt();
                    }
                    // Sorting happens after decrypt(), so whatever compareTo reads is already in
                    // its decrypted form.
                    Collections.sort(cars);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return cars;
            }
        };
    }

    /**
     * {@link CarDao#getCars()}
     */
    public Query<List<Car>> getCars() {
        return new Query<List<Car>>() {
            @Override
            public List<Car> proceed() {
                // The list starts empty and is never replaced, so this never returns null. If a
                // later table query fails, the cars already added are still decrypted, sorted and
                // returned.
                List<Car> cars = new ArrayList<Car>();

                try {
                    List<? extends Car> c = mHelper.getOwnedCarDao().queryForAll();
                    cars.addAll(c);
                    List<? extends Car> configuredCars = mHelper.getConfiguredCarDao().queryForAll();
                    cars.addAll(configuredCars);
                    List<? extends Car> orderedCars = mHelper.getOrderedCarDao().queryForAll();
                    cars.addAll(orderedCars);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Decrypt and sort run outside the try. Example: owned, configured and ordered
                // queries return 2, 1 and 0 rows, so three cars are decrypted and then sorted
                // together regardless of the table they came from.
                for (Car car : cars) {
                    car.decrypt();
                }
                Collections.sort(cars);
                return cars;
            }
        };
    }

    /**
     * {@link CarDao#count(Class)}
     */
    public <T extends Car> Query<Long> count(final Class<T> carType) {
        return new Query<Long>() {
            @Override
            public Long proceed() {
                // Stays 0 when counting fails, so callers cannot tell an error from an empty
                // table.
                long count = 0;
                try {
                    QueryBuilder<T, Integer> carBuilder = mHelper.getClassDao(carType).queryBuilder();
                    count = carBuilder.countOf();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return count;
            }
        };
    }

    /**
     * {@link CarDao#insertOrUpdateCar(OwnedCar)}
     */
    public Query<CreateOrUpdateStatus> insertOrUpdateCar(final OwnedCar car) {

        // A null car yields no Query at all. The ordered-car overload differs: it returns a Query
        // whose proceed() yields null.
        if (car == null) {
            return null;
        }

        return new Query<CreateOrUpdateStatus>() {
            @Override
            public CreateOrUpdateStatus proceed() {
                CreateOrUpdateStatus status = null;
                try {
                    // Delete existing sub-objects so that we don't have duplicates
                    if (car.getCarDetails() != null) {
                        DeleteBuilder<CarDetails, Integer> builder = mHelper.getCarDetailsDao().deleteBuilder();
                        builder.where().eq("carId", car.getCarDetails().getCarId());
                        builder.delete();
                    }

                    if (car.getServicePlan() != null) {
                        DeleteBuilder<ServicePlan, Integer> builder = mHelper.getServicePlanDao().deleteBuilder();
                        builder.where().eq("carId", car.getId());
                        builder.delete();
                    }

                    if (car.getFinancePlan() != null) {
                        DeleteBuilder<FinancePlan, Integer> builder = mHelper.getFinancePlanDao().deleteBuilder();
                        builder.where().eq("carId", car.getId());
                        builder.delete();
                    }

                    if (car.getServiceHistory() != null) {
                        DeleteBuilder<ServiceRecord, Integer> builder = mHelper.getServiceRecordDao().deleteBuilder();
                        builder.where().eq("carId", car.getId());
                        builder.delete();
                    }

                    if (car.getPolks() != null) {
                        DeleteBuilder<AfterSalesPolk, Integer> builder = mHelper.getAfterSalesPolkDao().deleteBuilder();
                        builder.where().eq("carId", car.getId());
                        builder.delete();
                    }

                    // When the last report has a video, media rows whose videoId equals the
                    // report's inspection id are removed first. Then every report row for this car
                    // is removed.
                    if (car.getLastEVCReport() != null) {
                        if (car.getLastEVCReport().getVideo() != null) {


                            DeleteBuilder<EVCMedia, Integer> builder = mHelper.getEVCMediaDao()
                                    .deleteBuilder();
                            builder.where().eq("videoId",
                                    car.getLastEVCReport().getInspectionId());
                            builder.delete();
                        }
                        DeleteBuilder<EVCReport, Integer> builder = mHelper.getEVCReportDao()
                                .deleteBuilder();
                        builder.where().eq("carId", car.getId());
                        builder.delete();
                    }


                    // Insert the car with all of its sub-objects
                    mHelper.getOwnedCarDao().delete(car);

                    if (car.getFinancePlan() != null) {
                        FinancePlan financePlan = car.getFinancePlan();
                        // Stamps the car id on the plan before writing so the saved plan points
                        // back to this car.
                        financePlan.setCarId(car.getId());
                        insertOrUpdateFinancePlan(financePlan);
                    }

                    if (car.getServiceHistory() != null) {
                        // Each record gets a back reference to the car and is written through the
                        // private helper, which encrypts and decrypts it around the write.
                        for (ServiceRecord serviceRecord : car.getServiceHistory()) {
                            serviceRecord.setCar(car);
                            insertOrUpdateServiceRecord(serviceRecord);
                        }
                    }

                    if (car.getPolks() != null) {
                        for (AfterSalesPolk polk : car.getPolks()) {
                            // Polks get both the object reference and the plain carId before being
                            // written.
                            polk.setCar(car);
                            polk.setCarId(car.getId());
                            insertOrUpdateAfterSalePolk(polk);
                        }
                    }

                    // Guarantees the car carries a retailer linked to its id before the car row is
                    // written. A car without one gets a fresh, empty Retailer.
                    if (car.getRetailer() != null) {
                        car.getRetailer().setCarId(car.getId());
                    } else {
                        Retailer retailer = new Retailer();
                        retailer.setCarId(car.getId());
                        car.setRetailer(retailer);
                    }

                    EVCReport report = car.getLastEVCReport();
                    if (report != null && report.getInspectionItems() != null) {
                        // Inspection items are written one by one, before the car and report are
                        // encrypted. Each item is encrypted only for its own write and decrypted
                        // straight after.
                        for (InspectionItem item : report.getInspectionItems()) {
                            item.setEvcReport(report);
                            item.encrypt();
                            mHelper.getInspectionItemDao().createOrUpdate(item);
                            item.decrypt();
                        }
                    }

                    // From here until decrypt() below, the car and its encrypted parts are in
                    // stored form. Details, report, video and the car row are all written in that
                    // state.
                    car.encrypt();

                    mHelper.getCarDetailsDao().createOrUpdate(car.getCarDetails());
                    mHelper.getEVCReportDao().createOrUpdate(car.getLastEVCReport());

                    if (car.getLastEVCReport() != null)
                        mHelper.getEVCMediaDao().createOrUpdate(car.getLastEVCReport().getVideo());

                    // The returned status reflects only the owned-car row; statuses of the child
                    // writes are discarded.
                    status = mHelper.getOwnedCarDao().createOrUpdate(car);

                    car.decrypt();
                    // Observers are told only when every write above succeeded, because an
                    // SQLException jumps past this line.
                    notifyObservers(car, car.getId());

                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return status;
            }
        };
    }

    /**
     * {@link CarDao#insertOrUpdateCar(OrderedCar)}
     */
    public Query<CreateOrUpdateStatus> insertOrUpdateCar(final OrderedCar car) {
        return new Query<CreateOrUpdateStatus>() {
            @Override
            public CreateOrUpdateStatus proceed() {

                // Unlike the owned-car overload, the null check runs inside proceed(), so callers
                // always get a Query back.
                if (car == null) {
                    return null;
                }

                CreateOrUpdateStatus status = null;

                try {
                    // Ensures the ordered car carries a retailer tied to its id, creating an empty
                    // one if needed.
                    if (car.getRetailer() != null) {
                        car.getRetailer().setCarId(car.getId());
                    } else {
                        Retailer retailer = new Retailer();
                        retailer.setCarId(car.getId());
                        car.setRetailer(retailer);
                    }

                    // The mobile alert is written before car.encrypt() is called.
                    if (car.getMobileAlert() != null) {
                        mHelper.getMobileAlertDao().createOrUpdate(car.getMobileAlert());
                    }

                    car.encrypt();

                    // Details are written after encrypt() and before the car row. The status
                    // returned comes from the car row alone.
                    mHelper.getOrderedCarDetailsDao().createOrUpdate(car.getCarDetails());
                    status = mHelper.getOrderedCarDao().createOrUpdate(car);
                    car.decrypt();

                    notifyObservers(car, car.getId());
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return status;
            }
        };
    }

    /**
     * {@link CarDao#insertOrUpdateCar(ConfiguredCar)}
     */
    public Query<CreateOrUpdateStatus> insertOrUpdateCar(final ConfiguredCar car) {

        return new Query<CreateOrUpdateStatus>() {
            @Override
            public CreateOrUpdateStatus proceed() {
                CreateOrUpdateStatus status = null;

                try {
                    // Encrypts the car, then writes the derivative and the configuration before
                    // the car row itself.
                    car.encrypt();
                    mHelper.getConfigurationDerivativeDao().createOrUpdate(car.getDerivative());
                    // proceed() is called at once, so the configuration and its options are
                    // written synchronously inside this query.
                    insertOrUpdateCarConfiguration(car.getConfiguration()).proceed();
                    status = mHelper.getConfiguredCarDao().createOrUpdate(car);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // decrypt() and notifyObservers run after the try block, so they still happen when
                // one of the writes above failed.
                car.decrypt();
                notifyObservers(car, car.getId());
                return status;

            }
        };
    }

    /**
     * {@link CarDao#insertOrUpdateCar(Car)}
     */
    public Query<CreateOrUpdateStatus> insertOrUpdateCar(Car car) {
        // Picks the typed overload by runtime class. Any other Car subtype gets null back, as does
        // a null car.
        if (car instanceof OwnedCar) {
            return insertOrUpdateCar((OwnedCar) car);
        } else if (car instanceof OrderedCar) {
            return insertOrUpdateCar((OrderedCar) car);
        } else if (car instanceof ConfiguredCar) {
            return insertOrUpdateCar((ConfiguredCar) car);
        } else {
            return null;
        }
    }

    /**
     * {@link CarDao#insertOrUpdateCars(List)}
     */
    public <T extends Car> Query<Void> insertOrUpdateCars(final List<T> cars) {
        return new Query<Void>() {
            @Override
            public Void proceed() {
                try {
                    // A null or empty list does nothing and never opens a transaction.
                    if (cars == null || cars.size() <= 0) {
                        return null;
                    }

                    // All cars are written inside one transaction on the helper's connection
                    // source.
                    TransactionManager.callInTransaction(mHelper.getConnectionSource(),

                            new Callable<Void>() {
                                public Void call() {
                                    for (Car car : cars) {
                                        // Each per-car write catches its own SQLException, so a
                                        // failure on one car is printed and the loop carries on
                                        // with the next.
                                        insertOrUpdateCar(car).proceed();
                                    }

                                    return null;
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        };
    }

    /**
     * {@link CarDao#updateNavigationCars(List)}
     */
    public <T extends Car> Query<Void> updateNavigationCars(final List<T> cars) {
        return new Query<Void>() {
            @Override
            public Void proceed() {

                try {
                    // Replaces the whole stored car set with the given list inside one
                    // transaction. Example: stored A, B, C and incoming B, C, D: A is reported as
                    // deleted, all stored car rows are cleared, then B, C and D are inserted.
                    TransactionManager.callInTransaction(mHelper.getConnectionSource(),
                            new Callable<Void>() {
                                @Override
                                public Void call() {
                                    // Existing cars are read with the decrypted-and-sorted
                                    // getCars() query, so the equals checks below compare
                                    // decrypted objects.
                                    List<Car> existing = getCars().proceed();

                                    // The predicate is true for each existing car that the
                                    // incoming list does not contain according to equals. Those
                                    // cars are the ones announced as deleted.
                                    List<Car> remove = (List<Car>) Utils.filter(existing, new Utils.IPredicate<Car>() {
                                        @Override
                                        public boolean apply(Car car) {
                                            return !cars.contains(car);
                                        }
                                    });

                                    // Clears only the ordered, configured and owned car tables.
                                    // Every incoming car is written again below, whether or not it
                                    // existed before.
                                    deleteAllCars().proceed();

                                    for (Car car : remove) {
                                        Log.d("DELETING CAR: " + car.getDisplayName());
                                        // Deletion notices go out by runtime class and id, and
                                        // only for cars missing from the new list.
                                        notifyObjectObserversDelete(car.getClass(), car.getId());
                                    }

                                    for (Car car : cars) {
                                        insertOrUpdateCar(car).proceed();
                                    }
                                    return null;
                                }
                            });
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    /**
     * {@link CarDao#deleteCarById(Class, String)}
     */
    public <T extends Car> Query<Void> deleteCarById(final Class<T> type, final String carId) {
        return new Query<Void>() {
            @Override
            public Void proceed() {
                // check if null or empty
                if (TextUtils.isEmpty(carId)) {
                    return null;
                }

                // Uses exact class equality, so a subclass of these three types matches no branch
                // and nothing is deleted. The Query always yields null.
                if (type.equals(OwnedCar.class)) {
                    deleteOwnedCarById(carId);
                } else if (type.equals(OrderedCar.class)) {
                    deleteOrderedCarById(carId);
                } else if (type.equals(ConfiguredCar.class)) {
                    deleteConfiguredCar(carId);
                }


                return null;
            }
        };
    }

    /**
     * delete the ordered car by carId
     *
     * @param carId
     */
    private void deleteOrderedCarById(String carId) {
        // check if null or empty
        if (TextUtils.isEmpty(carId)) {
            return;
        }

        try {
            // Loads the car first because the mobile alert can only be reached from the stored
            // object.
            QueryBuilder<OrderedCar, Integer> car = mHelper.getOrderedCarDao().queryBuilder();
            car.where().eq("id", carId);

            OrderedCar c = car.queryForFirst();
            if (c != null) {
                // decrypt() is called before the mobile alert is read, matching how every other
                // read in this class prepares loaded cars.
                c.decrypt();
                if (c.getMobileAlert() != null) {
                    mHelper.getMobileAlertDao().delete(c.getMobileAlert());
                }

                // The car row is deleted by id only when it was found. An unknown id leaves every
                // table untouched.
                DeleteBuilder<OrderedCar, Integer> del = mHelper.getOrderedCarDao().deleteBuilder();
                del.where().eq("id", carId);
                del.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * delete the owned car by carId
     *
     * @param carId
     */
    private void deleteOwnedCarById(String carId) {
        // check if null or empty
        if (TextUtils.isEmpty(carId)) {
            return;
        }

        try {
            // Loads the owned car so its finance plan, service plan, service history, polks and
            // retailer can be deleted before the car row.
            QueryBuilder<OwnedCar, Integer> car = mHelper.getOwnedCarDao().queryBuilder();
            car.where().eq("id", carId);

            OwnedCar c = car.queryForFirst();
            if (c != null) {
                c.decrypt();
                if (c.getFinancePlan() != null) {
                    mHelper.getFinancePlanDao().delete(c.getFinancePlan());
                }

                if (c.getServicePlan() != null) {
                    mHelper.getServicePlanDao().delete(c.getServicePlan());
                }

                final List<ServiceRecord> serviceRecords = c.getServiceHistory();
                // Service records are deleted one by one inside a single ORMLite batch task.
                mHelper.getServiceRecordDao().callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (ServiceRecord record : serviceRecords) {
                            mHelper.getServiceRecordDao().delete(record);
                        }
                        return null;
                    }
                });

                final List<AfterSalesPolk> afterSalesPolks = c.getPolks();
                // After-sales polks are removed the same way, in one batch on their own DAO.
                mHelper.getAfterSalesPolkDao().callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (AfterSalesPolk polk : afterSalesPolks) {
                            mHelper.getAfterSalesPolkDao().delete(polk);
                        }
                        return null;
                    }
                });

                // Retailer departments are deleted before the retailer that holds them. The
                // retailer row is removed only when the car has one.
                if (c.getRetailer() != null) {
                    if (c.getRetailer().getDepartments() != null) {
                        final List<RetailerDepartment> departments = c.getRetailer()
                                .getDepartments();
                        mHelper.getRetailerDepartmentDao().callBatchTasks(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                for (RetailerDepartment department : departments) {
                                    mHelper.getRetailerDepartmentDao().delete(department);
                                }
                                return null;
                            }
                        });
                    }

                    mHelper.getRetailerDao().delete(c.getRetailer());
                }

                // The car row goes last, after all its children. If any step above throws, the
                // empty catch ends the method there with nothing printed.
                DeleteBuilder<OwnedCar, Integer> del = mHelper.getOwnedCarDao().deleteBuilder();
                del.where().eq("id", carId);

                del.delete();
            }

        } catch (Exception e) {
        }

    }

    /**
     * Deletes a configured car
     */
    private void deleteConfiguredCar(String carId) {
        try {
            // Removes the configured car, then the derivative whose id equals the car id, then
            // options and configurations keyed by the car id. The column names given here must
            // match the mapped fields.
            DeleteBuilder<ConfiguredCar, Integer> configuredCarDeleteBuilder = mHelper.getConfiguredCarDao().deleteBuilder();
            configuredCarDeleteBuilder.where().eq("id", carId);
            configuredCarDeleteBuilder.delete();
            DeleteBuilder<ConfigurationDerivative, Integer> deriverDeleteBuilder = mHelper.getConfigurationDerivativeDao().deleteBuilder();
            deriverDeleteBuilder.where().eq("id", carId);
            deriverDeleteBuilder.delete();
            DeleteBuilder<ConfigurationOption, Integer> optionDeleteBuilder = mHelper.getConfigurationOptionDao().deleteBuilder();
            optionDeleteBuilder.where().eq("configuredCarId", carId);
            optionDeleteBuilder.delete();
            DeleteBuilder<CarConfiguration, Integer> carConfigurationDeletionBuilder = mHelper.getCarConfigurationDao().deleteBuilder();
            carConfigurationDeletionBuilder.where().eq("configuredCarID", carId);
            carConfigurationDeletionBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * {@link CarDao#deleteAllCars(Class)}
     */
    public <T extends Car> Query<Integer> deleteAllCars(final Class<T> type) {
        return new Query<Integer>() {
            @Override
            public Integer proceed() {
                int deleted = 0;

                try {
                    // A delete builder with no where clause removes every row of that type's
                    // table. The method returns the row count, or 0 on failure.
                    deleted = mHelper.getClassDao(type).deleteBuilder().delete();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return deleted;
            }
        };
    }

    /**
     * {@link CarDao#deleteAllCars()}
     */
    public Query<Integer> deleteAllCars() {
        return new Query<Integer>() {
            @Override
            public Integer proceed() {
                int deleted = 0;

                try {
                    // Adds the row counts of the three tables, for example 2 ordered + 1
                    // configured + 3 owned = 6. If any delete throws, the sum is never assigned
                    // and 0 is returned, even though earlier deletes may already have run.
                    deleted = mHelper.getOrderedCarDao().deleteBuilder().delete()
                            + mHelper.getConfiguredCarDao().deleteBuilder().delete()
                            + mHelper.getOwnedCarDao().deleteBuilder().delete();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return deleted;
            }
        };
    }

    /**
     * {@link CarDao#insertOrUpdateCarDetails(CarDetails)}
     */
    public Query<CreateOrUpdateStatus> insertOrUpdateCarDetails(final CarDetails carDetails) {
        // Null details yield no Query at all, rather than a Query returning null.
        if (carDetails == null) {
            return null;
        }

        return new Query<CreateOrUpdateStatus>() {
            @Override
            public CreateOrUpdateStatus proceed() {
                CreateOrUpdateStatus status = null;

                try {
                    // Encrypts only around the write, so the caller's object is back in decrypted
                    // form after a successful call.
                    carDetails.encrypt();
                    status = mHelper.getCarDetailsDao().createOrUpdate(carDetails);
                    carDetails.decrypt();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return status;
            }
        };
    }

    /**
     * Inserts or updates an after-sales polk.
     */
    private CreateOrUpdateStatus insertOrUpdateAfterSalePolk(AfterSalesPolk afterSalesPolk) {
        // Runs immediately, not as a Query. It returns null when the write throws.
        CreateOrUpdateStatus status = null;

        try {
            afterSalesPolk.encrypt();
            status = mHelper.getAfterSalesPolkDao().createOrUpdate(afterSalesPolk);
            afterSalesPolk.decrypt();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Inserts or updates a service record.
     */
    private CreateOrUpdateStatus insertOrUpdateServiceRecord(ServiceRecord serviceRecord) {
        // Same encrypt, write, decrypt pattern as the other private helpers, called per record
        // from the owned-car insert.
        CreateOrUpdateStatus status = null;

        try {
            serviceRecord.encrypt();
            status = mHelper.getServiceRecordDao().createOrUpdate(serviceRecord);
            serviceRecord.decrypt();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * {@link CarDao#getServiceHistoryByCarId(String)}
     */
    public Query<List<ServiceRecord>> getServiceHistoryByCarId(final String carId) {
        return new Query<List<ServiceRecord>>() {
            @Override
            public List<ServiceRecord> proceed() {
                List<ServiceRecord> serviceHistory = null;

                try {
                    // Returns every record whose carId matches, each decrypted. The list is empty
                    // when none match and null on failure.
                    QueryBuilder<ServiceRecord, Integer> serviceRecord = mHelper
                            .getServiceRecordDao().queryBuilder();
                    serviceRecord.where().eq("carId", carId);

                    serviceHistory = serviceRecord.query();
                    for (ServiceRecord record : serviceHistory) {
                        record.decrypt();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return serviceHistory;
            }
        };
    }

    /**
     * {@link CarDao#getServicePlanByCarId(String)}
     */
    public Query<ServicePlan> getServicePlanByCarId(final String carId) {
        return new Query<ServicePlan>() {
            @Override
            public ServicePlan proceed() {
                ServicePlan servicePlan = null;

                try {
                    // Returns the first plan row for the car, decrypted, or null if there is none
                    // or the query fails.
                    QueryBuilder<ServicePlan, Integer> servicePlans = mHelper.getServicePlanDao()
                            .queryBuilder();
                    servicePlans.where().eq("carId", carId);

                    servicePlan = servicePlans.queryForFirst();
                    if (servicePlan != null) {
                        servicePlan.decrypt();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return servicePlan;
            }
        };
    }

    /**
     * {@link CarDao#getFinancePlanByCarId(String)}
     */
    public Query<FinancePlan> getFinancePlanByCarId(final String carId) {
        return new Query<FinancePlan>() {
            @Override
            public FinancePlan proceed() {
                FinancePlan financePlan = null;

                try {
                    // Same lookup pattern as the service plan: first row by carId, decrypted, or
                    // null.
                    QueryBuilder<FinancePlan, Integer> financePlans = mHelper.getFinancePlanDao()
                            .queryBuilder();
                    financePlans.where().eq("carId", carId);

                    financePlan = financePlans.queryForFirst();
                    if (financePlan != null) {
                        financePlan.decrypt();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return financePlan;
            }
        };
    }

    /**
     * Inserts or updates a finance plan.
     */
    private CreateOrUpdateStatus insertOrUpdateFinancePlan(FinancePlan financePlan) {
        // Called from the owned-car insert after the plan has been given the car id.
        CreateOrUpdateStatus status = null;

        try {
            financePlan.encrypt();
            status = mHelper.getFinancePlanDao().createOrUpdate(financePlan);
            financePlan.decrypt();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * {@link CarDao#insertOrUpdateCarConfiguration(CarConfiguration)}
     */
    @Override
    public Query<CarConfiguration> insertOrUpdateCarConfiguration(final CarConfiguration configuration) {
        return new Query<CarConfiguration>() {
            @Override
            public CarConfiguration proceed() {
                // A null configuration makes proceed() return null without touching the database.
                if (configuration == null) {
                    return null;
                } else {
                    try {
                        // When an options list is present, all stored options for this configured
                        // car id are deleted and the list is re-created. A null list leaves the
                        // stored options alone.
                        if (configuration.getConfigurationOptionsList() != null) {
                            DeleteBuilder<ConfigurationOption, Integer> builder = mHelper.getConfigurationOptionDao().deleteBuilder();
                            builder.where().eq("configuredCarId", configuration.getConfiguredCarID());
                            builder.delete();
                            // Inside one batch, each option is stamped with the configured car id
                            // and a back reference before being written.
                            mHelper.getConfigurationOptionDao().callBatchTasks(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    for (ConfigurationOption option : configuration.getConfigurationOptionsList()) {
                                        option.setConfiguredCarId(configuration.getConfiguredCarID());
                                        option.setCarConfiguration(configuration);

                                        mHelper.getConfigurationOptionDao().createOrUpdate(option);
                                    }

                                    return null;
                                }
                            });
                        }
                        // The configuration row is written after its options. Any exception is
                        // printed, and the same configuration object is still returned.
                        mHelper.getCarConfigurationDao().createOrUpdate(configuration);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return configuration;
            }
        };
    }

    @Override
    public <T extends Car> void updateCarSummary(Class<T> carClass, String carId,
                                                 String carSummary) {
        // SelectArg passes the summary as a bound statement argument, so its text is not spliced
        // into the SQL string.
        SelectArg carSummaryArg = new SelectArg(carSummary);
        UpdateBuilder updateBuilder = null;
        try {
            // Runs immediately rather than through a Query. It sets the "tagline" column on the
            // row whose id matches, for whichever car class is passed.
            updateBuilder = mHelper.getClassDao(carClass).updateBuilder();
            updateBuilder.where().eq("id", carId);
            updateBuilder.updateColumnValue("tagline", carSummaryArg);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    

}
