/*
 * Contract for reading, counting, writing and deleting car records and their related
 * configuration, details, service history, finance plan and service plan. Almost every operation
 * is returned as a Query to run later. updateCarSummary instead returns nothing and acts when
 * called.
 */
package uk.co.daldazo.myvw.db.dao;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import uk.co.daldazo.myvw.db.Query;
import uk.co.daldazo.myvw.model.ServiceRecord;
import uk.co.daldazo.myvw.model.cars.Car;
import uk.co.daldazo.myvw.model.cars.CarConfiguration;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.ConfiguredCar;
import uk.co.daldazo.myvw.model.cars.CurrentCar;
import uk.co.daldazo.myvw.model.cars.FinancePlan;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.ServicePlan;

public interface CarDao {

    // Car
    Query<List<Car>> getCars() throws SQLException;

    <T extends Car> Query<List<T>> getCars(Class<T> clazz);

    <T extends Car> Query<T> getCarById(Class<T> clazz, String carId);

    <T extends Car> Query<Long> count(Class<T> clazz);

    /**
     * Unlike the generic getCars, this takes no class argument and is fixed to CurrentCar.
     */
    Query<List<CurrentCar>> getCurrentCars();

    <T extends Car> Query<Integer> deleteAllCars(Class<T> clazz);

    /**
     * Overload of deleteAllCars that takes no class to restrict the delete.
     */
    Query<Integer> deleteAllCars();

    <T extends Car> Query<Void> updateNavigationCars(List<T> cars);

    <T extends Car> Query<Void> insertOrUpdateCars(final List<T> newCars);

    <T extends Car> Query<Void> deleteCarById(final Class<T> clazz, final String carId);


    // Car
    Query<Dao.CreateOrUpdateStatus> insertOrUpdateCar(final OwnedCar carData);

    /**
     * The four insertOrUpdateCar overloads are chosen at compile time from the argument's declared
     * type, so which one runs depends on the variable's static type and not on the object's
     * runtime class.
     */
    Query<Dao.CreateOrUpdateStatus> insertOrUpdateCar(final OrderedCar orderedCar);

    Query<Dao.CreateOrUpdateStatus> insertOrUpdateCar(final ConfiguredCar wishListCar);

    Query<Dao.CreateOrUpdateStatus> insertOrUpdateCar(final Car editedCar);


    // Car Summary
    <T extends Car> void updateCarSummary(Class<T> clazz, String id, String summaryText);


    // Car Configuration
    Query<CarConfiguration> insertOrUpdateCarConfiguration(final CarConfiguration carConfiguration);


    // Car Details
    Query<Dao.CreateOrUpdateStatus> insertOrUpdateCarDetails(final CarDetails carDetailData) throws SQLException;


    // Service Records
    Query<List<ServiceRecord>> getServiceHistoryByCarId(String carId) throws SQLException;

    // Finance Plan
    Query<FinancePlan> getFinancePlanByCarId(String carId);


    // Service Plan
    Query<ServicePlan> getServicePlanByCarId(String carId);

}
