/*
 * Shows one saved car configuration as a list with two tabs, the buyer's choices and the technical
 * specification, under a shared footer with prices, key standard features, a collapsible
 * fuel-economy footnote and links. initViewControllers builds the footer and tab buttons, then
 * starts an asynchronous load by car id. onQueryDone stores the car, binds the footer, builds both
 * adapters from it and shows the choices rows. The tab buttons swap adapters and toggle footer
 * sections, while the footer arrow animates the footnote open or shut. If the loaded car has no
 * derivative, a database observer refills the specification adapter once an update for that car
 * arrives with one.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.SQLiteObserver;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.CarConfiguration;
import uk.co.daldazo.myvw.model.cars.ConfigurationDerivative;
import uk.co.daldazo.myvw.model.cars.ConfigurationOption;
import uk.co.daldazo.myvw.model.cars.ConfiguredCar;
import uk.co.daldazo.myvw.model.cars.ConfiguredOption;
import uk.co.daldazo.myvw.ui.activity.dashboard.ConfiguredCarContentActivity;
import uk.co.daldazo.myvw.ui.adapter.MyNextChoicesAdapter;
import uk.co.daldazo.myvw.ui.adapter.MyNextSpecificationAdapter;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.utils.TypeFaceStore;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Log;
import uk.co.daldazo.myvw.util.TransitionStyle;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Acts as its own click listener for the tab buttons and footer controls and as the callback for
 * the car query, so mCar stays null until onQueryDone has stored a car.
 */
public class ConfigurationDetailsFragment extends VWFragment implements View.OnClickListener, QueryResultCallback<ConfiguredCar> {
    private static final String KEY_CAR_ID = "carId";

    /**
     * Activity captured in initViewControllers and used by click handlers that open web pages or
     * read strings.
     */
    private android.app.Activity mActivity;

    private ListView mList;
    private View mStandardFeaturesTitle;

    /**
     * Car being shown; the observer registered in onQueryDone replaces it when a copy carrying a
     * derivative arrives.
     */
    private ConfiguredCar mCar;

    /**
     * expandable and expandableText are looked up by the same id, so both refer to the footnote
     * container: the LinearLayout is measured and the View is resized.
     */
    private LinearLayout expandableText;
    private View expandable;
    private View mFooterFootnotes;
    private TypefaceTextView mFooterFootNoteText1;
    private ImageView arrow;
    private TextView mKeyFeatures;
    private TextView mTotalPrice;
    private TextView mBaseChoicesPrice;
    private ConfiguredOption fuelEconomyOption;
    /**
     * Disclaimer row of the specification list, reassigned each time getSpecificationData runs.
     */
    private ConfiguredOption wltpConfiguratorOption;

    private CheckedTextView mYourChoicesButton;
    private CheckedTextView mSpecificationButton;
    private MyNextChoicesAdapter mMyNextChoicesAdapter;
    private MyNextSpecificationAdapter mMyNextSpecificationAdapter;


    private String mCarId;
    private View mFooterFeaturesSection;
    /**
     * Icon width in pixels for choice images, 60dp converted for the device, e.g. 120 on a
     * density-2 screen.
     */
    private int imageWidth;
    /**
     * Whether the footnote is open; it starts false so initFootNoteVisibility collapses it, and
     * toggleItem flips it before animating.
     */
    boolean isFooterExpanded = false;

    /**
     * Orders options by descending price: for prices 500 and 1200, compare(500-option,
     * 1200-option) returns 700, so the 1200 option sorts first.
     */
    private final Comparator<ConfigurationOption> optionPriceComparator = new Comparator<ConfigurationOption>() {
        @Override
        public int compare(ConfigurationOption lhs, ConfigurationOption rhs) {
            return (rhs.getPrice() - lhs.getPrice());
        }
    };

    /**
     * Stores the car id in the fragment arguments so getExtras reads it back, including when the
     * system recreates the fragment.
     */
    public static ConfigurationDetailsFragment newInstance(String carId) {
        ConfigurationDetailsFragment fragment = new ConfigurationDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_CAR_ID, carId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_my_next_configuration;
    }

    @Override
    public void getExtras() {
        // With no arguments mCarId stays null and the later query is made with a null id.
        if (getArguments() == null) {
            return;
        }

        mCarId = getArguments().getString(KEY_CAR_ID);
    }

    @Override
    public void initViewControllers(View v, final Bundle savedInstanceState) {
        VWAnalyticsTrackers.getInstance().trackState("configured-car-dashboard/specification-and-choice", "configured-car-dashboard");
        mActivity = getActivity();
        imageWidth = DeviceUtils.dpToPx(getActivity(), 60);

        mList = (ListView) v.findViewById(R.id.my_next_config_listview);
        mList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Inflated against the list to get layout params but not attached; addFooterView attaches
        // it, and it is added before any adapter is set, which older ListView versions require.
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.configured_car_config_list_footer, mList, false);
        mFooterFootnotes = footerView.findViewById(R.id.configured_car_footnotes);
        mFooterFootNoteText1 = (TypefaceTextView) footerView.findViewById(R.id.configured_car_config_foot_note_text_1);

        expandable = footerView.findViewById(R.id.configured_car_config_foot_note_expandable);
        expandableText = (LinearLayout) footerView.findViewById(R.id.configured_car_config_foot_note_expandable);

        mKeyFeatures = (TextView) footerView.findViewById(R.id.configured_car_config_footer_key_features);
        mTotalPrice = (TextView) footerView.findViewById(R.id.configured_car_config_footer_total_price);
        mBaseChoicesPrice = (TextView) footerView.findViewById(R.id.configured_car_config_footer_price_including);

        arrow = (ImageView) footerView.findViewById(R.id.configured_car_config_foot_note_image);
        arrow.setOnClickListener(this);
        // Tints the arrow white on tablets only.
        if (DeviceUtils.isTablet()) {
            arrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        footerView.findViewById(R.id.configured_car_config_footer_view_all_features).setOnClickListener(this);
        footerView.findViewById(R.id.configured_car_config_footer_edit_on_web).setOnClickListener(this);
        footerView.findViewById(R.id.bookTestDriveBtn).setOnClickListener(this);

        mStandardFeaturesTitle = footerView.findViewById(R.id.configured_car_standard_features_title);
        mFooterFeaturesSection = footerView.findViewById(R.id.configured_car_features_section);

        mList.addFooterView(footerView);

        mYourChoicesButton = (CheckedTextView) v.findViewById(R.id.my_next_config_header_your_choices_button);
        mSpecificationButton = (CheckedTextView) v.findViewById(R.id.my_next_config_header_your_specification_button);

        Typeface font = TypeFaceStore.getInstance().getCustomTypeFace(getActivity(), "fonts/VWHead-Bold.otf");
        mYourChoicesButton.setTypeface(font);
        mSpecificationButton.setTypeface(font);
        mYourChoicesButton.setOnClickListener(this);
        mSpecificationButton.setOnClickListener(this);
        // Collapses the footnote before any data arrives.
        initFootNoteVisibility();

        // Load runs asynchronously and reports through onQueryDone, which creates the adapters, so
        // the list has no rows until then.
        CarDaoImpl.getInstance().getCarById(ConfiguredCar.class, mCarId).enqueue(this);
    }

    @Override
    public void onClick(View v) {
        // Tab cases break to reach the scroll-to-top at the end; every other case returns so the
        // list keeps its position.
        switch (v.getId()) {
            case R.id.my_next_config_header_your_choices_button:
                // The choices tab shows the standard features part of the footer and hides the
                // footnotes; the specification tab does the reverse.
                setupListFooter(true);
                mFooterFootnotes.setVisibility(View.GONE);
                mYourChoicesButton.setChecked(true);
                mSpecificationButton.setChecked(false);
                mList.setAdapter(mMyNextChoicesAdapter);
                break;
            case R.id.my_next_config_header_your_specification_button:
                setupListFooter(false);
                mFooterFootnotes.setVisibility(View.VISIBLE);
                mYourChoicesButton.setChecked(false);
                mSpecificationButton.setChecked(true);
                mList.setAdapter(mMyNextSpecificationAdapter);
                break;
            case R.id.configured_car_config_footer_view_all_features:
                // On tablets the full feature list opens in a separate activity with the toolbar
                // tinted from the configuration color; Color.parseColor throws
                // IllegalArgumentException if that string is not a color.
                if (DeviceUtils.isTablet()) {
                    Intent intent = new Intent(getActivity(), ConfiguredCarContentActivity.class);
                    intent.putExtra(ConfiguredCarContentActivity.TARGET_FRAGMENT, ConfiguredCarContentActivity.FragmentType.ALL_SPECS);
                    intent.putExtra(ConfiguredCarContentActivity.KEY_CAR_ID, mCarId);
                    intent.putExtra(ConfiguredCarContentActivity.KEY_CAR_NAME, mCar.getName());
                    if (mCar.getConfiguration() != null) {
                        intent.putExtra(ConfiguredCarContentActivity.KEY_TOOLBAR_BACKGROUND, Color.parseColor(mCar.getConfiguration().getColor()));
                    }
                    startActivity(intent);
                } else {
                    // On phones the standard features fragment is added only when the host is
                    // ConfiguredCarContentActivity; any other host does nothing.
                    if (getActivity() instanceof ConfiguredCarContentActivity) {
                        ConfigurationStandardFeaturesFragment fragment = ConfigurationStandardFeaturesFragment.newInstance(mCarId);
                        ConfiguredCarContentActivity activity = (ConfiguredCarContentActivity) getActivity();
                        activity.addFragment(fragment, R.id.content, fragment.getClass().getSimpleName(), true, R.anim.activity_pull_in_right, R.anim.activity_push_out_right);
                        activity.setTitle(getString(R.string.standard_features));
                    }
                }
                return;
            case R.id.configured_car_config_foot_note_image:
                toggleItem();
                return;
            case R.id.bookTestDriveBtn:
                // Does nothing until the car has a derivative, since the test drive URL is
                // formatted with its model id.
                if (mCar.getDerivative() != null) {
                    String bookTestDriveUrl = String.format(mActivity.getString(R.string.url_book_a_testdrive), mCar.getDerivative().getModelId());
                    Utils.openWebPage(getActivity(), bookTestDriveUrl, TransitionStyle.BOTTOM_SLIDE_IN);
                    VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsExternalLinkBrowserRedirected", "configured-car-dashboard", bookTestDriveUrl, "1");
                }
                return;
            case R.id.configured_car_config_footer_edit_on_web:
                // Opens the car's short link and logs both the edit tap and the redirect.
                Utils.openWebPage(mActivity, mCar.getShortLink(), TransitionStyle.BOTTOM_SLIDE_IN);
                VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsEditConfigurationButtonTapped", "configured-car-dashboard/specification-and-choice", "1");
                VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsExternalLinkBrowserRedirected", "configured-car-dashboard/specification-and-choice", mCar.getShortLink(), "1");
                return;
            default:
                break;
        }

        // Resets the list to its first row after a tab switch.
        mList.setSelectionFromTop(0, 0);
    }

    @Override
    public void onQueryDone(ConfiguredCar car) {
        // A detached fragment or a missing car leaves the screen without rows; nothing is retried.
        if (getActivity() == null || car == null) {
            return;
        }

        mCar = car;
        // No derivative means no specification rows yet, so an observer waits for an update to
        // this same car that carries one.
        if (mCar.getDerivative() == null) {
            CarDaoImpl.getInstance().registerObserver(ConfiguredCar.class, new SQLiteObserver<ConfiguredCar>() {
                @Override
                public void onChange(ConfiguredCar car) {
                    // Ignores changes to other cars, and to this car while its derivative is still
                    // null.
                    if (getActivity() != null && mCar.getId().equals(car.getId()) && car.getDerivative() != null) {
                        mCar = car;

                        // Unregisters after the first useful update so the specification rows are
                        // added once.
                        CarDaoImpl.getInstance().unregisterObserver(this);

                        // Adds rows to the existing adapter rather than building a new one, so the
                        // list keeps whichever adapter is showing.
                        mMyNextSpecificationAdapter.addAll(getSpecificationData());
                    }
                }
            });
        }

        // The footer is bound from mCar before the adapters are built.
        bindFooter();

        mMyNextChoicesAdapter = new MyNextChoicesAdapter(getActivity(), getYourChoicesData());
        mMyNextSpecificationAdapter = new MyNextSpecificationAdapter(getActivity(), getSpecificationData());

        mList.setAdapter(mMyNextChoicesAdapter);

    }

    private void setupListFooter(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        mStandardFeaturesTitle.setVisibility(visibility);
        mFooterFeaturesSection.setVisibility(visibility);
    }

    private void bindFooter() {
        CarConfiguration configuration = mCar.getConfiguration();
        bindStandardFeatures();

        // Both texts stay null unless a positive price backs them, and a null text hides its view.
        String billOfMaterialsPriceText = null;
        String priceText = null;

        if (mCar.getPrice() > 0) {
            priceText = String.format(getString(R.string.total_price_pounds), Utils.getFormattedDecimalPrice(mCar.getPrice()));
        }

        if (configuration != null) {
            int basePrice = configuration.getBasePrice();
            int extrasPrice = configuration.getExtrasPrice();

            if (basePrice > 0) {
                billOfMaterialsPriceText = getString(R.string.base_price) + " " + Utils.getFormattedDecimalPrice(configuration.getBasePrice());
            }

            if (extrasPrice > 0) {
                String extrasPriceText = getString(R.string.your_choices) + " " + Utils.getFormattedDecimalPrice(configuration.getExtrasPrice());
                // Joins base and extras with a plus sign when both are positive, e.g. base 20000
                // and extras 1500 give the base-price label with 20000, then " + ", then the
                // choices label with 1500; with only extras the choices part stands alone.
                billOfMaterialsPriceText = billOfMaterialsPriceText != null ? billOfMaterialsPriceText + " + " + extrasPriceText : extrasPriceText;
            }

        }


        if (priceText != null) {
            mTotalPrice.setText(priceText);
        } else {
            mTotalPrice.setVisibility(View.GONE);
        }

        if (billOfMaterialsPriceText != null) {
            mBaseChoicesPrice.setText(billOfMaterialsPriceText);
        } else {
            mBaseChoicesPrice.setVisibility(View.GONE);
        }

        // Petrol cars get the first footnote, passed to AppUtils.prepareClickableLink with the
        // phrase "please tap here" and a span that opens the WLTP owners page; other fuel types
        // and cars with no derivative get the second, plain footnote.
        if (mCar.getDerivative() != null && "Petrol".equalsIgnoreCase(mCar.getDerivative().getFuelType())) {
            String footerNote = getString(R.string.foot_note_wltp_1);
            String hyperlinkText = "please tap here";
            AppUtils.prepareClickableLink(mFooterFootNoteText1, footerNote, hyperlinkText, new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Utils.openWebPage(mActivity, getString(R.string.url_wltp_owners), TransitionStyle.BOTTOM_SLIDE_IN);
                }
            });
        } else {
            mFooterFootNoteText1.setText(getString(R.string.foot_note_wltp_2));
        }
    }


    private void bindStandardFeatures() {
        CarConfiguration configuration = mCar.getConfiguration();

        // No configuration or no option list hides the features title and section.
        if (configuration == null || configuration.getConfigurationOptionsList() == null) {
            setupListFooter(false);
            return;
        }

        Utils.IPredicate<ConfigurationOption> standardFeaturesPredicate = new Utils.IPredicate<ConfigurationOption>() {
            @Override
            public boolean apply(ConfigurationOption input) {
                // Keeps options flagged as key features whose availability is standard-spec in any
                // letter case.
                return input.isKeyFeature() && "standard-spec".equalsIgnoreCase(input.getAvailability());
            }
        };

        List<ConfigurationOption> options = (List<ConfigurationOption>) Utils.filter(configuration.getConfigurationOptionsList(), standardFeaturesPredicate);
        // If none match, the section is hidden rather than left empty.
        if (Utils.isNullOrEmpty(options)) {
            setupListFooter(false);
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Titles are written one per line, each followed by a newline.
        for (int i = 0; i < options.size(); i++) {
            sb.append(options.get(i).getTitle());
            if (i < options.size()) {
                sb.append("\n");
            }
        }
        mKeyFeatures.setText(sb);
    }

    /**
     * Builds rows for the choices tab in this order: a model-and-engine row, the paint, wheels and
     * upholstery options, then an optional extras header with its options.
     */
    private List<ConfiguredOption> getYourChoicesData() {
        List<ConfiguredOption> data = new LinkedList<>();

        // With no option list the tab has no rows, even when a derivative exists.
        if (mCar.getConfiguration() == null || mCar.getConfiguration().getConfigurationOptionsList() == null) {
            return data;
        }

        List<ConfigurationOption> mainOptions = getMainOptions();
        List<ConfigurationOption> otherOptions = getOptionalExtras();
        // Drops from the extras any option also in the main list, judged by ConfigurationOption
        // equality, so an option in both lists appears once, among the main rows.
        otherOptions.removeAll(mainOptions);

        ConfigurationDerivative derivative = mCar.getDerivative();

        // The engine row carries the configuration's base price, and its icon is chosen by the
        // isBlueMotion flag first, then by fuel type.
        if (derivative != null) {
            String engineOptionDescription = AppUtils.concatenateStrings(Collections.singletonList(0), derivative.getTrimTitle(), derivative.getEngineName(), derivative.getTransmissions());


            ConfiguredOption option = new ConfiguredOption(getString(R.string.model_and_engine), engineOptionDescription, null, mCar.getConfiguration().getBasePrice(), false);
            // Stays 0 when the derivative matches none of the three checks, and setImageResource
            // is then given 0.
            int imageRes = 0;
            if (derivative.isBlueMotion()) {
                imageRes = R.drawable.ic_engine_bluenotion;
            } else if ("Petrol".equalsIgnoreCase(derivative.getFuelType())) {
                imageRes = R.drawable.ic_engine_petrol;
            } else if ("Diesel".equalsIgnoreCase(derivative.getFuelType())) {
                imageRes = R.drawable.ic_engine_diesel;
            }
            option.setImageResource(imageRes);
            data.add(option);

        }

        for (ConfigurationOption option : mainOptions) {
            // Group is never null here because the filter passes only the three named groups; the
            // switch matches exact lowercase strings, so a group that passed the case-insensitive
            // filter in another case keeps its own title.
            switch (option.getGroup()) {
                case "wheels":
                case "paint":
                    // Moves the option title into the description and uses the capitalised group
                    // as the title, e.g. group wheels gives the title Wheels.
                    option.setDescription(option.getTitle());
                    option.setTitle(StringUtils.capitalize(option.getGroup()));
                    break;
                case "upholstery":
                    option.setDescription(option.getTitle());
                    option.setTitle(getString(R.string.interior));
                    break;
            }
            addChoiceToList(data, option);
        }

        // The header row is added only if at least one extra remains after the main options are
        // removed.
        if (otherOptions.size() > 0) {
            data.add(new ConfiguredOption(getString(R.string.optional_extra)));
            for (ConfigurationOption option : otherOptions) {
                addChoiceToList(data, option);
            }
        }

        return data;
    }

    /**
     * Options in the paint, wheels or upholstery groups, most expensive first.
     */
    private List<ConfigurationOption> getMainOptions() {
        return getFilteredOptions(new Utils.IPredicate<ConfigurationOption>() {
            @Override
            public boolean apply(ConfigurationOption input) {
                return "paint".equalsIgnoreCase(input.getGroup()) || "wheels".equalsIgnoreCase(input.getGroup()) || "upholstery".equalsIgnoreCase(input.getGroup());
            }
        });
    }

    /**
     * Options whose availability is optional-extra, most expensive first.
     */
    private List<ConfigurationOption> getOptionalExtras() {
        return getFilteredOptions(new Utils.IPredicate<ConfigurationOption>() {
            @Override
            public boolean apply(ConfigurationOption input) {
                return "optional-extra".equalsIgnoreCase(input.getAvailability());
            }
        });
    }

    /**
     * Called only after getYourChoicesData has checked that the configuration and its option list
     * are non-null; the filtered result is cast to a List and sorted in place by
     * optionPriceComparator.
     */
    private List<ConfigurationOption> getFilteredOptions(Utils.IPredicate<ConfigurationOption> predicate) {
        List<ConfigurationOption> otherOptions = (List<ConfigurationOption>) Utils.filter(mCar.getConfiguration().getConfigurationOptionsList(), predicate);
        Collections.sort(otherOptions, optionPriceComparator);
        return otherOptions;
    }

    private void addChoiceToList(List<ConfiguredOption> data, ConfigurationOption option) {
        // Icon URL built from model, trim, derivative id, option code and imageWidth as a pixel
        // count, so the requested size matches the on-screen icon width.
        String imageUrl = String.format("http://images.carmaker.example/api/image/v2/car/vw/%s/%s/%s/%s/icon/%s.jpg?context=publish",
                mCar.getModel(), mCar.getTrim(), mCar.getDerivativeId(), option.getCode(), imageWidth + "");
        // Unlike the engine row, choice rows keep the option's own price and carry an image URL
        // instead of a drawable.
        ConfiguredOption item = new ConfiguredOption(option.getTitle(), option.getDescription(), imageUrl, option.getPrice(), false);
        data.add(item);
    }

    /**
     * Specification rows are built only when a derivative is known; otherwise the list is empty
     * until the observer in onQueryDone supplies one.
     */
    private List<ConfiguredOption> getSpecificationData() {
        List<ConfiguredOption> data = new ArrayList<>();
        ConfigurationDerivative derivative = mCar.getDerivative();

        if (derivative != null) {
            // Each section drops rows whose value is null or empty, and gets a header only if a
            // row remains.
            data.addAll(getSpecificationSectionItems(R.string.engine_and_transmission, new String[][]{
                    {getString(R.string.fuel_type), derivative.getFuelType()},
                    {getString(R.string.engine_capacity), derivative.getEngineCapacity()},
                    {getString(R.string.wheel_drive), derivative.getWheelDrive()},
                    {getString(R.string.bluemotion), getString(derivative.isBlueMotion() ? R.string.yes : R.string.no).toUpperCase()},
                    {getString(R.string.transmission), derivative.getTransmissions()},
            }));

            // Values are formatted into string resources; acceleration keeps at most one decimal,
            // e.g. 9.25 becomes 9.2 under DecimalFormat's half-even rounding and 10.0 becomes 10.
            String maxPower = String.format(getString(R.string.max_power_at_rpm), derivative.getMaxPower(), derivative.getMaxPowerInRpm());
            String maxTorque = String.format(getString(R.string.max_torque_at_rpm), derivative.getMaxTorque(), derivative.getMaxTorqueInRpm());
            String acceleration = String.format(getString(R.string.acceleration_0_62_value), new DecimalFormat("#.#").format(derivative.getAcceleration()));

            data.addAll(getSpecificationSectionItems(R.string.performance, new String[][]{
                    {getString(R.string.acceleration_0_62), acceleration},
                    {getString(R.string.maximum_speed), String.format(getString(R.string.maximum_speed_value), derivative.getMaxSpeed())},
                    {getString(R.string.maximum_power), maxPower},
                    {getString(R.string.maximum_torque), maxTorque},
            }));
            // The fuel economy header and the rows after it are added directly, so they appear
            // even when other sections are empty.
            data.add(new ConfiguredOption(getString(R.string.fuel_economy), true, false));
            wltpConfiguratorOption = new ConfiguredOption(getString(R.string.wltp_disclaimer), false, true);
            data.add(wltpConfiguratorOption);
            // Opens this model's WLTP price list as a PDF; if no app can show it,
            // ActivityNotFoundException is caught and logged.
            data.add(new ConfiguredOption(getString(R.string.wltp_price_list), false, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        String url = String.format(getString(R.string.url_wltp_pricelist), mCar.getModel());
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), "application/pdf");
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("Something went wrong!", e);
                    }
                }
            }));

            // Opens the saved configuration on the FeedConfig authority host using the car's short
            // link.
            data.add(new ConfiguredOption(getString(R.string.wltp_car_conigurator), false, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        String shortlink = mCar.getShortLink();
                        String url = String.format("%s/agent/2.0/configuration/load/%s?section=overview", FeedConfig.authority, shortlink);
                        Utils.openWebPage(mActivity, url, TransitionStyle.BOTTOM_SLIDE_IN);
                    }
                    catch (ActivityNotFoundException e) {
                        Log.e("Something went wrong!", e);
                    }
                }
            }));

            // Zero or negative dimensions become null, so getSpecificationSectionItems drops those
            // rows.
            data.addAll(getSpecificationSectionItems(R.string.dimensions, new String[][]{
                    {getString(R.string.number_of_doors), derivative.getNumberOfDoors() > 0 ? derivative.getNumberOfDoors() + "" : null},
                    {getString(R.string.length), derivative.getLength() > 0 ? derivative.getLength() + "" : null},
                    {getString(R.string.width), derivative.getWidth() > 0 ? derivative.getWidth() + "" : null},
                    {getString(R.string.height), derivative.getHeight() > 0 ? derivative.getHeight() + "" : null}
            }));
            // The dimensions PDF URL uses the model name for both placeholders.
            data.add(new ConfiguredOption(getString(R.string.download_pdf), true, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        String url = String.format(getString(R.string.download_dimensions), mCar.getModel(), mCar.getModel());
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), "application/pdf");
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("Something went wrong!", e);
                    }
                }
            }));
            CarConfiguration carConfiguration = mCar.getConfiguration();
            // First-year fee comes from the configuration when it is positive, else from the
            // derivative, e.g. configuration 0 and derivative 140 shows 140.
            String taxBand = Utils.getFormattedDecimalPrice(carConfiguration != null && carConfiguration.getFirstYearFee() > 0 ? carConfiguration.getFirstYearFee() : derivative.getFirstYearFee());
            data.addAll(getSpecificationSectionItems(R.string.tax_and_insurance, new String[][]{
                    {getString(R.string.ved_band), taxBand},
                    {getString(R.string.insurance_group), derivative.getInsurance()},
            }));
        }

        return data;
    }

    /**
     * Each item is a label and value pair; rows keep input order and the title row is inserted at
     * index 0. With all values empty it returns an empty list with no header.
     */
    private List<ConfiguredOption> getSpecificationSectionItems(int titleRes, String[][] items) {
        List<ConfiguredOption> sectionItems = new ArrayList<>();
        for (String[] item : items) {
            if (!Utils.isNullOrEmpty(item[1])) {
                sectionItems.add(new ConfiguredOption(item[0], item[1]));
            }
        }

        if (sectionItems.size() > 0) {
            sectionItems.add(0, new ConfiguredOption(getString(titleRes)));
        }

        return sectionItems;
    }

    /**
     * Applies isFooterExpanded without animation: open uses wrap-content height and an arrow
     * rotated 180 degrees, closed uses zero height and rotation 0.
     */
    private void initFootNoteVisibility() {
        // Cancels any animation on the arrow before setting its rotation directly.
        arrow.clearAnimation();
        if (isFooterExpanded) {
            isFooterExpanded = true;
            expandable.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            expandable.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            expandable.requestLayout();
            arrow.setRotation(180.0f);
        } else {
            isFooterExpanded = false;
            expandable.getLayoutParams().height = 0;
            expandable.requestLayout();
            arrow.setRotation(0.0f);
        }
    }

    private void toggleItem() {
        // Measures the footnote content at the container's inner width with unlimited height to
        // find its full height, the target when opening.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(expandable.getWidth() - expandable.getPaddingLeft() - expandable.getPaddingRight(), View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        expandableText.measure(widthSpec, heightSpec);
        final int scrollTo = expandableText.getMeasuredHeight();
        ValueAnimator animator;

        // Opening animates from zero to the measured height; closing starts at the current height,
        // so a partly open footnote closes from where it is.
        if (!isFooterExpanded) {
            isFooterExpanded = true;

            // Both values run together on one animator; the names are only keys for
            // getAnimatedValue, not view properties.
            PropertyValuesHolder rotation = PropertyValuesHolder.ofInt("rotation", 0, 180);
            PropertyValuesHolder height = PropertyValuesHolder.ofInt("height", 0, scrollTo);
            animator = ValueAnimator.ofPropertyValuesHolder(rotation, height);
        } else {
            isFooterExpanded = false;

            PropertyValuesHolder rotation = PropertyValuesHolder.ofInt("rotation", 180, 0);
            PropertyValuesHolder height = PropertyValuesHolder.ofInt("height", expandable.getHeight(), 0);
            animator = ValueAnimator.ofPropertyValuesHolder(rotation, height);
        }

        // Keeps the footer in view while it grows or shrinks
        final Runnable listScroller = new Runnable() {
            @Override public void run() {
                // Targets a position just past the specification rows, where the footer sits, so
                // the changing footnote stays on screen; the specification count is used because
                // footnotes show only on that tab.
                mList.smoothScrollToPosition(mMyNextSpecificationAdapter.getCount() + 1);
            }
        };

        // Duration in milliseconds equals the measured height in dp, e.g. 300 pixels at density 2
        // gives 150 ms.
        animator.setDuration((int) (scrollTo / getResources().getDisplayMetrics().density));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Values come back as Integers because the holders were built with ofInt.
                int height = (int) animation.getAnimatedValue("height");
                expandable.getLayoutParams().height = height;
                expandable.requestLayout();

                int rotation = (int) animation.getAnimatedValue("rotation");
                arrow.setRotation(rotation);
                // Posts the scroll after each frame's layout request so it runs once the new
                // height applies.
                mList.post(listScroller);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}

            @Override public void onAnimationEnd(Animator animation) {
                // One more scroll after the end covers the final height.
                mList.post(listScroller);
            }

            @Override public void onAnimationCancel(Animator animation) {}

            @Override public void onAnimationRepeat(Animator animation) {}
        });
        animator.start();
    }
}
