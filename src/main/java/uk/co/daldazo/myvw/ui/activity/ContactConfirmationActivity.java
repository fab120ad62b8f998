/*
 * Hosts a contact confirmation screen chosen by a request code in the intent; only REQUEST_TEXT
 * maps to a fragment, the phone notifications one. getExtras reads the code and car id, and
 * initViewControllers then either adds that fragment or finishes at once. A back stack listener
 * tells whichever fragment reaches the top that it is now on top. The toolbar offers only a cancel
 * button, which finishes the activity.
 */
package uk.co.daldazo.myvw.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.AbstractNotificationFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.PhoneNotificationsFragment;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

public class ContactConfirmationActivity extends VWActivity implements FragmentManager.OnBackStackChangedListener, View.OnClickListener {

    public static final String KEY_TYPE = "type";
    public static final String KEY_CAR_ID = "carId";

    /**
     * Values for the KEY_TYPE extra; only REQUEST_TEXT leads to a fragment here.
     */
    public static final int REQUEST_TEXT = 501;
    public static final int REQUEST_ADDRESS = 502;
    public static final int REQUEST_TELEPHONE = 503;
    public static final String RESULT_PHONE_NUMBER = "phoneNumberResult";
    public static final String RESULT_EMAIL = "emailResult";

    private int mRequestCode;
    private String mCarId;
    protected TypefaceTextView toolbarTitle;

    @Override
    public void onBackStackChanged() {
        FragmentManager manager = getSupportFragmentManager();

        // Index of the top entry, or -1 when the stack is empty, in which case no fragment is
        // notified.
        int count = manager.getBackStackEntryCount() - 1;

        if (count < 0) {
            return;
        }

        String tag = manager.getBackStackEntryAt(count).getName();
        VWFragment fragment = (VWFragment) manager.findFragmentByTag(tag);

        if (fragment != null) {
            fragment.onBecomeTopBackStackFragment();
        }
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.fragment_slide_out_bottom);

        String fragmentName = AbstractNotificationFragment.class.getSimpleName();
        VWFragment fragment = (VWFragment) getSupportFragmentManager().findFragmentByTag(fragmentName);

        // A missing KEY_TYPE extra reads as 0, which matches no request code. The activity then
        // finishes without adding anything and returns before the tablet layout and listener
        // setup.
        if (fragment == null) {

            if (mRequestCode == REQUEST_TEXT) {
                fragment = PhoneNotificationsFragment.newInstance(mCarId);
            } else {
                finish();
                return;
            }

            // Added under the abstract base class name, so the lookup above finds whichever
            // notification fragment was added.
            addFragment(fragment, R.id.content, fragmentName, true, 0, 0);
        }

        if (DeviceUtils.isTablet()) {
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
        }

        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void getExtras(Intent intent) {
        super.getExtras(intent);
        mRequestCode = intent.getIntExtra(KEY_TYPE, 0);
        mCarId = intent.getStringExtra(KEY_CAR_ID);
    }

    public void addFragment(Fragment fragment, String name) {
        // Steps added through this method slide in from the bottom and slide out to the bottom
        // when popped.
        addFragment(fragment, R.id.content, name, true, R.anim.fragment_slide_in_bottom, R.anim.fragment_slide_out_bottom);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_contact_confirmation;
    }

    @Override
    public void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);

        findViewById(R.id.back).setVisibility(View.GONE);

        View cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        cancel.setVisibility(View.VISIBLE);

        toolbarTitle = toolbar.findViewById(R.id.title);
        toolbarTitle.setText(R.string.car_preferences);
    }

    public void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so these slide animations replace the default exit
        // transition.
        overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.fragment_slide_out_bottom);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                break;
        }
    }
}
