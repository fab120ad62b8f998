/*
 * Contract for storing and querying local notifications. Each operation except isExist is handed
 * back as a Query to be run later, and the lookup and delete-many methods are typed to
 * LocalNotification rather than T.
 */
package uk.co.daldazo.myvw.db.dao;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import uk.co.daldazo.myvw.db.Query;
import uk.co.daldazo.myvw.notification.LocalNotification;

public interface INotificationDao<T> {

    Query<Dao.CreateOrUpdateStatus> save(final T notification);

    Query<Void> save(final List<T> notifications);

    Query<List<T>> findAll() throws SQLException;

    Query<LocalNotification> findOneById(final String notificationUUID);

    Query<List<LocalNotification>> findAllNotificationsForCar(final String mCarId);

    Query<Integer> delete(final String uuid);

    Query<Integer> deleteAll();

    Query<Integer> deleteByCarId(String carId);

    Query<Void> deleteMultiple(final List<LocalNotification> notifications);

    Query<Long> count();

    /**
     * Answers immediately with a boolean instead of returning a Query.
     */
    boolean isExist(String uuid);
}
