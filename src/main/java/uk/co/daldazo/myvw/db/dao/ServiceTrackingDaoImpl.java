/*
 * Reads and writes BookedService rows through an ORMLite DAO held by a singleton that init must
 * create before getInstance returns anything but null. Each async method runs its query in
 * doInBackground on the AsyncTask thread pool and hands the result to the callback in
 * onPostExecute. A SQLException is printed and turns into a null result, so callbacks must handle
 * null. The synchronous query methods build a where clause on the id, carId or registrationNumber
 * columns. saveServices reuses deleteServiceByCar inside one batch before writing each service.
 */
package uk.co.daldazo.myvw.db.dao;

import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.model.service.BookedService;

public class ServiceTrackingDaoImpl extends AbstractDaoImpl implements ServiceTrackingDao {

    /**
     * Set once by init; getInstance returns null until then.
     */
    private static ServiceTrackingDaoImpl INSTANCE;

    public static void init(Context context) {
        // Later init calls are ignored, so the instance keeps the context given on the first call.
        if (INSTANCE == null) {
            INSTANCE = new ServiceTrackingDaoImpl(context);
        }
    }

    private ServiceTrackingDaoImpl(Context context) {
        super(context);
    }

    public static ServiceTrackingDaoImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Loads every stored booked service; the callback is called without a null check, so it must
     * be non-null, and it receives null after a SQLException.
     */
    public void getBookedServicesAsync(final QueryResultCallback<List<BookedService>> callback) {
        new AsyncTask<Void, Void, List<BookedService>>() {
            @Override
            protected List<BookedService> doInBackground(Void... params) {
                try {
                    return mHelper.getBookedService().queryForAll();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(List<BookedService> cars) {
                callback.onQueryDone(cars);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs getServicesByCar off the main thread; the callback must be non-null and gets null on a
     * SQLException.
     */
    @Override
    public void getBookedServicesByCar(
            final String registrationNumber,
            final QueryResultCallback<List<BookedService>> callback) {
        new AsyncTask<Void, Void, List<BookedService>>() {
            @Override
            protected List<BookedService> doInBackground(Void... params) {
                try {
                    return getServicesByCar(registrationNumber);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(List<BookedService> cars) {
                callback.onQueryDone(cars);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    @Override
    public void getServiceByCar(final String carId,
                                final long serviceId,
                                final QueryResultCallback<BookedService> callback) {
        new AsyncTask<Void, Void, BookedService>() {
            @Override
            protected BookedService doInBackground(Void... params) {
                try {
                    // A null carId drops the car condition, so the row is found by service id
                    // alone.
                    if (carId == null) {
                        return getServiceById(serviceId);
                    } else {
                        return getServiceByCar(carId, serviceId);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(BookedService bookedService) {
                // Unlike the other getters, a null callback is allowed here and the result is then
                // discarded.
                if (callback != null) {
                    callback.onQueryDone(bookedService);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public BookedService getServiceById(long id) throws SQLException {
        Dao<BookedService, Integer> dao = mHelper.getBookedService();
        QueryBuilder<BookedService, Integer> qb = dao.queryBuilder();
        Where<BookedService, Integer> where = qb.where();

        where.eq("id", id);

        // queryForFirst gives null when no row has this id.
        return qb.queryForFirst();
    }

    @Override
    public BookedService getServiceByCar(String carId, long id) throws SQLException {
        Dao<BookedService, Integer> dao = mHelper.getBookedService();
        QueryBuilder<BookedService, Integer> qb = dao.queryBuilder();
        Where<BookedService, Integer> where = qb.where();

        where.eq("carId", carId).and().eq("id", id);

        return qb.queryForFirst();
    }

    @Override
    public List<BookedService> getServicesByCar(String registrationNumber) throws SQLException {
        Dao<BookedService, Integer> dao = mHelper.getBookedService();
        QueryBuilder<BookedService, Integer> qb = dao.queryBuilder();
        Where<BookedService, Integer> where = qb.where();

        where.eq("registrationNumber", registrationNumber);

        // Returns an empty list, not null, when the registration has no services.
        return qb.query();
    }

    @Override
    public void deleteServiceByCar(String registrationNumber, long id) throws SQLException {
        Dao<BookedService, Integer> dao = mHelper.getBookedService();
        DeleteBuilder<BookedService, Integer> qb = dao.deleteBuilder();
        Where<BookedService, Integer> where = qb.where();

        where.eq("registrationNumber", registrationNumber).and().eq("id", id);

        qb.delete();
    }

    @Override
    public void saveServices(final List<BookedService> bookedServices) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // callBatchTasks runs the whole loop as one batch, so an exception on any item
                    // stops the remaining items; it is only printed and no callback reports the
                    // outcome.
                    mHelper.getBookedService().callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (BookedService bookedService : bookedServices) {
                                // Removing the row with the same registration and id first means
                                // createOrUpdate always writes a fresh row, e.g. saving service id
                                // 7 twice leaves one row for id 7.
                                deleteServiceByCar(bookedService.getRegistrationNumber(),
                                        bookedService.getId());
                                mHelper.getBookedService().createOrUpdate(bookedService);
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

}
