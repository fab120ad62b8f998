/*
 * Stores Retailer rows together with their RetailerDepartment children, encrypting each entity
 * before it is written and decrypting it afterwards. One shared instance is created by init and
 * returned by getInstance. A retailer save first deletes the stored departments for its dealer
 * number, then upserts the retailer and each department linked to it. It then decrypts the
 * retailer and notifies the observers kept by the base class, using the retailer's car id.
 */
package uk.co.daldazo.myvw.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import uk.co.daldazo.myvw.db.Query;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.cars.RetailerDepartment;

public class RetailerDaoImpl extends AbstractDaoImpl implements RetailerDao {

    /**
     * Null until init has run. The constructor is private, so init is the only way to create the
     * instance.
     */
    private static RetailerDaoImpl INSTANCE;

    public static void init(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new RetailerDaoImpl(context);
        }
    }

    private RetailerDaoImpl(Context context) {
        super(context);
    }

    public static RetailerDaoImpl getInstance() {
        return INSTANCE;
    }


    @Override
    public Query<Dao.CreateOrUpdateStatus> insertOrUpdateRetialer(final Retailer retailer) {
        return new Query<Dao.CreateOrUpdateStatus>() {
            @Override
            public Dao.CreateOrUpdateStatus proceed() {
                // A null retailer returns null, with no database work and no notification.
                if (retailer == null) return null;
                try {
                    // Encryption comes first so every row written below holds the encrypted form,
                    // and the decrypt after the writes restores the caller's object.
                    retailer.encrypt();
                    // replace the stored departments with the ones of this retailer
                    if (retailer.getDepartments() != null) {
                        // The old departments are replaced only when a list is present: a null
                        // list keeps the stored departments, while an empty list removes them all.
                        DeleteBuilder<RetailerDepartment, Integer> departmentDeleteBuilder =
                                mHelper.getRetailerDepartmentDao().deleteBuilder();
                        departmentDeleteBuilder.where().eq("dealerNo", retailer.getDealerNo());
                        departmentDeleteBuilder.delete();
                    }
                    Dao.CreateOrUpdateStatus retailerStatus =
                            mHelper.getRetailerDao().createOrUpdate(retailer);
                    if (retailer.getDepartments() != null) {
                        for (RetailerDepartment department : retailer.getDepartments()) {
                            // Linking each department to the retailer before it is saved makes the
                            // stored row point at this retailer.
                            department.setRetailer(retailer);
                            // Each department is saved on its own, and a failure there is caught
                            // inside that call, so it does not change the status returned for the
                            // retailer.
                            createOrUpdateRetailerDepartment(department);
                        }
                    }
                    retailer.decrypt();
                    // Observers see the decrypted object, on the main thread. Those registered for
                    // this car id are called, along with every observer of Retailer. After an
                    // SQLException neither the notify nor the decrypt happens, and the retailer
                    // stays encrypted.
                    notifyObservers(retailer, retailer.getCarId());
                    return retailerStatus;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    @Override
    public Query<Retailer> getRetailerByCarId(final String carId) {
        return new Query<Retailer>() {
            @Override
            public Retailer proceed() {
                try {
                    QueryBuilder<Retailer, Integer> builder =
                            mHelper.getRetailerDao().queryBuilder();
                    // The first retailer with this carId is decrypted in place. Null comes back
                    // when none matches or on an SQL error.
                    builder.where().eq("carId", carId);
                    final Retailer retailer = builder.queryForFirst();
                    if (retailer != null) {
                        retailer.decrypt();
                    }
                    return retailer;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    @Override
    public Query<Retailer> getRetailerByDealerNo(final String dealerNo) {
        return new Query<Retailer>() {
            @Override
            public Retailer proceed() {
                try {
                    QueryBuilder<Retailer, Integer> builder =
                            mHelper.getRetailerDao().queryBuilder();
                    // Same lookup as by car id, keyed on dealerNo instead.
                    builder.where().eq("dealerNo", dealerNo);
                    final Retailer retailer = builder.queryForFirst();
                    if (retailer != null) {
                        retailer.decrypt();
                    }
                    return retailer;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    @Override
    public Dao.CreateOrUpdateStatus createOrUpdateRetailerDepartment(final RetailerDepartment department) {
        try {
            // Runs immediately rather than as a Query, with the same order of encrypt, write and
            // decrypt. Null is returned on failure.
            department.encrypt();
            Dao.CreateOrUpdateStatus status = mHelper.getRetailerDepartmentDao().
                    createOrUpdate(department);
            department.decrypt();

            return status;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
