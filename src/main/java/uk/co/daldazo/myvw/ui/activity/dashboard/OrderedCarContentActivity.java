/*
 * Hosts one ordered-car page, selected by the "_target" extra: the car's order details, the
 * processing-order step screen, or a web page whose URL is a string resource. getExtras fills the
 * fields first, because initToolBar and initViewControllers both read fragmentType. initToolBar
 * sets up the toolbar and gives it a gradient for the processing step; initViewControllers then
 * sets the title and, on a fresh start only, adds the chosen fragment. An analytics state is
 * recorded for the order-details and processing-order pages.
 */
package uk.co.daldazo.myvw.ui.activity.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.WebViewFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.ProcessingOrderFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.YourOrderFragment;

public class OrderedCarContentActivity extends VWActivity {
    private FragmentType fragmentType;

    /**
     * Intent extra keys that callers use to build the launching intent; getExtras reads each one.
     */
    public static String KEY_CAR_ID = "_carId";
    public static String KEY_CAR_NAME = "car_name";
    public static final String KEY_ORDER_PHASE = "orderPhase";
    public static final String KEY_LEAD_TIME_STATEMENT = "deliveryLeadTimeStatement";
    public static final String KEY_PROCESSING_IMAGE_URL = "processingORderImg";


    /**
     * Key of the FragmentType extra that selects the page.
     */
    public static String TARGET_FRAGMENT = "_target";

    private Toolbar mToolbar;
    private TextView titleTextView;

    private String carId;
    private String carName;
    private String mLeadTimeStatement;
    private String mProcessingOrderHeroImage;
    /**
     * Current order step, 1-based; 0 when the extra is missing, which leaves the processing title
     * empty.
     */
    private int mOrderPhase;

    @Override
    public void initViewControllers(Bundle savedInstanceState) {

        // Looked up on the whole layout rather than through the toolbar.
        titleTextView = (TextView) findViewById(R.id.title);

        // On a restore the fragment manager already holds the fragment, so nothing is added again.
        if (savedInstanceState == null) {
            VWFragment fragment = null;
            String tag = null;

            switch (fragmentType) {
                case YOUR_ORDER:
                    titleTextView.setText(carName);
                    fragment = YourOrderFragment.newInstance(carId);


                    VWAnalyticsTrackers.getInstance().trackState(
                            "ordered-car-dashboard/ordered-car-step-details", // The state-path for this screen
                            "ordered-car-dashboard" // The current state
                    );
                    break;
                case ABOUT_SERVICE_PLANS:
                    titleTextView.setText(getString(R.string.about_service_plans));
                    fragment = WebViewFragment.newInstance(getString(R.string.url_service_plan_learn_more));
                    break;
                case INSURANCE:
                    titleTextView.setText(getString(R.string.insurance));
                    fragment = WebViewFragment.newInstance(getString(R.string.url_insurance));
                    break;
                case FAQ:
                    titleTextView.setText(getString(R.string.faq));
                    fragment = WebViewFragment.newInstance(getString(R.string.url_order_faq));
                    break;
                case NEED_HELP:
                    titleTextView.setText(getString(R.string.need_help_question_mark));
                    fragment = WebViewFragment.newInstance(getString(R.string.url_need_help));
                    break;
                case PROCESSING_ORDER:

                    // title shows the step name of the current order phase
                    String[] TOOLBAR_TITLES = getResources().getStringArray(R.array.ordered_car_process_steps);
                    // The phase is 1-based: phase 3 shows array entry 2, and phase 0 shows an
                    // empty title.
                    titleTextView.setText(mOrderPhase > 0 ? TOOLBAR_TITLES[mOrderPhase - 1] : "");
                    // drop the "below" rule so the content extends under the toolbar
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.content).getLayoutParams();
                    layoutParams.addRule(RelativeLayout.BELOW, 0);
                    fragment = ProcessingOrderFragment.newInstance(mOrderPhase, mLeadTimeStatement, mProcessingOrderHeroImage);
                    // Only this page gets a tag; every other fragment is added with a null tag.
                    tag = ProcessingOrderFragment.class.getSimpleName();

                    VWAnalyticsTrackers.getInstance().trackState(
                            "ordered-car-dashboard/ordered-car-step-details", // The state-path for this screen
                            "ordered-car-dashboard" // The current state
                    );
                    break;

                // VDT_CHECKLIST ends up here, so no title is set and no fragment is added.
                default:
                    break;
            }

            if (fragment != null) {
                addFragment(fragment, R.id.content, tag);
            }
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_dashboard_content;
    }


    @Override
    public void getExtras(Intent intent) {
        fragmentType = (FragmentType) intent.getSerializableExtra(TARGET_FRAGMENT);
        carId = intent.getStringExtra(KEY_CAR_ID);
        carName = intent.getStringExtra(KEY_CAR_NAME);
        // Defaults to 0, which gives an empty processing title.
        mOrderPhase = intent.getIntExtra(KEY_ORDER_PHASE, 0);
        mLeadTimeStatement = intent.getStringExtra(KEY_LEAD_TIME_STATEMENT);
        mProcessingOrderHeroImage = intent.getStringExtra(KEY_PROCESSING_IMAGE_URL);

    }

    /**
     * Initialise the custom toolbar
     */
    @Override
    public void initToolBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Clears the default insets so the custom back image and title sit at the toolbar's edges.
        mToolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        // The layout's own title view is used in place of the action bar title.
        actionBar.setDisplayShowTitleEnabled(false);

        final ImageView back = (ImageView) mToolbar.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The gradient matches the processing page, whose content is drawn under the toolbar.
        if (fragmentType == FragmentType.PROCESSING_ORDER) {
            mToolbar.setBackgroundResource(R.drawable.gradient_top_to_bottom);
        }

    }

    /**
     * Replaces the toolbar background, including the processing gradient; mToolbar is assigned
     * only in initToolBar, so this must be called after it.
     */
    public void setToolbarBackgroundColor(int color) {
        mToolbar.setBackgroundColor(color);
    }

    /**
     * Passed as a Serializable extra under TARGET_FRAGMENT.
     */
    public enum FragmentType {
        PROCESSING_ORDER,
        YOUR_ORDER,
        ABOUT_SERVICE_PLANS,
        VDT_CHECKLIST,
        INSURANCE,
        FAQ,
        NEED_HELP
    }
}
