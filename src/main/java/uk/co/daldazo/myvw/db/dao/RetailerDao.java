/*
 * Contract for retailer storage: saves and lookups by car id or dealer number return deferred
 * Queries, while the department save runs at once and returns its status.
 */
package uk.co.daldazo.myvw.db.dao;

import com.j256.ormlite.dao.Dao;

import uk.co.daldazo.myvw.db.Query;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.cars.RetailerDepartment;

public interface RetailerDao {

    Query<Dao.CreateOrUpdateStatus> insertOrUpdateRetialer(final Retailer retailer);
    Query<Retailer> getRetailerByCarId(final String carId);
    Query<Retailer> getRetailerByDealerNo(final String dealerNo);
    Dao.CreateOrUpdateStatus createOrUpdateRetailerDepartment(final RetailerDepartment department);
}
