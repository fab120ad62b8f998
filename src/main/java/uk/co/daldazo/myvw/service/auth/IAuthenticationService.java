package uk.co.daldazo.myvw.service.auth;

import androidx.fragment.app.FragmentActivity;

import uk.co.daldazo.myvw.rest.provider.VWProvider;

/**
 * Registration and logout; results arrive through ResultCallback, possibly after the calling
 * screen is gone.
 */
public interface IAuthenticationService {

    /**
     * register
     * @param callback - avoid using in activity or fragment to avoid memory leak
     */
    void register(VWProvider provider, final ResultCallback callback);

    /**
     * logout
     * @param callback - avoid using in activity or fragment to avoid memory leak
     */
    void logout(FragmentActivity activity, final ResultCallback callback);


}
