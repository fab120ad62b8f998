/*
 * Shows one car-dashboard page, chosen by a FragmentType extra, and sets the toolbar title to
 * match it. getExtras copies the intent into fields, initToolBar finds the title view, and
 * initViewControllers builds the fragment for fragmentType, so the extras must be read before it
 * runs. The fragment is created and added only on a fresh start, and the title is set again on
 * each resume. When the intent flags id errors, the car details are also written into the
 * fragment's arguments before it is added.
 */
package uk.co.daldazo.myvw.ui.activity.dashboard;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.WebViewFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.CarHealthFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.FinancePlanFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.HelpAndGuidesFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.MyLatestEVCFullReportFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.OwnedCarDashboardFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.ServiceHistoryFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.ServicePlanFragment;
import uk.co.daldazo.myvw.util.DeviceUtils;

/**
 * Hosts a single dashboard content page for a car.
 */
public class DashboardContentActivity extends VWActivity {
    /**
     * Null until initToolBar runs; updateToolbarTitle does nothing while it is null.
     */
    private TextView titleTextView;
    /**
     * Read from "_target_fragment". YOUR_SERVICE has no case in initViewControllers, so no
     * fragment is added for it.
     */
    private FragmentType fragmentType;
    private String carId;
    private String carDisplayName;
    private String carStatus;
    private String heroImageUrl;
    /**
     * Falls back to 0 when the extra is absent.
     */
    private int heroImageBgColor;
    /**
     * When true, setArguments copies the car fields into the new fragment's arguments.
     */
    private boolean hasDbgIdError;
    private String webUrl;
    private String webTitle;
    /**
     * Only the SERVICE_HISTORY page receives this flag.
     */
    private boolean dbgVinMatch;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_dashboard_content;
    }


    @Override
    public void initViewControllers(Bundle savedInstanceState) {

        // Slide-in pair for opening; finish plays the reverse pair.
        overridePendingTransition(R.anim.activity_pull_in_right, R.anim.activity_push_out_left);

        // After recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a duplicate.
        if (savedInstanceState == null) {

            VWFragment fragment = null;
            String tag = null;
            switch (fragmentType) {
                case SERVICE_HISTORY:
                    fragment = ServiceHistoryFragment.newInstance(carId, dbgVinMatch);
                    tag = ServiceHistoryFragment.class.getSimpleName();
                    break;

                case SERVICE_PLAN:
                    fragment = ServicePlanFragment.newInstance(carId);
                    tag = ServicePlanFragment.class.getSimpleName();
                    break;

                case MY_LATEST_EVC:
                    fragment = MyLatestEVCFullReportFragment.newInstance(carId);
                    tag = MyLatestEVCFullReportFragment.class.getSimpleName();
                    break;

                case FINANCE_PLAN:
                    fragment = FinancePlanFragment.newInstance(carId);
                    tag = FinancePlanFragment.class.getSimpleName();
                    break;
                case CAR_HEALTH:
                    fragment = CarHealthFragment.newInstance(carId);
                    tag = CarHealthFragment.class.getSimpleName();
                    break;
                case HELP_AND_GUIDES:
                    fragment = HelpAndGuidesFragment.newInstance(carId);
                    tag = HelpAndGuidesFragment.class.getSimpleName();
                    break;
                case WEB_VIEW:
                    fragment = WebViewFragment.newInstance(webUrl);
                    tag = WebViewFragment.class.getSimpleName();
                    break;
            }

            // Runs before addFragment so the fragment has its arguments when it is attached.
            if (hasDbgIdError) {
                setArguments(fragment);
            }

            if (fragment != null) {
                addFragment(fragment, R.id.content, tag, false);
            }

            // Sets the title straight after setup, without waiting for onResume.
            updateToolbarTitle();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the title on every return to the screen, not only at creation.
        updateToolbarTitle();
    }

    public void updateToolbarTitle() {

        // Guards calls made before initToolBar has found the title view, or when no type was
        // passed.
        if (titleTextView == null || fragmentType == null) {
            return;
        }

        String title = null;
        switch (fragmentType) {
            case SERVICE_HISTORY:
                title = getString(R.string.service_history);
                break;

            case SERVICE_PLAN:
                title = getString(R.string.service_plan);
                break;

            case MY_LATEST_EVC:
                title = getString(R.string.my_latest_evc);
                break;

            case FINANCE_PLAN:
                title = getString(R.string.finance_agreement);
                break;

            case CAR_HEALTH:
                title = getString(R.string.car_health);
                break;
            case HELP_AND_GUIDES:
                title = getString(R.string.help_guides);
                break;
            case WEB_VIEW:
                // The WEB_VIEW title comes only from the "_web_title" extra and may be null.
                title = webTitle;
        }

        // A null or empty title leaves the current text unchanged, for example for YOUR_SERVICE or
        // for a WEB_VIEW without "_web_title".
        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        }
    }

    @Override
    public void getExtras(Intent intent) {
        fragmentType = (FragmentType) intent.getSerializableExtra("_target_fragment");
        carId = intent.getStringExtra("_carId");
        carDisplayName = intent.getStringExtra("_carDisplayName");
        carStatus = intent.getStringExtra("_carStatus");
        heroImageUrl = intent.getStringExtra("hero_image_url");
        heroImageBgColor = intent.getIntExtra("hero_image_background", 0);
        hasDbgIdError = intent.getBooleanExtra("has_dbg_id_errors", false);
        webUrl = intent.getStringExtra("_web_url");
        webTitle = intent.getStringExtra("_web_title");
        dbgVinMatch = intent.getBooleanExtra("_dbgVinMatch", false);
    }

    /**
     * Initialise the custom toolbar
     */
    @Override
    public void initToolBar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Removes the toolbar's default side insets so the custom back image and title can span
        // its full width.
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The default up arrow and title are hidden; the layout's own back image and title
            // view take their place.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // The stock back arrow is tinted white; SRC_ATOP keeps the arrow's shape and replaces only
        // its colour.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        if (upArrow != null) {
            upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }

        final ImageView back = (ImageView) toolbar.findViewById(R.id.back);
        back.setImageDrawable(upArrow);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides any open keyboard before the screen is left.
                DeviceUtils.hideKeyboard(DashboardContentActivity.this);
                onBackPressed();
            }
        });

        titleTextView = (TextView) toolbar.findViewById(R.id.title);
    }

    @Override
    public void onBackPressed() {
        // With two entries, one is popped and the first page remains; with one or none, the
        // activity finishes instead of emptying its content container.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the closing slide runs in the direction opposite to the
        // opening one.
        overridePendingTransition(R.anim.activity_pull_in_left, R.anim.activity_push_out_right);
    }

    private void setArguments(Fragment fragment) {

        // Keeps any arguments already set by newInstance and adds the car fields to them.
        Bundle args = fragment.getArguments();

        if (args == null) {
            args = new Bundle();
        }

        // add car specific info
        args.putString("_carDisplayName", carDisplayName);
        args.putString("_carId", carId);
        args.putString("_carStatus", carStatus);
        args.putString("hero_image_url", heroImageUrl);
        args.putInt("hero_image_background", heroImageBgColor);
        args.putBoolean("has_dbg_id_errors", hasDbgIdError);

        // Only SERVICE_HISTORY, SERVICE_PLAN and FINANCE_PLAN also get a "fragment_type" value
        // from OwnedCarDashboardFragment; every case stores the same bundle on the fragment.
        switch (fragmentType) {
            case SERVICE_HISTORY:
                args.putInt("fragment_type", OwnedCarDashboardFragment.TYPE_SERVICE_HISTORY);
                fragment.setArguments(args);
                break;

            case SERVICE_PLAN:
                args.putInt("fragment_type", OwnedCarDashboardFragment.TYPE_SERVICE_PLAN);
                fragment.setArguments(args);
                break;

            case MY_LATEST_EVC:
                fragment.setArguments(args);
                break;

            case FINANCE_PLAN:
                args.putInt("fragment_type", OwnedCarDashboardFragment.TYPE_FINANCE_PLAN);
                fragment.setArguments(args);
                break;

            default:
                fragment.setArguments(args);
                break;
        }
    }

    /**
     * Passed as a Serializable intent extra under "_target_fragment".
     */
    public enum FragmentType {
        YOUR_SERVICE,
        SERVICE_HISTORY,
        SERVICE_PLAN,
        MY_LATEST_EVC,
        FINANCE_PLAN,
        CAR_HEALTH,
        WEB_VIEW,
        HELP_AND_GUIDES
    }
}
