/*
 * First screen of the app, also opened from local notifications. A notification id extra is marked
 * clicked in the database asynchronously. On a fresh start only, the stored access token then
 * decides the route: with none it goes to onboarding; otherwise VW ID authentication is checked,
 * then a token renewal is tried, and last the sign-in screen is started for a result. Registration
 * and sign-in results arrive in onActivityResult, where success opens NavigationActivity and
 * anything else falls back to onboarding. The navigation and onboarding paths finish this screen;
 * the two screens started for a result do not.
 */
package uk.co.daldazo.myvw.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.NotificationDao;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.notification.LocalNotification;
import uk.co.daldazo.myvw.notification.LocalNotificationManager;
import uk.co.daldazo.myvw.service.auth.AccessToken;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.service.auth.VWIDAuthenticationCallback;
import uk.co.daldazo.myvw.ui.activity.account.RegistrationActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Entry screen (launcher and local notification target). Marks a tapped local notification as clicked,
 * then routes: signed out -> onboarding; signed in -> garage, registration or VW ID sign in.
 */
public class SplashActivity extends VWActivity {

    /**
     * Set only when the launching intent carries LocalNotificationManager.PARAM_NOTIFICATION_ID.
     */
    private String mNotificationId;

    @Override
    public int getLayoutResourceId() {
        // Reuses the VW ID authentication layout.
        return R.layout.activity_vwid_authentication;
    }

    @Override
    public void getExtras(Intent intent) {
        mNotificationId = intent.getStringExtra(LocalNotificationManager.PARAM_NOTIFICATION_ID);
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        // Runs on every creation, recreation included, unlike the routing below.
        if (mNotificationId != null) {
            markNotificationClicked(mNotificationId);
        }
        // Routing only on a fresh start keeps a recreated splash from starting another auth
        // request or screen. Results of screens started earlier still arrive in onActivityResult.
        if (savedInstanceState == null) {
            route();
        }
    }

    private void markNotificationClicked(String notificationId) {
        // Looks the notification up and saves it with clicked set; an unknown id, which gives a
        // null result, is ignored.
        NotificationDao.getInstance().findOneById(notificationId).enqueue(new QueryResultCallback<LocalNotification>() {
            @Override
            public void onQueryDone(LocalNotification notification) {
                if (notification != null) {
                    notification.setClicked(true);
                    NotificationDao.getInstance().save(notification).enqueue();
                }
            }
        });
    }

    private void route() {
        AccessToken accessToken = AppConfig.getInstance().getAccessToken();
        // No token, or an empty one, means signed out, so onboarding is shown without calling
        // authentication.
        if (accessToken == null || Utils.isNullOrEmpty(accessToken.getToken())) {
            presentOnBoardingActivity();
            return;
        }

        // Both failure kinds go to presentVWIDAuthentication, which tries a token renewal before
        // asking the user to sign in.
        VWIDAuthentication.getInstance().authenticationRequired(new VWIDAuthenticationCallback() {
            @Override
            public void onSuccess() {
                presentNavigationActivity();
            }

            @Override
            public void onSuccessNoMyVWAccount() {
                presentRegistrationActivity();
            }

            @Override
            public void onFail() {
                presentVWIDAuthentication();
            }

            @Override
            public void onFailInvalidToken() {
                presentVWIDAuthentication();
            }
        });
    }

    /**
     * Tries to renew the access token and presents the VW ID sign in screen if that fails
     */
    private void presentVWIDAuthentication() {
        // Same outcome mapping as route(), except that failure now starts the sign-in screen for a
        // result.
        VWIDAuthentication.getInstance().renewAccessToken(new VWIDAuthenticationCallback() {
            @Override
            public void onSuccess() {
                presentNavigationActivity();
            }

            @Override
            public void onSuccessNoMyVWAccount() {
                presentRegistrationActivity();
            }

            @Override
            public void onFail() {
                startVWIdAuthenticationActivity();
            }

            @Override
            public void onFailInvalidToken() {
                startVWIdAuthenticationActivity();
            }
        });
    }

    private void startVWIdAuthenticationActivity() {
        Intent intent = new Intent(this, VWIdAuthenticationActivity.class);
        // The outcome comes back in onActivityResult under the VWID_AUTHENTICATION request code.
        startActivityForResult(intent, VWRequestCode.VWID_AUTHENTICATION.getCode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each result is matched together with its request code. For example, registration
        // returning REG_FAIL shows a toast and then onboarding, while sign-in returning any code
        // other than its two success codes goes straight to onboarding.
        if (requestCode == VWRequestCode.VWID_AUTHENTICATION.getCode()
                && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS_NO_MYVW_ACCOUNT.getCode()) {
            presentRegistrationActivity();
        } else if (requestCode == VWRequestCode.VWID_AUTHENTICATION.getCode()
                && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            presentNavigationActivity();
        } else if (requestCode == VWRequestCode.REGISTRATION.getCode()
                && resultCode == VWResultCode.REG_SUCCESS.getCode()) {
            presentNavigationActivity();
        } else {
            if (requestCode == VWRequestCode.REGISTRATION.getCode()
                    && resultCode == VWResultCode.REG_FAIL.getCode()) {
                Toast.makeText(this, getString(R.string.need_to_complete_registration), Toast.LENGTH_LONG).show();
            }
            // not signed in: the onboarding screen offers signing in again
            presentOnBoardingActivity();
        }
    }

    private void presentRegistrationActivity() {
        Intent intent = new Intent(this, RegistrationActivity.class);
        startActivityForResult(intent, VWRequestCode.REGISTRATION.getCode());
    }

    private void presentNavigationActivity() {
        Intent intent = new Intent(this, NavigationActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void presentOnBoardingActivity() {
        startActivity(new Intent(this, OnBoardingActivity.class));
        finish();
    }
}
