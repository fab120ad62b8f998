/*
 * Shows one address or DBG id capture step, chosen by an AddressCaptureFragment.Type that the
 * caller must supply; the toolbar title, buttons and analytics state are all set from that type.
 * getExtras reads the car id and type from the intent and rejects a missing type, and the view and
 * toolbar setup then branch on it. When the step ends, onSuccessfulResponse or onCancelProcess
 * either finishes back to a caller that used startActivityForResult, or, with no such caller,
 * opens NavigationActivity and finishes.
 */
package uk.co.daldazo.myvw.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.ui.fragment.AddressCaptureFragment;
import uk.co.daldazo.myvw.ui.fragment.DbgIdCaptureFragment;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

public class AddressCaptureActivity extends VWActivity implements View.OnClickListener {

    public static final String KEY_FRAGMENT_TYPE = "fragment_type";

    /**
     * Both fields are set only in getExtras, and type is never null once it returns.
     */
    private String carId;
    private AddressCaptureFragment.Type type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // type is read after super.onCreate, so analytics are tracked only if getExtras has
        // already run by then; any other type sends nothing.
        if (type == AddressCaptureFragment.Type.LOGIN_ADDRESS_CAPTURE) {
            VWAnalyticsTrackers.getInstance().trackState("address-capture");
        } else if (type == AddressCaptureFragment.Type.SERVICE_HISTORY || type == AddressCaptureFragment.Type.MISSING_DETAILS) {
            VWAnalyticsTrackers.getInstance().trackState("dbg-match", "current-car-dashboard");
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_add_car;
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.activity_stand_still);

        String fragmentName = AddressCaptureFragment.class.getSimpleName();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentName);


        // Only add the capture fragment if it is not already present.
        if (fragment == null) {

            // Only LOGIN_ADDRESS_CAPTURE gets the address form and every other type gets the DBG
            // id form, but both use the AddressCaptureFragment tag so the lookup above finds
            // either one.
            VWFragment newFragment = (type == AddressCaptureFragment.Type.LOGIN_ADDRESS_CAPTURE)
                    ? AddressCaptureFragment.newInstance(carId)
                    : DbgIdCaptureFragment.newInstance(carId);

            addFragment(newFragment, R.id.content, fragmentName, true, 0, 0);
        }

        if (DeviceUtils.isTablet()) {
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
        }
    }

    @Override
    public void getExtras(Intent intent) {
        super.getExtras(intent);
        carId = intent.getStringExtra("_carId");
        type = (AddressCaptureFragment.Type) intent.getSerializableExtra(KEY_FRAGMENT_TYPE);

        if (type == null) {
            // A missing type makes the launch fail at once, because the toolbar and fragment both
            // depend on it.
            throw new IllegalStateException(AddressCaptureFragment.class.getSimpleName() + " type unspecified");
        }
    }

    @Override
    public void initToolBar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        TextView cancel = (TextView) toolbar.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);

        ImageView back = (ImageView) toolbar.findViewById(R.id.back);
        back.setOnClickListener(this);

        TextView title = (TextView) toolbar.findViewById(R.id.title);

        // Types other than the three named here leave the toolbar views as the layout defines
        // them.
        if (type == AddressCaptureFragment.Type.LOGIN_ADDRESS_CAPTURE) {
            cancel.setVisibility(View.VISIBLE);
            cancel.setText(R.string.close);
            back.setVisibility(View.GONE);
            title.setText(R.string.one_last_step);
        } else if (type == AddressCaptureFragment.Type.SERVICE_HISTORY || type == AddressCaptureFragment.Type.MISSING_DETAILS) {
            cancel.setVisibility(View.VISIBLE);
            cancel.setText(R.string.cancel);
            back.setVisibility(View.GONE);

            if (type == AddressCaptureFragment.Type.SERVICE_HISTORY) {
                title.setText(getString(R.string.service_add_your_service_history));
            } else if (type == AddressCaptureFragment.Type.MISSING_DETAILS) {
                title.setText(getString(R.string.missing_details_label));
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cancel:

                if (type == AddressCaptureFragment.Type.LOGIN_ADDRESS_CAPTURE) {
                    // Closing the login capture logs the user out instead of just leaving the
                    // screen.
                    VWIDAuthentication.getInstance().logout(this, null);
                } else if (type == AddressCaptureFragment.Type.SERVICE_HISTORY || type == AddressCaptureFragment.Type.MISSING_DETAILS) {
                    onBackPressed();
                } else {
                    onCancelProcess();
                }

                break;

            case R.id.back:
                // Back only does something for the service history and missing details types,
                // where it ends the process; for other types it is ignored.
                if (type == AddressCaptureFragment.Type.SERVICE_HISTORY || type == AddressCaptureFragment.Type.MISSING_DETAILS) {
                    onCancelProcess();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard before the screen goes into the background, so it does not stay
        // over the next screen.
        DeviceUtils.hideKeyboard(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();

        // With only the capture fragment on the stack, back closes the activity rather than
        // popping it.
        if (manager.getBackStackEntryCount() <= 1) {
            finish();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void finish() {

        super.finish();
        overridePendingTransition(R.anim.activity_stand_still, R.anim.fragment_slide_out_bottom);
    }

    private void startNavigationActivity() {
        Intent intent = new Intent(this, NavigationActivity.class);
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing NavigationActivity instead
        // of creating a new one, and removes whatever sat above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    public void onSuccessfulResponse() {
        // getCallingActivity is non-null only when this activity was started for a result, as by
        // ActivityLauncher.launchDbgCaptureActivity, so RESULT_OK reaches that caller.
        if (getCallingActivity() != null) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            startNavigationActivity();
        }
    }

    /**
     * Same routing as on success but without setting a result, so a calling activity receives the
     * default cancelled result.
     */
    public void onCancelProcess() {
        if (getCallingActivity() != null) {
            finish();
        } else {
            startNavigationActivity();
        }
    }
}
