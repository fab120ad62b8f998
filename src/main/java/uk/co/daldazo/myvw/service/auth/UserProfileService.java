package uk.co.daldazo.myvw.service.auth;

import androidx.fragment.app.FragmentActivity;

import uk.co.daldazo.myvw.model.service.Address;
import uk.co.daldazo.myvw.model.service.UserProfile;

/**
 * Aim of this interface is to join user profile operations on interface
 * @param <T> - referenced successful object, handled by {@link ResultCallback}
 * @param <K> - referenced error object, handled by {@link ResultCallback}
 */
public interface UserProfileService<T,K> {

    /**
     * Get user general details from API
     * @param activity - usually activity from which request is made
     * @param userProfileCallback - avoid using in activity or fragment to avoid memory leak
     */
    public void getUserProfile(FragmentActivity activity, final ResultCallback<T,K> userProfileCallback);

    /**
     * Saves user's address on the server
     *
     * @param address - entered address to be saved
     */
    public void saveUserProfile(FragmentActivity activity, Address address, final ResultCallback<T,K> userProfileCallback);

    /**
     * Saves user's profile on the server
     *
     * @param userProfile - entered user profile to be saved
     */
    public abstract void saveUserProfile(FragmentActivity activity, UserProfile userProfile,
                                         final ResultCallback<T,K> userProfileCallback);
}
