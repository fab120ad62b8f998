/*
 * Stores and loads the single user profile, synchronously or with a callback.
 */
package uk.co.daldazo.myvw.db.dao;

import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.model.service.UserProfile;

public interface UserProfileDao {

    void saveUserProfile(UserProfile userProfile);

    void saveUserProfileAsync(UserProfile userProfile, QueryResultCallback<UserProfile> callback);

    void getUserProfile(QueryResultCallback<UserProfile> callback);

}
