/*
 * Shows the dashboard for a car that has been ordered but not yet delivered. The car is read from
 * the local DAO in getCarDetailsById; when found, fetchOrderedCar loads it from the REST feed,
 * copies the remote colour and upholstery into the stored details, saves them, and offers the
 * migration dialog. bindCarDetails fills the header, the order-process steps, the did-you-know
 * copy, the list and the migration promo. It runs twice per load and shares mCar and trackingPhase
 * with the other binders, the click handlers and getDataArray. A 401 from the fetch or the
 * migration opens sign-in, and onActivityResult then repeats the call that failed.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.Collections;

import org.apache.commons.lang3.ArrayUtils;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.SQLiteObserver;
import uk.co.daldazo.myvw.db.VWSharedPreference;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.cars.Car;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.cars.OrderedCarDetails;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.OrderedCarParser;
import uk.co.daldazo.myvw.rest.provider.SimpleJsonProvider;
import uk.co.daldazo.myvw.service.CarMigrationService;
import uk.co.daldazo.myvw.service.auth.ResultCallback;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CarDashboardActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.OrderedCarContentActivity;
import uk.co.daldazo.myvw.ui.adapter.CarMigrationPromoPagerAdapter;
import uk.co.daldazo.myvw.ui.adapter.DashboardAdapter;
import uk.co.daldazo.myvw.ui.customview.RetailerConnectWidget;
import uk.co.daldazo.myvw.ui.customview.VWPagerIndicator;
import uk.co.daldazo.myvw.ui.customview.VWStepIndicator;
import uk.co.daldazo.myvw.ui.fragment.CarMigrationDialogFragment;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.TransitionStyle;
import uk.co.daldazo.myvw.util.Utils;

/**
 * {@link AbstractDashboardFragment} that represents an Ordered Car
 */
public class OrderedCarDashboardFragment extends AbstractCarDashboardFragment implements SQLiteObserver<OrderedCar>, View.OnClickListener {

    /**
     * The car on screen, taken from the local query in getCarDetailsById; it stays null until that
     * query returns, and every bind, click and migration step reads it.
     */
    private OrderedCar mCar;
    private View mHeaderModelSection;
    private View mHeaderHurraySection;
    private View mHeaderProcessSection;
    private TypefaceTextView mHeaderHurrayTitle;
    private TypefaceTextView mHeaderSubTitle;
    private TypefaceTextView mHeaderConfiguration;
    private TypefaceTextView mHeaderEngineSizeTransmisson;
    private TypefaceTextView mHeaderOrderNumber;
    private TypefaceTextView mHeaderProgressTitle;
    private TextView mDidYouKnowCopy;
    private TextView mCollectedTitle;
    private TextView mCollectedBody;
    /**
     * Order-process phase, derived from the car's delivery phase type in bindCarDetails and 0
     * until then; phase 7 turns on the video header, the step-7 promo message and the alternate
     * list items.
     */
    private int trackingPhase;
    /**
     * Keeps the viewed analytics to one send per fragment instance, even though bindCarDetails
     * runs after the local query and again after the REST response.
     */
    private boolean isTracked = false;
    private CarMigrationPromoPagerAdapter carMigrationPagerAdapter;
    private View migrationCarouselContainer;
    /**
     * Set only when the car has non-empty media and never cleared; the viewed event reports
     * whether it is set, and the play button opens it.
     */
    private String videoUrl;
    private ViewPager carMigrationPager;
    private VWPagerIndicator carMigrationPagerIndicator;
    /**
     * Created lazily in initViewControllers and kept afterwards, so each startCarMigration sets
     * its callback on the same instance.
     */
    private CarMigrationService migrationService;

    /**
     * Each row is one carousel page, given as title string, message string and drawable, in that
     * order; the three rows also set the pager's offscreen limit and the indicator's page count.
     */
    private static final int[][] migrationPromoText = {
            {R.string.migration_carousel_01_title, R.string.migration_carousel_01_message, R.drawable.migration_carousel_01},
            {R.string.migration_carousel_02_title, R.string.migration_carousel_02_message, R.drawable.migration_carousel_02},
            {R.string.migration_carousel_03_title, R.string.migration_carousel_03_message, R.drawable.migration_carousel_03}
    };

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_ordered_car_dashboard;
    }

    /* (non-Javadoc)
     * @see uk.co.daldazo.myvw.ui.fragment.dashboard.AbstractDashboardFragment#getListHeaderResId()
     */
    @Override
    protected int getListHeaderResId() {
        return R.layout.ordered_car_list_header;
    }

    @Override
    protected int getListId() {
        return R.id.ordered_car_dashboard_list;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Runs after super.onCreate so that carId is already available; from here until onDestroy
        // the DAO reports changes to this car through onChange.
        CarDaoImpl.getInstance().registerObserver(OrderedCar.class, carId, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so that onChange is no longer called once the
        // fragment is destroyed.
        CarDaoImpl.getInstance().unregisterObserver(this);
    }

    /*
     * (non-Javadoc)
     * @see uk.co.daldazo.myvw.ui.fragment.dashboard.AbstractCarDashboardFragment#initViewControllers()
     */
    @Override
    public void initViewControllers(View v, Bundle savedState) {
        super.initViewControllers(v, savedState);

        // Get the header views
        mHeaderModelSection = listHeader.findViewById(R.id.model_section);
        mHeaderHurraySection = listHeader.findViewById(R.id.hurray_section);
        mHeaderProcessSection = listHeader.findViewById(R.id.header_order_process_section);
        mHeaderHurrayTitle = listHeader.findViewById(R.id.hurray_title);
        mHeaderSubTitle = listHeader.findViewById(R.id.header_subtitle);
        mHeaderOrderNumber = listHeader.findViewById(R.id.header_order_number);
        mHeaderConfiguration = listHeader.findViewById(R.id.header_config);
        mHeaderEngineSizeTransmisson = listHeader.findViewById(R.id.header_enginesize_transmission);
        mHeaderProgressTitle = listHeader.findViewById(R.id.header_progress_title);

        mDidYouKnowCopy = v.findViewById(R.id.did_you_know_copy);

        // Collapsed Header Components
        mCollectedTitle = v.findViewById(R.id.collectedTitle);
        mCollectedBody = v.findViewById(R.id.collectedBody);

        // Migration Carousel View Components
        migrationCarouselContainer = v.findViewById(R.id.migration_carousel_container);
        carMigrationPager = v.findViewById(R.id.viewPager);
        carMigrationPagerIndicator = v.findViewById(R.id.viewPagerIndicator);
        final View migrateMyCarButton = v.findViewById(R.id.migrateMyCarButton);
        migrateMyCarButton.setOnClickListener(this);

        // In dual mode the process section gets no listener, so the processing-order page opens
        // from it only in single-pane mode.
        if (!CarDashboardActivity.IS_DUAL_MODE) {
            // listen for onClick
            mHeaderProcessSection.setOnClickListener(this);
        }

        // The retailer widget is added as a non-selectable footer (the false argument), with a
        // 20dp top padding converted to pixels; it is bound later in bindCarDetails once the
        // retailer is known.
        mRetailerWidget = new RetailerConnectWidget(getActivity());
        mRetailerWidget.setWidgetType(RetailerConnectWidget.Type.ORDERED_CAR_DASHBOARD);
        int paddingTime = DeviceUtils.dpToPx(getActivity(), 20);
        mRetailerWidget.setPadding(0, paddingTime, 0, 0);
        mRetailerWidget.setBackgroundColor(getResources().getColor(R.color.default_page_bg));
        this.mListView.addFooterView(mRetailerWidget, null, false);

        // The null check keeps one service across repeated view setups, so a migration already
        // started keeps the same service object.
        if (migrationService == null)
            migrationService = new CarMigrationService();

    }

    @Override
    protected void getCarDetailsById() {
        // Fails before any progress bar is shown, because the DAO query below needs the id.
        if (this.carId == null) {
            throw new IllegalArgumentException("Car Id cannot be null");
        }
        ((VWActivity) getActivity()).showProgressBar();
        CarDaoImpl.getInstance().<OrderedCar>getCarById(OrderedCar.class, carId).enqueue(new QueryResultCallback<OrderedCar>() {
            @Override
            public void onQueryDone(OrderedCar orderedCar) {
                mCar = orderedCar;

                // The activity may be gone by the time the query returns; mCar is still stored,
                // but the casts to VWActivity below are skipped.
                if (getActivity() == null) {
                    return;
                }

                // Only a car that exists triggers the remote fetch; bindCarDetails returns at once
                // on a null car, so a missing car only hides the progress bar.
                if (mCar != null) {
                    fetchOrderedCar();
                }
                bindCarDetails();
                ((VWActivity) getActivity()).hideProgressBar();
            }
        });
    }

    /**
     * Reads mCar's order number, so it must run only after mCar is set; onActivityResult calls it
     * again after a successful sign-in.
     */
    public void fetchOrderedCar() {
        mActivity.showProgressBar();

        final String userId = AppConfig.getInstance().getMyVWUuid();
        // The template from FeedConfig takes the user id first and the order number second.
        final String url = String.format(FeedConfig.get("api/user/5.0/users/%s/cars/ordered/%s"), userId, mCar.getOrderNumber());

        final RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(mActivity)
                .setParserClass(OrderedCarParser.class)
                .setUrl(url)
                .setProvider(new SimpleJsonProvider())
                .setMethod(Request.Method.GET)
                .setCallback(new RestResultCallback<OrderedCar>() {
                    @Override
                    public void onResponse(RestResponse<OrderedCar> response) {
                        mActivity.hideProgressBar();
                        // Only colour and upholstery are copied from the response into the locally
                        // held details; other response fields are not used here.
                        OrderedCarDetails carModelDetails = mCar.getCarDetails();
                        OrderedCarDetails details = response.getData().getCarDetails();
                        // If either side has no details, nothing is copied, but the screen is
                        // still rebound and the migration dialog is still offered.
                        if (details != null && carModelDetails != null) {
                            carModelDetails.setColour(details.getColour());
                            carModelDetails.setUpholstery(details.getUpholstery());
                        }
                        bindCarDetails();
                        if (carModelDetails != null) {
                            // Saving the merged details means the next local query already has the
                            // remote colour and upholstery.
                            CarDaoImpl.getInstance().createOrUpdateEntity(OrderedCarDetails.class, carModelDetails).enqueue();
                        }
                        // Reached only on a successful response, so a failed fetch never prompts
                        // for migration.
                        showMigrationDialog();
                    }

                    @Override
                    public void onError(RestResponse<OrderedCar> error) {
                        mActivity.hideProgressBar();
                        // 0 stands for no HTTP response at all; only 401 leads to sign-in, tagged
                        // ORDERED_CAR_FETCH so the fetch is retried afterwards, and any other
                        // error just hides the progress bar.
                        int statusCode = error.volleyError != null && error.volleyError.networkResponse != null
                                ? error.volleyError.networkResponse.statusCode : 0;
                        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {//if user not authenticated then navigate to VWID Authentication
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.ORDERED_CAR_FETCH);
                        }
                    }
                });

        RestHelper.getInstance().requestAsync(builder);
    }

    /* (non-Javadoc)
     * @see uk.co.daldazo.myvw.ui.fragment.dashboard.AbstractCarDashboardFragment#bindCarDetails()
     */
    @Override
    protected void bindCarDetails() {
        // Called from async callbacks, so it returns when there is no car or the fragment is
        // detached.
        if (mCar == null || !isAdded()) return;
        if (mCar.getRetailer() != null) {
            mRetailerWidget.bind((VWActivity) getActivity(), mCar.getRetailer());
        }
        //fetch retailer details
        fetchRetailerDetails(mCar);
        // On tablets the order fragment takes over the right pane and the method returns here, so
        // phase, progress, copy, tracking and promo are not bound and trackingPhase stays 0.
        if (DeviceUtils.isTablet()) {
            // insert your order fragment
            YourOrderFragment yourOrderFragment = YourOrderFragment.newInstance(mCar.getId());
            ((VWActivity) getActivity()).addFragment(yourOrderFragment, R.id.dashboard_content_right, YourOrderFragment.class.getSimpleName());
            return;
        }
        // set order number
        String orderNo = mCar.getOrderNumber();
        // The label is only made visible here, never hidden, so an empty order number leaves the
        // layout's own visibility.
        if (!Utils.isNullOrEmpty(orderNo)) {
            orderNo = String.format(mActivity.getString(R.string.order_no_number), orderNo);
            mHeaderOrderNumber.setText(orderNo);
            mHeaderOrderNumber.setVisibility(View.VISIBLE);
        }

        // Must be set before bindVideoForLastStep, bindProgress and the array lookups below, which
        // all read it.
        trackingPhase = AppUtils.getOrderProcessPhase(mCar.getDeliveryPhaseType());
        bindVideoForLastStep();

        // config
        OrderedCarDetails carModelDetails = mCar.getCarDetails();
        if (carModelDetails != null) {
            // car model details
            if (Utils.isNullOrEmpty(carDisplayName)) {
                mHeaderSubTitle.setVisibility(View.GONE);
            } else {
                mHeaderSubTitle.setVisibility(View.VISIBLE);
                mHeaderSubTitle.setText(carDisplayName);
            }

            // display engine size and transmission
            String esValue = carModelDetails.getDerivative();
            if (Utils.isNullOrEmpty(esValue)) {
                mHeaderEngineSizeTransmisson.setVisibility(View.GONE);
            } else {
                mHeaderEngineSizeTransmisson.setVisibility(View.VISIBLE);
                mHeaderEngineSizeTransmisson.setText(esValue);
            }

            // car config
            String carConfig = AppUtils.concatenateStrings(Collections.singletonList(2), carModelDetails.getColour(), carModelDetails.getUpholstery());

            // Colour and upholstery are joined into one line; an empty result hides the row.
            if (Utils.isNullOrEmpty(carConfig)) {
                mHeaderConfiguration.setVisibility(View.GONE);
            } else {
                mHeaderConfiguration.setVisibility(View.VISIBLE);
                mHeaderConfiguration.setText(carConfig);
            }
        }

        // progress title
        String[] stepCopy = mActivity.getResources().getStringArray(R.array.ordered_car_process_steps);
        // Clamps the phase to 1..array length before taking index phase - 1; with a five-entry
        // array, phase 7 gives index 4, phase 0 gives index 0 and phase 3 gives index 2.
        int size = trackingPhase > stepCopy.length ? stepCopy.length : trackingPhase < 1 ? 1 : trackingPhase;
        String progressTitle = stepCopy[size - 1];
        mHeaderProgressTitle.setText(progressTitle);

        bindProgress();

        String[] didYouKnowData = mActivity.getResources().getStringArray(R.array.ordered_car_did_you_know);
        // Same clamp, against the did-you-know array, whose length is independent of the steps
        // array.
        size = trackingPhase > didYouKnowData.length ? didYouKnowData.length : trackingPhase < 1 ? 1 : trackingPhase;
        mDidYouKnowCopy.setText(didYouKnowData[size - 1]);

        if (!isTracked) {
            isTracked = true;
            // Without car details the variant is sent as null.
            String variant = mCar.getCarDetails() == null ? null : mCar.getCarDetails().getDerivative();
            VWAnalyticsTrackers.getInstance().trackState("ordered-car-dashboard", "navigation", variant);
            VWAnalyticsTrackers.getInstance().trackEvent(
                    "kVWAnalyticsOrderedCarViewed",
                    "ordered-car-dashboard",
                    mCar.getDeliveryPhaseType(),
                    "1",
                    String.valueOf(!Utils.isNullOrEmpty(videoUrl)));
        }
        // Runs on every bind, so the promo text and list adapter follow the current trackingPhase.
        initializeMigrationPromo();
    }

    private void showMigrationDialog() {
        if (!isAdded())
            return;
        // The key joins the car status and the car id, so the prompt is shown once per status of
        // each car; either button stores true and stops it for that pair.
        String migrateOnceInterval = mCar.getCarStatus() + carId;
        if (!VWSharedPreference.getBooleanPreference(migrateOnceInterval, false)) {
            String alertTitle = getString(R.string.migration_promo_alert_title);
            String alertMessage = getString(R.string.migration_promo_alert_message);
            // Phase 7 gets a blank title and its own message; other phases use the default pair.
            if (trackingPhase == 7) {// Step 7 alert has a blank title and its own message
                alertTitle = "";
                alertMessage = getString(R.string.migration_promo_alert_message_step7);
            }
            final CustomDialogFragment alertDialog = CustomDialogFragment.create(alertTitle, alertMessage,
                    getString(R.string.migration_promo_alert_btn_positive), getString(R.string.migration_promo_alert_btn_negative));

            alertDialog.setDialogListener(new CustomDialogFragment.DialogListener() {
                @Override
                public void onPositiveButtonClick() {
                    VWSharedPreference.saveBooleanPreference(migrateOnceInterval, true);
                    startCarMigration();
                }

                @Override
                public void onNegativeButtonClick() {
                    VWSharedPreference.saveBooleanPreference(migrateOnceInterval, true);
                }
            });
            // Not cancelable, so the user has to press a button, and the button is what stores the
            // answer.
            alertDialog.setCancelable(false);
            alertDialog.show(mActivity.getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
        }
    }

    /**
     * Reached from the dialog's positive button, the migrate button, or after sign-in for
     * ORDERED_CAR_MIGRATION.
     */
    private void startCarMigration() {
        mActivity.showProgressBar();
        // The callback is set again on each call, so results always come to this fragment's
        // migrationResultCallback.
        migrationService.setResultCallback(migrationResultCallback);
        String orderNumber = mCar.getOrderNumber();
        String regNum = mCar.getCarDetails() == null ? null : mCar.getCarDetails().getRegistrationNumber();
        // Null or empty order and registration numbers are sent as empty strings to both analytics
        // and the service.
        orderNumber = TextUtils.isEmpty(orderNumber) ? "" : orderNumber;
        regNum = TextUtils.isEmpty(regNum) ? "" : regNum;

        VWAnalyticsTrackers.getInstance().trackEvent(
                "kVWAnalyticsCarMigrationCTAClicked",
                "ordered-car-dashboard",
                "1",
                carId,
                orderNumber,
                mCar.getDeliveryPhaseType());

        migrationService.migrate(orderNumber, regNum, mActivity);
    }

    /**
     * The collapsed header repeats the alert text, but unlike the dialog it keeps the normal title
     * in phase 7 and swaps only the message.
     */
    private void initializeMigrationPromo() {
        String alertTitle = getString(R.string.migration_promo_alert_title);
        String alertMessage = getString(R.string.migration_promo_alert_message);
        if (trackingPhase == 7) {// Step 7 uses its own message
            alertMessage = getString(R.string.migration_promo_alert_message_step7);
        }
        mCollectedTitle.setText(alertTitle);
        mCollectedBody.setText(alertMessage);

        migrationCarouselContainer.setVisibility(View.VISIBLE);
        // Initialize and assign PagerAdapter
        if (carMigrationPagerAdapter == null) {
            carMigrationPagerAdapter = new CarMigrationPromoPagerAdapter(getActivity(), migrationPromoText);
            this.carMigrationPager.setOffscreenPageLimit(carMigrationPagerAdapter.getCount());
            this.carMigrationPager.setAdapter(carMigrationPagerAdapter);
            this.carMigrationPagerIndicator.setPagesCount(carMigrationPagerAdapter.getCount());
            this.carMigrationPagerIndicator.setSelector(R.drawable.checkbox_selector);
            this.carMigrationPagerIndicator.setPager(carMigrationPager);
            this.carMigrationPagerIndicator.setCurrentPosition(0);
        }
        // Rebuild the dashboard list
        mListAdapter = new DashboardAdapter(mActivity, R.layout.dashboard_list_row, getData());
        mListView.setAdapter(mListAdapter);
        // Position 0 is the list header (onItemClick ignores it), so position 1 is the first data
        // row.
        mListView.setItemChecked(1, true);
    }

    private void bindVideoForLastStep() {
        boolean hasVideo = false;

        // videoUrl is set only when media is present; the overlay below also needs phase 7.
        if (mCar.getMedia() != null && !Utils.isNullOrEmpty(mCar.getMedia())) {
            videoUrl = mCar.getMedia();
            hasVideo = true;
        }

        if (trackingPhase == 7 && hasVideo) {
            // The fades run only while the play button is still hidden, so a second bind does not
            // replay them: the overlay goes to half opacity over 500 ms, the button to full over
            // 1000 ms.
            if (mOrderedCarPlay.getVisibility() == View.GONE) {
                mOrderedVideoOverlay.setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(mOrderedVideoOverlay, View.ALPHA, 0.f, 0.5f).setDuration(500).start();

                mOrderedCarPlay.setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(mOrderedCarPlay, View.ALPHA, 0.f, 1.f).setDuration(1000).start();
            }
            mOrderedCarPlay.setOnClickListener(this);
            mHeaderHurrayTitle.setText(String.format(mActivity.getString(R.string.your_car_is_with_your_retailer), mCar.getModel()));
            mHeaderHurraySection.setVisibility(View.VISIBLE);
            mHeaderModelSection.setBackgroundColor(mActivity.getResources().getColor(R.color.ordered_car_header_dark_bg));
            // In phase 7 with a video, the hurray section replaces the process section, so the
            // processing-order tap target is hidden.
            mHeaderProcessSection.setVisibility(View.GONE);
        }
    }

    private void bindProgress() {
        ViewGroup parent = listHeader.findViewById(R.id.steps_layout);
        // Clearing first stops repeated binds from stacking indicators.
        parent.removeAllViews();
        int padding = DeviceUtils.dpToPx(getActivity(), 8);

        // Always seven equal-width steps (width 0, weight 1). Steps before the phase are complete,
        // the phase step is selected, later ones are normal; phase 3 gives 1–2 complete, 3
        // selected, 4–7 normal, and phase 0 leaves all seven normal.
        for (int i = 1; i <= 7; i++) {
            VWStepIndicator step = new VWStepIndicator(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            step.setPadding(padding, padding, padding, padding);
            step.setLayoutParams(params);
            step.setPosition(i);

            VWStepIndicator.State state = VWStepIndicator.State.NORMAL;
            if (i < trackingPhase) {
                state = VWStepIndicator.State.COMPLETE;
            } else if (i == trackingPhase) {
                state = VWStepIndicator.State.SELECTED;
            }
            step.setState(state);

            parent.addView(step);
        }
    }

    @Override
    protected String[] getDataArray() {
        String[] listData = getResources().getStringArray(R.array.ordered_car_dashboard_list_items);
        // Phase 7 swaps in the list that has the handover checklist; tablets then get a "your
        // order" entry in front.
        if (trackingPhase == 7) {
            listData = getResources().getStringArray(R.array.ordered_car_dashboard_vdt_pdf_list_items);
        }
        if (DeviceUtils.isTablet()) {
            return ArrayUtils.addAll(new String[]{getString(R.string.your_order)}, listData);
        } else {
            return listData;
        }
    }

    /*
     * (non-Javadoc)
     * @see uk.co.daldazo.myvw.ui.fragment.dashboard.AbstractDashboardFragment#getHeroImageEvaluator(android.view.View)
     */
    @Override
    protected IntEvaluator getHeroImageEvaluator(View collapsableHeader) {
        return new HeightEvaluator(collapsableHeader);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored while loading and on position 0, the header; position - 1 maps a row
        // to mListData and to the adapter's selected index.
        if (mActivity.isLoading() || position == 0)
            return;
        mListAdapter.setSelectedIndex(position - 1);
        // Refresh the list to show the new selection
        mListAdapter.notifyDataSetChanged();

        // Get the selected item
        String title = mListData[position - 1];
        OrderedCarContentActivity.FragmentType fragmentType = null;
        YourOrderFragment targetFragment = null;
        String url = null;

        // Titles are matched case-insensitively against string resources, so list entries must
        // equal these strings; a title that matches none leaves both type and URL null.
        if (title.equalsIgnoreCase(getString(R.string.your_order))) {
            fragmentType = OrderedCarContentActivity.FragmentType.YOUR_ORDER;
            targetFragment = YourOrderFragment.newInstance(carId);
        } else if (title.equalsIgnoreCase(getString(R.string.about_service_plans))) {
            fragmentType = OrderedCarContentActivity.FragmentType.ABOUT_SERVICE_PLANS;
            url = getString(R.string.url_service_plans);
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsExternalLinkBrowserRedirected",
                    "ordered-car-dashboard", url, "1");
        } else if (title.equalsIgnoreCase(getString(R.string.vdt_handover_checklist))) {
            fragmentType = OrderedCarContentActivity.FragmentType.VDT_CHECKLIST;
            url = getString(R.string.url_vdt_checklist);
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsExternalLinkBrowserRedirected",
                    "ordered-car-dashboard", url, "1");
        } else if (title.equalsIgnoreCase(getString(R.string.insurance))) {
            fragmentType = OrderedCarContentActivity.FragmentType.INSURANCE;
            url = getString(R.string.url_insurance);
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsExternalLinkBrowserRedirected",
                    "ordered-car-dashboard", url, "1");
        } else if (title.equalsIgnoreCase(getString(R.string.faq))) {
            fragmentType = OrderedCarContentActivity.FragmentType.FAQ;
            url = getString(R.string.url_order_faq);
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsExternalLinkBrowserRedirected",
                    "ordered-car-dashboard", url, "1");
        } else if (title.equalsIgnoreCase(getString(R.string.need_help_question_mark))) {
            fragmentType = OrderedCarContentActivity.FragmentType.NEED_HELP;
            url = getString(R.string.url_need_help);
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsExternalLinkBrowserRedirected",
                    "ordered-car-dashboard", url, "1");
        }

        // Items with a URL open in the browser in every mode; their analytics were already sent in
        // the branch above.
        if (url != null) {
            // open link
            Utils.openWebPage(getActivity(), url, TransitionStyle.RIGHT_SLIDE_IN);
        } else {
            // In dual mode only "your order" does anything, by loading into the right pane; other
            // items without a URL are ignored.
            if (CarDashboardActivity.IS_DUAL_MODE) {
                if (targetFragment != null) {
                    mActivity.addFragment(targetFragment, R.id.dashboard_content_right, YourOrderFragment.class.getSimpleName(), false);
                }
                return;
            }
            // Reached only in single-pane mode; the content activity gets the car id, the hero
            // image and the fragment type, plus the phase when the car is loaded.
            if (fragmentType != null) {
                Intent intent = new Intent(mActivity, OrderedCarContentActivity.class);
                intent.putExtra("_carId", carId);
                intent.putExtra("processingORderImg", heroImageUrl);
                intent.putExtra(OrderedCarContentActivity.TARGET_FRAGMENT, fragmentType);

                if (this.mCar != null) {
                    intent.putExtra("orderPhase", AppUtils.getOrderProcessPhase(mCar.getDeliveryPhaseType()));
                }
                startActivity(intent);
            } else {
                Toast.makeText(mActivity, "Not implemented yet", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves three views: the process section, the video play button and the
        // migrate button.
        if (v.getId() == R.id.header_order_process_section) {
            // show the order process page
            Intent intent = new Intent(mActivity, OrderedCarContentActivity.class);
            intent.putExtra("_carId", carId);
            intent.putExtra(OrderedCarContentActivity.TARGET_FRAGMENT, OrderedCarContentActivity.FragmentType.PROCESSING_ORDER);

            if (this.mCar != null) {
                intent.putExtra("orderPhase", AppUtils.getOrderProcessPhase(mCar.getDeliveryPhaseType()));
                intent.putExtra("deliveryLeadTimeStatement", this.mCar.getDeliveryLeadTimeStatement());
            }
            startActivity(intent);
        } else if (v.getId() == R.id.ordered_car_video_play) {
            try {
                VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsVideoPlayStarted", "ordered-car-dashboard",
                        "1", videoUrl, "VDT", "VDT");
                Intent intentToVideo = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                // setDataAndType replaces the data set in the constructor and adds the video/mp4
                // type; if no app handles it, the catch shows a toast.
                intentToVideo.setDataAndType(Uri.parse(videoUrl), "video/mp4");
                mActivity.startActivityForResult(intentToVideo, VWRequestCode.VIDEO_ACTION_VIEW.getCode());
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mActivity, "No video player is found", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.migrateMyCarButton) {
            startCarMigration();
        }
    }

    @Override
    public void onBackPressed() {
        // The fades are started but super.onBackPressed runs at once, without waiting for them to
        // end.
        if (mOrderedCarPlay.getVisibility() == View.VISIBLE) {
            ObjectAnimator.ofFloat(mOrderedCarPlay, View.ALPHA, 1.f, 0.f).setDuration(500).start();
        }
        if (mOrderedVideoOverlay.getVisibility() == View.VISIBLE) {
            ObjectAnimator.ofFloat(mOrderedVideoOverlay, View.ALPHA, 1.f, 0.f).setDuration(500).start();
        }
        super.onBackPressed();
    }

    // DB CALLBACK
    @Override
    public void onChange(OrderedCar ordered) {
        // A null value means the car left the database: the user is told, sent to navigation and
        // this screen closes. Non-null updates are ignored.
        if (ordered == null) {
            Toast.makeText(getActivity(), R.string.car_non_longer_exists, Toast.LENGTH_LONG).show();
            NavigationActivity.startActivity(getActivity());
            finish();
        }
    }

    /**
     * Set on the service in startCarMigration; success hands a returned car to the service to
     * prepare the dashboard, then logs success.
     */
    private ResultCallback migrationResultCallback = new ResultCallback<Car, RestResponse>() {
        @Override
        public void onSuccess(Car car) {
            mActivity.hideProgressBar();
            // A null car skips the dashboard preparation, but the success event is still logged.
            if (car != null) {
                migrationService.prepareDashboardMigration(car);
            }
            String orderNumber = TextUtils.isEmpty(mCar.getOrderNumber()) ? "" : mCar.getOrderNumber();
            VWAnalyticsTrackers.getInstance().trackEvent(
                    "kVWAnalyticsCarMigrationSuccess",
                    "ordered-car-dashboard",
                    "1",
                    carId,
                    orderNumber,
                    mCar.getDeliveryPhaseType());
        }

        @Override
        public void onError(RestResponse error) {
            // Errors are ignored once the fragment is detached, since the handling below needs its
            // activity and strings.
            if (!isAdded()) return;
            mActivity.hideProgressBar();

            // A 401 opens sign-in tagged ORDERED_CAR_MIGRATION; no network shows a toast; any
            // other error opens the migration dialog only if the response carries error entries,
            // and otherwise does nothing.
            int statusCode = error.volleyError != null && error.volleyError.networkResponse != null
                    ? error.volleyError.networkResponse.statusCode : 0;
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {//if user not authenticated then navigate to VWID Authentication
                presentVWIDAuthenticationForRequestCode(VWRequestCode.ORDERED_CAR_MIGRATION);
            } else if (error.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                Toast.makeText(mActivity, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            } else {
                if (error.getErrors() == null || error.getErrors().isEmpty()) {
                    return;
                }

                String orderNumber = TextUtils.isEmpty(mCar.getOrderNumber()) ? "" : mCar.getOrderNumber();
                String regNum = mCar.getCarDetails() == null || TextUtils.isEmpty(mCar.getCarDetails().getRegistrationNumber()) ? "" : mCar.getCarDetails().getRegistrationNumber();

                final CarMigrationDialogFragment dialog = CarMigrationDialogFragment.newInstance(
                        carId, orderNumber, regNum, mCar.getDeliveryPhaseType());
                dialog.setCancelable(false);
                dialog.showDialog(mActivity.getSupportFragmentManager(), CarMigrationDialogFragment.class.getSimpleName());
            }

        }
    };

    @Override
    public void presentVWIDAuthenticationForRequestCode(VWRequestCode reqCode) {
        // Started from the fragment, so the result returns to this fragment's onActivityResult
        // with the same request code.
        startActivityForResult(new Intent(getActivity(), VWIdAuthenticationActivity.class), reqCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful sign-in retries; the request code chooses between the fetch and the
        // migration.
        if (requestCode == VWRequestCode.ORDERED_CAR_FETCH.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            fetchOrderedCar();
        } else if (requestCode == VWRequestCode.ORDERED_CAR_MIGRATION.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            startCarMigration();
        }
    }
}
