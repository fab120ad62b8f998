/*
 * Contract for booked-service records, looked up by car, by id, or by car and booking code. The
 * direct lookups return values and may throw SQLException, while the callback variants hand their
 * result to a QueryResultCallback.
 */
package uk.co.daldazo.myvw.db.dao;

import java.sql.SQLException;
import java.util.List;

import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.model.service.BookedService;

public interface ServiceTrackingDao {
    void saveServices(List<BookedService> services);

    List<BookedService> getServicesByCar(String carId) throws SQLException;

    void getBookedServicesByCar(String carId, QueryResultCallback<List<BookedService>>
            queryResultCallback);

    BookedService getServiceById(long id) throws SQLException;

    BookedService getServiceByCar(String carId, long bookingCode) throws SQLException;

    /**
     * Callback form of the lookup by car and booking code, with no return value.
     */
    void getServiceByCar(String carId, long bookingCode, QueryResultCallback<BookedService>
            queryResultCallback);

    void deleteServiceByCar(String carId, long bookingCode) throws SQLException;
}
