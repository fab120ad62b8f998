/*
 * Shows one piece of car-related content, chosen by a FragmentType intent extra, under a toolbar
 * coloured by another extra. getExtras reads the type, car id, name and colour.
 * initViewControllers then adds either a native fragment (standard features or configuration
 * details) or a web page, and sets the title. initToolBar styles the toolbar and status bar using
 * the views initViewControllers assigned. On tablets the window gets dialog layout parameters, and
 * opening and finishing play mirrored horizontal slides.
 */
package uk.co.daldazo.myvw.ui.activity.dashboard;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.ConfiguredCar;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.WebViewFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.ConfigurationDetailsFragment;
import uk.co.daldazo.myvw.ui.fragment.dashboard.ConfigurationStandardFeaturesFragment;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

public class ConfiguredCarContentActivity extends VWActivity{
    /**
     * FIND_A_RETAILER and EDIT_IN_CONFIGURATOR have no case in initViewControllers, so for them
     * the content area stays empty and the title is not set.
     */
    public enum FragmentType{
        GET_A_BROCHURE,
        FIND_A_RETAILER,
        FINANCE_CALCULATOR,
        CONFIGURATION,
        EDIT_IN_CONFIGURATOR,
        ALL_SPECS
    }

    /**
     * Intent extra keys. The value under TARGET_FRAGMENT must be a FragmentType, because it is
     * read back with getSerializableExtra and cast.
     */
    public static String TARGET_FRAGMENT = "_target";
    public static String KEY_CAR_ID = "car_id";
    public static String KEY_CAR_NAME = "car_name";
    public static String KEY_TOOLBAR_BACKGROUND = "toolbar_background";

    private FragmentType fragmentType;
    private String carId;
    private String carName;
    /**
     * ARGB colour taken from the toolbar background extra, or 0 (fully transparent) when the extra
     * is absent. It colours the toolbar in ALL_SPECS and CONFIGURATION, and the status bar on
     * Lollipop and later.
     */
    private int mToolbarBackgroundColor;

    private Toolbar mToolbar;
    private ImageView toolbarGradient;
    private TextView titleTextView;

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        titleTextView = (TextView) findViewById(R.id.title);
        toolbarGradient = (ImageView) findViewById(R.id.configured_car_toolbar_gradient);

        if(DeviceUtils.isTablet()) {
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
        }
        overridePendingTransition(R.anim.activity_pull_in_right,R.anim.activity_push_out_left);
        // Fragments are added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy into the content
        // area.
        if (savedInstanceState == null) {
            VWFragment subFragment = null;
            String url = null;
            String title = null;
            switch (fragmentType){
                case ALL_SPECS:
                    titleTextView.setText(getString(R.string.standard_features));
                    mToolbar.setBackgroundColor(mToolbarBackgroundColor);
                    subFragment = ConfigurationStandardFeaturesFragment.newInstance(carId);
                    break;
                case CONFIGURATION:
                    titleTextView.setText(getResources().getString(R.string.my_configuration));
                    toolbarGradient.setVisibility(View.VISIBLE);
                    mToolbar.setBackgroundColor(mToolbarBackgroundColor);
                    subFragment = ConfigurationDetailsFragment.newInstance(carId);
                    break;
                // Web targets only set url and title; the shared code after the switch wraps the
                // url in a WebViewFragment.
                case GET_A_BROCHURE:
                    url = getString(R.string.url_get_a_brochure);
                    title = getString(R.string.get_a_brochure);
                    break;
                case FINANCE_CALCULATOR:
                    CarDaoImpl carDaoImpl = CarDaoImpl.getInstance();
                    // Reads the car synchronously by id and fills the finance calculator url
                    // template with its derivative id and then its price.
                    ConfiguredCar car = carDaoImpl.getCarById(ConfiguredCar.class, carId).proceed();
                    url = String.format(getString(R.string.url_configured_finance_calculator), car.getDerivativeId(), car.getPrice());
                    title = getString(R.string.finance_calculator);
                    break;
            }
            // For every case at most one of url and subFragment is non-null, so at most one
            // fragment goes into R.id.content. The title is applied after the fragment is added.
            if (url != null)  addFragment(WebViewFragment.newInstance(url), R.id.content, null);
            if (subFragment != null) addFragment(subFragment, R.id.content, null);
            if (title != null) titleTextView.setText(title);
        }
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    @Override
    public void getExtras(Intent intent) {
        fragmentType =(FragmentType) intent.getSerializableExtra(TARGET_FRAGMENT);
        carId = intent.getStringExtra(KEY_CAR_ID);
        mToolbarBackgroundColor = intent.getIntExtra(KEY_TOOLBAR_BACKGROUND, 0);
        carName = intent.getStringExtra(KEY_CAR_NAME);
    }

    @Override
    public void initToolBar() {
        // Relies on initViewControllers having already assigned mToolbar.
        mToolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // setStatusBarColor is only available from Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(mToolbarBackgroundColor);
        }

        Resources resources = getResources();
        // The back arrow is tinted white with SRC_ATOP so it stands out on the coloured toolbar.
        // If the drawable is null, the button gets no image but its click handler still closes the
        // screen.
        Drawable backArrow = resources.getDrawable(R.drawable.abc_ic_ab_back_material);
        if (backArrow != null) {
            backArrow.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
        ImageView backButton = (ImageView) mToolbar.findViewById(R.id.back);
        backButton.setImageDrawable(backArrow);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_pull_in_left,R.anim.activity_push_out_right);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_dashboard_content;
    }
}
