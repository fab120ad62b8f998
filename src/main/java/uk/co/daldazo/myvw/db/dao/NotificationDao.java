/*
 * ORMLite-backed store for LocalNotification rows, shared through one static instance that init
 * creates and getInstance returns. Each method builds a Query whose proceed() runs the SQL on the
 * calling thread. Failures are printed and turned into null or 0. Unlike createOrUpdateEntity in
 * the base class, nothing here encrypts, decrypts or notifies observers.
 */
package uk.co.daldazo.myvw.db.dao;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import uk.co.daldazo.myvw.db.Query;
import uk.co.daldazo.myvw.notification.LocalNotification;
import uk.co.daldazo.myvw.util.Utils;

public class NotificationDao extends AbstractDaoImpl implements INotificationDao<LocalNotification> {

    /**
     * Set only by init, and null until init has run.
     */
    private static NotificationDao instance;

    public static void init(Context context) {
        // Only the first call creates the instance, and later calls with other contexts are
        // ignored.
        if (instance == null) {
            instance = new NotificationDao(context);
        }
    }

    /**
     * The constructor is public, so further instances can exist beside the shared one, each with
     * its own helper and observer map.
     */
    public NotificationDao(Context context) {
        super(context);
    }

    public static NotificationDao getInstance() {
        return instance;
    }

    @Override
    public Query<Dao.CreateOrUpdateStatus> save(final LocalNotification notification) {
        return new Query<Dao.CreateOrUpdateStatus>() {
            @Override
            public Dao.CreateOrUpdateStatus proceed() {
                // A null notification yields null without touching the database.
                if (notification == null) {
                    return null;
                }

                try {
                    return mHelper.getNotificationDao().createOrUpdate(notification);
                } catch (SQLException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
    }

    @Override
    public Query<Void> save(final List<LocalNotification> notifications) {
        return new Query<Void>() {
            @Override
            public Void proceed() {
                // The database is skipped when Utils.isNullOrEmpty reports the list.
                if (Utils.isNullOrEmpty(notifications)) {
                    return null;
                }


                try {
                    // callBatchTasks runs all the upserts as one ORMLite batch. Any exception is
                    // caught and printed, and proceed returns null in either case.
                    mHelper.getNotificationDao().callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws SQLException {
                            for (final LocalNotification notification : notifications) {
                                mHelper.getNotificationDao().createOrUpdate(notification);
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

    @Override
    public Query<List<LocalNotification>> findAll() {
        return new Query<List<LocalNotification>>() {
            @Override
            public List<LocalNotification> proceed() {
                try {
                    return mHelper.getNotificationDao().queryForAll();
                } catch (SQLException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
    }

    @Override
    public Query<LocalNotification> findOneById(final String notificationUUID) {
        return new Query<LocalNotification>() {
            @Override
            public LocalNotification proceed() {
                try {

                    QueryBuilder<LocalNotification, Integer> builder =
                            mHelper.getNotificationDao().queryBuilder();
                    // Matches the "id" column against the UUID string. queryForFirst gives null
                    // when no row matches.
                    builder.where().eq("id", notificationUUID);
                    return builder.queryForFirst();

                } catch (SQLException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
    }


    @Override
    public Query<List<LocalNotification>> findAllNotificationsForCar(final String mCarId) {
        return new Query<List<LocalNotification>>() {
            @Override
            public List<LocalNotification> proceed() {
                try {

                    QueryBuilder<LocalNotification, Integer> builder =
                            mHelper.getNotificationDao().queryBuilder();
                    // Returns every row with this carId, an empty list when none match, or null on
                    // an SQL error.
                    builder.where().eq("carId", mCarId);
                    return builder.query();

                } catch (SQLException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
    }

    @Override
    public Query<Integer> delete(final String notificationId) {

        // For an empty or null id no Query is built and null is returned, so callers must check
        // for null before calling proceed, as deleteMultiple does.
        if (TextUtils.isEmpty(notificationId)) {
            return null;
        }

        return new Query<Integer>() {
            @Override
            public Integer proceed() {
                try {
                    DeleteBuilder<LocalNotification, Integer> builder =
                            mHelper.getNotificationDao().deleteBuilder();
                    builder.where().eq("id", notificationId);
                    // Returns the number of rows removed, for example 0 when no row has this id.
                    return builder.delete();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

    }

    @Override
    public Query<Integer> deleteAll() {
        return new Query<Integer>() {
            @Override
            public Integer proceed() {
                try {
                    // Empties the whole notification table. On failure it returns 0, the same
                    // value as an empty table.
                    return TableUtils.clearTable(mHelper.getConnectionSource(), LocalNotification.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        };
    }

    @Override
    public Query<Integer> deleteByCarId(final String carId) {
        return new Query<Integer>() {
            @Override
            public Integer proceed() {
                try {
                    DeleteBuilder<LocalNotification, Integer> builder =
                            mHelper.getNotificationDao().deleteBuilder();
                    builder.where().eq("carId", carId);
                    // Returns the count of rows removed for this car, or null on an SQL error.
                    return builder.delete();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    @Override
    public Query<Void> deleteMultiple(final List<LocalNotification> notifications) {
        return new Query<Void>() {
            @Override
            public Void proceed() {

                try {
                    // All deletes run inside one transaction, and each one goes through
                    // delete(id), so entries with empty ids are skipped. An SQL error in one
                    // delete is caught inside that delete's Query, so it does not reach the
                    // transaction, and the other deletes still commit.
                    TransactionManager.callInTransaction(mHelper.getConnectionSource(),
                            new Callable<Void>() {
                                @Override
                                public Void call() {
                                    for (final LocalNotification notification : notifications) {
                                        Query<Integer> query = delete(notification.getId());
                                        if (query != null) {
                                            query.proceed();
                                        }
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

    @Override
    public Query<Long> count() {
        return new Query<Long>() {
            @Override
            public Long proceed() {
                try {
                    // Counts every row. 0 is returned both for an empty table and on error.
                    return mHelper.getNotificationDao().queryBuilder().countOf();
                } catch (SQLException e) {
                    e.printStackTrace();
                    return 0L;
                }
            }
        };
    }

    @Override
    public boolean isExist(String uuid) {
        // Runs the lookup at once on the calling thread. It returns true only when a row with this
        // id is found, and an SQL error counts as not found.
        return findOneById(uuid).proceed() != null;
    }
}
