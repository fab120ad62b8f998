package uk.co.daldazo.myvw.ui.activity.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.service.auth.VWIDAuthenticationCallback;
import uk.co.daldazo.myvw.ui.activity.VWActivity;

/**
 * Activity that handles redirecting a user through the VwID authentication flow.
 */
public class VWIdAuthenticationActivity extends VWActivity {

    private VWIDAuthenticationCallback vwidAuthenticationCallback;
    private VWIDAuthentication vwidAuthentication;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        // Authentication starts as soon as the views are set up.
        presentVWIdAuthentication();
    }

    public VWIdAuthenticationActivity() {
    }

    public void setCallback(VWIDAuthenticationCallback vwidAuthenticationCallback) {
        this.vwidAuthenticationCallback = vwidAuthenticationCallback;
    }

    /**
     * Present VW Identity Authentication to allow the user to login or registration.
     */
    private void presentVWIdAuthentication() {
        vwidAuthentication = VWIDAuthentication.getInstance();
        // These callbacks are empty. The outcome is handled in handleLoginIntent once the redirect
        // comes back.
        vwidAuthentication.presentVWid(this, new VWIDAuthenticationCallback() {

            @Override
            public void onSuccess() {

            }

            @Override
            public void onSuccessNoMyVWAccount() {

            }

            @Override
            public void onFailInvalidToken() {

            }

            @Override
            public void onFail() {

            }
        });
    }

    /**
     * This will be called when the user has been forwarded through from the browser that is presented
     * directing the VwId identification process.
     *
     * @param intent the intent that is linked to this service that will start us on the next stage of
     *               data fetching.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Android calls this only when the redirect is delivered to this existing instance (for
        // example with singleTop or singleTask), not when it starts a new activity.
        handleLoginIntent(intent);
    }


    /**
     * Handle the incoming intent from the redirection at the end of VWID authentication. This Intent should contain
     * a redirection URI that has encoded in it an access and an ID token.
     *
     * @param intent the redirection intent carrying the response URI
     */
    @SuppressWarnings("WeakerAccess")
    public void handleLoginIntent(Intent intent) {
        showProgressBar();
        // getData is null if the intent carries no URI, and that null is passed straight to
        // authenticate.
        Uri responseUri = intent.getData();
        // vwidAuthentication is assigned only in presentVWIdAuthentication, which must have run
        // first.
        vwidAuthentication.authenticate(responseUri, new VWIDAuthenticationCallback() {

            @Override
            public void onSuccess() {
                hideProgressBar();
                Intent result = new Intent();
                // Every outcome hides the progress bar, sets a result code and finishes.
                setResult(VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode(), result);
                finish();
            }

            @Override
            public void onSuccessNoMyVWAccount() {
                hideProgressBar();
                Intent result = new Intent();
                setResult(VWResultCode.VWID_AUTHENTICATION_SUCCESS_NO_MYVW_ACCOUNT.getCode(), result);
                finish();
            }

            @Override
            public void onFailInvalidToken() {
                hideProgressBar();
                Intent result = new Intent();
                // Both failure paths return VWID_AUTHENTICATION_FAIL, so the caller cannot tell an
                // invalid token from other failures.
                setResult(VWResultCode.VWID_AUTHENTICATION_FAIL.getCode(), result);
                finish();
            }

            @Override
            public void onFail() {
                hideProgressBar();
                Intent result = new Intent();
                setResult(VWResultCode.VWID_AUTHENTICATION_FAIL.getCode(), result);
                finish();
            }
        });
    }


    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_vwid_authentication;
    }
}
