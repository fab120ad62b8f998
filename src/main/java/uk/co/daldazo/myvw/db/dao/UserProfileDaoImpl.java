/*
 * Keeps one UserProfile row that is encrypted in storage, through a singleton created by init.
 * saveUserProfile encrypts the given object in place, clears the table and inserts it, so a later
 * save replaces the earlier profile. saveUserProfileAsync runs that save off the main thread, then
 * decrypts the same object before handing it to the callback. getUserProfile reads the first row
 * and decrypts it on the main thread.
 */
package uk.co.daldazo.myvw.db.dao;

import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.model.service.UserProfile;

public class UserProfileDaoImpl extends AbstractDaoImpl implements UserProfileDao {

    private static UserProfileDaoImpl INSTANCE;

    public static void init(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new UserProfileDaoImpl(context);
        }
    }

    private UserProfileDaoImpl(Context context) {
        super(context);
    }

    public static UserProfileDaoImpl getInstance() {
        return INSTANCE;
    }

    @Override
    synchronized public void saveUserProfile(UserProfile userProfile) {
        if (userProfile == null) {
            return;
        }

        try {
            userProfile.encrypt();
            // Clearing before create keeps the table at one row.
            TableUtils.clearTable(mHelper.getConnectionSource(), UserProfile.class);
            mHelper.getUserProfileDao().create(userProfile);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveUserProfileAsync(final UserProfile userProfile,
                                     final QueryResultCallback<UserProfile> callback) {
        // A null profile returns at once and the callback is never called.
        if (userProfile == null) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                saveUserProfile(userProfile);
                // Reverses the encrypt done by saveUserProfile, so the callback sees readable
                // values even if the save failed.
                userProfile.decrypt();
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                if (callback != null) {
                    callback.onQueryDone(userProfile);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void getUserProfile(final QueryResultCallback<UserProfile> callback) {
        new AsyncTask<Void, Void, UserProfile>() {
            @Override
            protected UserProfile doInBackground(Void... params) {
                try {
                    List<UserProfile> profiles = mHelper.getUserProfileDao().queryForAll();
                    // Only the first row is used; an empty table or a SQLException gives the
                    // callback null.
                    if (profiles != null && profiles.size() > 0) {
                        return profiles.get(0);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(UserProfile userProfile) {
                if (userProfile != null) {
                    // Decryption happens in onPostExecute, so it runs on the main thread.
                    userProfile.decrypt();
                }

                if (callback != null) {
                    callback.onQueryDone(userProfile);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
