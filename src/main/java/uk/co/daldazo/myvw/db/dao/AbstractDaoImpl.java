/*
 * Base class for the app's ORMLite data access objects: it owns a DatabaseHelper, wraps reads and
 * writes in Query objects that run only when proceed() is called, and keeps a registry of change
 * observers. Entities that extend VWEncryptor are encrypted before createOrUpdate and decrypted
 * afterwards, and rows read by queryForAll are decrypted in place. Subclasses call notifyObservers
 * after a write. The notification is posted to the main looper, and it calls observers registered
 * for the object's id first and then those registered for its whole class.
 */
package uk.co.daldazo.myvw.db.dao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

import uk.co.daldazo.myvw.db.DatabaseHelper;
import uk.co.daldazo.myvw.db.Query;
import uk.co.daldazo.myvw.db.SQLiteObserver;
import uk.co.daldazo.myvw.model.VWEncryptor;
import uk.co.daldazo.myvw.util.Log;

public class AbstractDaoImpl {

    protected DatabaseHelper mHelper;
    /**
     * Observer lists keyed by (entity class, object UUID), where the empty string is the key for
     * observers of every object of that class. Registration does not check for duplicates, so one
     * observer can appear in a list more than once.
     */
    private HashMap<Pair<Class, String>, List<SQLiteObserver>> mObservers;

    public AbstractDaoImpl(Context context) {
        mHelper = new DatabaseHelper(context);

        mObservers = new HashMap<>();
    }

    // a generic object observer
    public <T extends VWEncryptor> void registerObserver(Class<? extends T> classType,
                                                         SQLiteObserver<T> observer) {
        // The empty id is the same key that notifyObservers looks up for common observers.
        Pair pair = new Pair(classType, "");
        List<SQLiteObserver> observers = mObservers.get(pair);
        if (observers == null) {
            observers = new ArrayList<>();
            mObservers.put(pair, observers);
        }
        observers.add(observer);
    }

    // a specific object observer
    public <T extends VWEncryptor> void registerObserver(Class<? extends T> classType,
                                                         String objectUUID, SQLiteObserver<T> observer) {
        // An empty objectUUID makes this a generic registration. A null id is stored, but it is
        // never looked up, because notifyObservers skips the specific lookup whenever the id is
        // empty.
        Pair pair = new Pair(classType, objectUUID);
        List<SQLiteObserver> observers = mObservers.get(pair);
        if (observers == null) {
            observers = new ArrayList<>();
            mObservers.put(pair, observers);
        }
        observers.add(observer);
    }

    // a generic observer registered for several object types at once
    @SafeVarargs
    public final <T extends VWEncryptor> void registerObserver(SQLiteObserver<T> observer,
                                                               Class<? extends T>... classes) {
        // Each class gets the same observer under its generic key. An empty classes array
        // registers nothing.
        for (Class<? extends T> clazz : classes) {
            registerObserver(clazz, observer);
        }
    }

    public void unregisterObserver(SQLiteObserver observer) {

        // Every key is scanned because the same observer may sit under several classes and ids.
        // Lists that become empty are left in the map.
        for (Pair<Class, String> pair : mObservers.keySet()) {
            List<SQLiteObserver> observers = mObservers.get(pair);
            // remove() returns true while a matching entry (compared with equals) is still
            // present, so every duplicate is removed.
            while (observers.remove(observer)) {
                // loop remove observer in case there is duplicates
            }
        }
    }

    protected <T extends VWEncryptor> void notifyObservers(T object, String objectUUID) {
        // The key is the object's runtime class, so only observers registered for that exact Class
        // are matched, not those registered for a superclass.
        notifyObservers(object.getClass(), object, objectUUID);
    }


    // when a specific object of a particular type is deleted
    public <T extends VWEncryptor> void notifyObjectObserversDelete(Class<T> clazz, @NonNull String id) {
        // With a null object, only observers registered for this exact id fire, and they receive
        // null.
        notifyObservers(clazz, null, id);
    }


    private <T extends VWEncryptor> void notifyObservers(final Class<T> clazz, final Object object,
                                                         final String id) {
        // Callbacks run later on the UI thread, after the caller has returned. The map is read
        // when the Runnable runs, so an observer unregistered before then is not called.
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                // The specific and common lists are merged, so an observer registered both for
                // Retailer id "abc" and for Retailer in general is called twice when that retailer
                // changes.
                List<SQLiteObserver> observers = new ArrayList<>();
                // based on specific object identifications to notify observers
                if (!TextUtils.isEmpty(id)) {
                    Pair<Class, String> pair = new Pair<>(clazz, id);
                    List<SQLiteObserver> specificObservers = mObservers.get(pair);
                    if (specificObservers != null) {
                        // add all the specific observer for a specific data object
                        observers.addAll(specificObservers);
                    }
                }

                // all other common observers. in case of a delete, no need to notify common observers
                if (object != null) {
                    Pair<Class, String> pair = new Pair<>(clazz, "");
                    List<SQLiteObserver> commonObservers = mObservers.get(pair);
                    if (commonObservers != null) {
                        // also add the common observers for this object type.
                        observers.addAll(commonObservers);
                    }
                }

                for (SQLiteObserver observer : observers) {
                    observer.onChange(object);
                }
            }
        });
    }


    /**
     * Get database helper
     *
     * @return the database helper instance
     */
    public DatabaseHelper getHelper() {
        return mHelper;
    }


    public void deleteDatabase() {
        try {
            // The failure is only printed, and the caller gets no sign that the clear did not
            // happen.
            mHelper.clearDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a new Data Entity in to the database else update existing Data Entity
     */
    public <T extends VWEncryptor> Query<Dao.CreateOrUpdateStatus> createOrUpdateEntity(
            final Class<T> clazz, final T object) {
        // Nothing touches the database until proceed() is called, and the work then runs on the
        // calling thread.
        return new Query<Dao.CreateOrUpdateStatus>() {
            @Override
            public Dao.CreateOrUpdateStatus proceed() {
                try {
                    // The row is stored in encrypted form, and decrypt restores the caller's
                    // object to plaintext. If createOrUpdate throws, decrypt is skipped, the
                    // object stays encrypted and null is returned.
                    object.encrypt();
                    Dao.CreateOrUpdateStatus status =
                            mHelper.getClassDao(clazz).createOrUpdate(object);
                    object.decrypt();
                    return status;
                } catch (SQLException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
    }

    public Query<Void> bulkQueryOperation(final Query... queries) {
        return new Query<Void>() {
            @Override
            public Void proceed() {
                // Runs the queries in order in the same proceed call, with no transaction around
                // them, and discards their results.
                for (Query query : queries) {
                    query.proceed();
                }
                return null;
            }
        };
    }

    public <T extends VWEncryptor> Query<List<T>> queryForAll(final Class<T> clazz) {
        return new Query<List<T>>() {
            @Override
            public List<T> proceed() {
                try {
                    List<T> res = mHelper.getClassDao(clazz).queryForAll();
                    // Each row is decrypted in place before the list is returned. On an
                    // SQLException the stack trace goes to Crashlytics and Log, and null is
                    // returned.
                    for (VWEncryptor t : res) {
                        t.decrypt();
                    }
                    return res;
                } catch (SQLException e) {
                    final String error = "SQLException occurred while executing queryForAll:\n"
                            + ExceptionUtils.getStackTrace(e);
                    Crashlytics.log(error);
                    Log.e(error);
                    return null;
                }
            }
        };
    }

    public <T> Query<List<T>> queryForAllEncrypted(final Class<T> clazz) {
        return new Query<List<T>>() {
            @Override
            public List<T> proceed() {
                try {
                    // Rows come back exactly as stored, with no decrypt. The class is not bound to
                    // VWEncryptor, so any mapped class works here.
                    return mHelper.getClassDao(clazz).queryForAll();
                } catch (SQLException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
    }
}
