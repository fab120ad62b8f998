/*
 * Shows a swipeable intro of four pages with a dot indicator and a sign-in/sign-up button, then
 * sends the user to the right screen once authentication is settled. Tapping the button asks the
 * VW ID authentication singleton whether sign-in is needed. Its callback opens the main navigation
 * screen or the registration screen, or first tries to renew the access token and, if that also
 * fails, starts the sign-in activity for a result. onActivityResult maps each sign-in and
 * registration result to the next screen or a toast. Every screen launch first checks isAdded(),
 * so a callback arriving after the fragment is detached launches nothing.
 */
package uk.co.daldazo.myvw.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.service.auth.VWIDAuthenticationCallback;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.OnBoardingActivity;
import uk.co.daldazo.myvw.ui.activity.account.RegistrationActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.adapter.OnBoardingPagerAdapter;
import uk.co.daldazo.myvw.ui.customview.VWPagerIndicator;

public class OnBoardingFragment extends VWFragment implements View.OnClickListener{

    public static final int REQUEST_CODE_REGISTRATION = 565;

    private ViewPager mPager;
    private VWPagerIndicator indicator;

    private OnBoardingActivity mActivity;

    /**
     * Each row pairs a title string resource with a body string resource, one row per intro page,
     * and the whole table is handed to the pager adapter.
     */
    private final int mTexts[][] = {
            {R.string.onboarding_step_zero_title, R.string.onboarding_step_zero_body},
            {R.string.onboarding_step_first_title, R.string.onboarding_step_first_body},
            {R.string.onboarding_step_second_title, R.string.onboarding_step_second_body},
            {R.string.onboarding_step_third_title, R.string.onboarding_step_third_body}
    };

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_onboarding_intro_layout;
    }

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        // The cast requires the host to be OnBoardingActivity, or it throws ClassCastException.
        // mActivity is later used as the Intent and Toast context.
        mActivity = (OnBoardingActivity) getActivity();

        indicator = (VWPagerIndicator) view.findViewById(R.id.viewPagerIndicator);
        indicator.setSelector(R.drawable.selector_pager);

        mPager = (ViewPager) view.findViewById(R.id.viewPager);
        OnBoardingPagerAdapter adapter = new OnBoardingPagerAdapter(getActivity(), mTexts);
        // The offscreen limit equals the page count, so with four pages every page stays created
        // while the user swipes back and forth.
        mPager.setOffscreenPageLimit(adapter.getCount());
        mPager.setAdapter(adapter);
        // The indicator takes its dot count from the same adapter, follows the pager's swipes and
        // starts on the first page.
        indicator.setPagesCount(adapter.getCount());
        indicator.setPager(mPager);
        indicator.setCurrentPosition(0);

        view.findViewById(R.id.loginSingupBtn).setOnClickListener(this);
    }

    private void authenticate() {
       // Both failure outcomes go to presentVWIDAuthentication, which tries a token renewal before
       // falling back to the sign-in screen.
       VWIDAuthentication.getInstance().authenticationRequired(new VWIDAuthenticationCallback() {
            @Override
            public void onSuccess() {
                // view myvw app
                presentNavigationActivity();
            }

            @Override
            public void onSuccessNoMyVWAccount() {
                // view myvw registration page
                presentRegistrationActivity();
            }

            @Override
            public void onFail() {
                // present vwid authentication, force user to signin
                presentVWIDAuthentication();
            }

            @Override
            public void onFailInvalidToken() {
                // present vwid authentication, force user to signin
                presentVWIDAuthentication();
            }
        });
    }

    /**
     * Tries to renew the access token and presents the VW ID sign in screen if that fails
     * */
    public void presentVWIDAuthentication() {

        VWIDAuthentication.getInstance().renewAccessToken(new VWIDAuthenticationCallback() {
            @Override
            public void onSuccess() {
                // token refreshed, view myvw app
                presentNavigationActivity();
            }

            @Override
            public void onSuccessNoMyVWAccount() {
                // view myvw registration page
                presentRegistrationActivity();
            }

            @Override
            public void onFail() {
                // present vwid authentication, force user to sign in
                if (!isAdded()) {
                    return;
                }
                Intent intent = new Intent(mActivity, VWIdAuthenticationActivity.class);
                // The sign-in result comes back to onActivityResult under the VWID_AUTHENTICATION
                // request code.
                startActivityForResult(intent, VWRequestCode.VWID_AUTHENTICATION.getCode());
            }

            @Override
            public void onFailInvalidToken() {
                // present vwid authentication, force user to sign in
                if (!isAdded()) {
                    return;
                }
                Intent intent = new Intent(mActivity, VWIdAuthenticationActivity.class);
                startActivityForResult(intent, VWRequestCode.VWID_AUTHENTICATION.getCode());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only four request and result pairs act. Any other pair, such as a cancelled sign-in,
        // leaves the user on the intro pages.
        super.onActivityResult(requestCode, resultCode, data);

        // Authentication - No MyVW account, present registration page
        if (requestCode == VWRequestCode.VWID_AUTHENTICATION.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS_NO_MYVW_ACCOUNT.getCode()) {
            // Signing in without a MyVW account chains into registration, whose own result returns
            // here under the REGISTRATION request code.
            presentRegistrationActivity();
        }
        // Registration - closed without registering, show message to say you need to register to use the app
        else if (requestCode == VWRequestCode.REGISTRATION.getCode() && resultCode == VWResultCode.REG_FAIL.getCode()) {
            Toast.makeText(mActivity, getString(R.string.need_to_complete_registration), Toast.LENGTH_LONG).show();
        }
        // Authentication successful, go straight to app
        else if (requestCode == VWRequestCode.VWID_AUTHENTICATION.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            presentNavigationActivity();
        }
        // Registration successful
        else if (requestCode == VWRequestCode.REGISTRATION.getCode() && resultCode == VWResultCode.REG_SUCCESS.getCode()) {
            presentNavigationActivity();
        }
    }

    private void presentRegistrationActivity() {
        if (!isAdded()) {
            return;
        }
        Intent completeRegistrationIntent = new Intent(mActivity, RegistrationActivity.class);
        // Started for a result so that a completed or abandoned registration is handled in
        // onActivityResult.
        startActivityForResult(completeRegistrationIntent, VWRequestCode.REGISTRATION.getCode());
    }

    private void presentNavigationActivity() {
        if (!isAdded()) {
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing NavigationActivity in
        // the task. The onboarding activity itself is not finished here.
        Intent discoverIntent = new Intent(mActivity, NavigationActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(discoverIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The sign-in/sign-up button is the only view this fragment listens to. Other ids fall
            // to the empty default.
            case R.id.loginSingupBtn:
                authenticate();
                break;

            default:
                break;

        }
    }
}
