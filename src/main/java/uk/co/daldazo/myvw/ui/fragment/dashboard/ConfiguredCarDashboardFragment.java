/*
 * Shows the dashboard for one saved, configured car. The car is loaded by id from the car store,
 * and a list header is filled with trim, engine details and prices. A footer holds a test-drive
 * button and a shareable short link. The fragment observes the store from onCreate to onDestroy:
 * an update replaces the held car, and a deletion sends the user back to navigation. Once the car
 * loads, a short link is requested over REST and shown if it parses as a URL. The personalised
 * brochure downloads through the system DownloadManager, with a broadcast receiver tracking
 * completion.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.animation.IntEvaluator;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.SQLiteObserver;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.NavItem;
import uk.co.daldazo.myvw.model.cars.ConfigurationDerivative;
import uk.co.daldazo.myvw.model.cars.ConfiguredCar;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.VWStringParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.rest.provider.SimpleJsonProvider;
import uk.co.daldazo.myvw.ui.activity.ActivityLauncher;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CarDashboardActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.ConfiguredCarContentActivity;
import uk.co.daldazo.myvw.ui.activity.retailer.FindRetailerActivity;
import uk.co.daldazo.myvw.ui.customview.ConfiguredCarImageView;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Log;
import uk.co.daldazo.myvw.util.TransitionStyle;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Acts as the list's scroll and item-click listener, the click listener for its own header and
 * footer views, and the store observer for the single car whose id is carId.
 */
public class ConfiguredCarDashboardFragment extends AbstractCarDashboardFragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, SQLiteObserver<ConfiguredCar>, View.OnClickListener {

    /**
     * Stays null until the store query returns, and stays null if no car exists for carId;
     * bindCarDetails returns early in that case. onChange replaces it when the stored car is
     * updated.
     */
    private ConfiguredCar mConfiguredCar;
    private TextView mHeaderTitle;
    private TextView mHeaderTotalPrice;
    private TextView mHeaderDescription;
    private TextView mHeaderPriceIncludingExtras;
    private View mHeaderPersonalisedBrochure;
    private View mListFooter;
    private ConfiguredCarImageView mConfiguredImageView;
    private TextView mShortLinkTitle, mShortUrlLink;
    /**
     * Non-null exactly while the invalid-configuration header is in the list, so it also records
     * which layout mode the list is in.
     */
    private View invalidHeader;
    /**
     * Alerts banner inside the invalid-configuration header; it only exists while that header is
     * shown.
     */
    private RelativeLayout mAlertsCountLayout;
    /**
     * Read from the arguments in getExtras, with grey as the default. Used as the hero image
     * background and passed as the toolbar colour to sub-pages.
     */
    private int mCarColor;
    private boolean isConfigurationInvalid;
    /**
     * Id returned by DownloadManager.enqueue, compared with the id in each download-complete
     * broadcast.
     */
    private long downloadRef;
    /**
     * True from enqueue until the matching completion broadcast. It blocks a second brochure
     * download and tells onDetach whether the receiver is still registered.
     */
    private boolean isDownloadInProgress;

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        mConfiguredImageView = view.findViewById(R.id.hero_image);
        // The superclass works on heroImageView, which here is the photo view inside the custom
        // hero view rather than the hero view itself.
        heroImageView = mConfiguredImageView.getPhotoImageView();

        // Must be called after heroImageView is set!
        super.initViewControllers(view, savedInstanceState);
        // Header Controls
        listHeader.findViewById(R.id.my_next_header_layout).setOnClickListener(this);
        // listHeader is only usable after the super call above, so every header lookup must stay
        // below it.
        mHeaderTitle = listHeader.findViewById(R.id.my_next_header_title);
        mHeaderDescription = listHeader.findViewById(R.id.my_next_header_subtitle);
        mHeaderTotalPrice = listHeader.findViewById(R.id.my_next_header_total_price);
        mHeaderPriceIncludingExtras = listHeader.findViewById(R.id.my_next_header_price_including);
        mHeaderPersonalisedBrochure = listHeader.findViewById(R.id.my_next_personalised_brochure);
        mHeaderPersonalisedBrochure.setOnClickListener(this);

        // mCarColor was already set by getExtras, or defaulted to grey there.
        mConfiguredImageView.setBackgroundColor(mCarColor);

        // Inflated with no parent and kept in a field so the invalid-configuration mode can remove
        // it and later add it back.
        mListFooter = View.inflate(getContext(), R.layout.configured_car_dashboard_footer, null);
        mListFooter.findViewById(R.id.bookTestDriveBtn).setOnClickListener(this);
        mShortLinkTitle = mListFooter.findViewById(R.id.configure_car_footer_short_link_title);
        mShortUrlLink = mListFooter.findViewById(R.id.configure_car_footer_short_link);
        mShortUrlLink.setOnClickListener(this);
        mListView.addFooterView(mListFooter);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_my_next_dashboard;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is keyed by carId, so onChange fires only for this car; the matching
        // unregister is in onDestroy.
        CarDaoImpl.getInstance().registerObserver(ConfiguredCar.class, carId, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the registration made in onCreate so the store does not keep notifying a
        // destroyed fragment.
        CarDaoImpl.getInstance().unregisterObserver(this);
    }

    @Override
    public void getExtras() {
        super.getExtras();
        // Falls back to the grey colour resource when the caller passed no background colour.
        mCarColor = getArguments().getInt("hero_image_background", getResources().getColor(R.color.grey));
    }

    @Override
    protected void getCarDetailsById() {
        if (carId == null) {
            // Fails fast instead of running a store query with a null id.
            throw new IllegalArgumentException("Car Id cannot be null");
        }
        CarDaoImpl.getInstance().getCarById(ConfiguredCar.class, carId).enqueue(new QueryResultCallback<ConfiguredCar>() {
            @Override
            public void onQueryDone(ConfiguredCar result) {
                mConfiguredCar = result;
                // No stored car for this id: nothing is bound and no short link is requested.
                if (mConfiguredCar == null) {
                    return;
                }
                VWAnalyticsTrackers trackers = VWAnalyticsTrackers.getInstance();
                trackers.trackState("configured-car-dashboard", "navigation", mConfiguredCar.getModel());
                bindCarDetails();
                // The short link request runs only here, because its URL is built from fields of
                // the loaded car.
                fetchConfigurationShortLink();
            }
        });
    }

    @Override
    protected int getListHeaderResId() {
        return R.layout.configured_car_list_header;
    }

    @Override
    protected int getListId() {
        return R.id.my_next_list;
    }

    @Override
    protected void setInitialHeroImagePosition() {
        // Initial hero placement is delegated to the custom hero view instead of the superclass.
        mConfiguredImageView.positionImageForNavigation();
    }

    @Override
    protected void bindCarDetails() {
        if (mConfiguredCar == null) {
            return;
        }

        // On tablets the configuration details fragment goes into the right-hand pane and the
        // method returns at once, so the header price and title views are never filled in tablet
        // mode.
        if (DeviceUtils.isTablet()) {
            VWActivity activity = (VWActivity) getActivity();
            activity.addFragment(ConfigurationDetailsFragment.newInstance(mConfiguredCar.getId()), R.id.dashboard_content_right, ConfigurationDetailsFragment.class.getSimpleName());
            return;
        }
        ConfigurationDerivative derivative = mConfiguredCar.getDerivative();
        isConfigurationInvalid = mConfiguredCar.isInvalid();
        if (isConfigurationInvalid) {
            // The early return prevents the invalid header from being added twice when the car is
            // rebound.
            if (invalidHeader != null) return; // already showing the header
            // Invalid mode removes the normal header and footer and rebuilds the list without the
            // entry at index 1 of getData.
            mListView.removeHeaderView(listHeader);
            mListView.removeFooterView(mListFooter);
            mListAdapter.clear();
            List<NavItem> navItems = getData();
            navItems.remove(1);
            mListAdapter.addAll(navItems);
            invalidHeader = View.inflate(getContext(), R.layout.configured_car_invalid_configuration_list_header, null);
            invalidHeader.findViewById(R.id.invalid_configuration_reconfigure_btn).setOnClickListener(this);
            mListView.addHeaderView(invalidHeader);
            mAlertsCountLayout = invalidHeader.findViewById(R.id.alerts_banner);
            mAlertsCountLayout.setOnClickListener(this);
            mAlertsCountLayout.setVisibility(View.VISIBLE);
            return;
        } else if (invalidHeader != null) {
            mListView.removeHeaderView(invalidHeader);
            mListView.addHeaderView(listHeader);
            mListView.addFooterView(mListFooter);
            mListAdapter.clear();
            mListAdapter.addAll(getData());
            invalidHeader = null;
        }
        // Get the prices
        int totalPriceVal = mConfiguredCar.getPrice();
        // A price of zero or less gives null, which hides the total price view below.
        String totalPriceString = (totalPriceVal > 0) ? String.format(getString(R.string.total_price_pounds), Utils.getFormattedDecimalPrice(totalPriceVal)) : null;
        int basePriceVal = 0;
        int extrasPriceVal = 0;
        String basePrice = null;
        String extrasPrice = null;
        if (mConfiguredCar.getConfiguration() != null) {
            basePriceVal = mConfiguredCar.getConfiguration().getBasePrice();
            extrasPriceVal = mConfiguredCar.getConfiguration().getExtrasPrice();
            // Each part gets its own label and is dropped when its value is zero or less, e.g.
            // base 0 and extras 1500 leaves only the extras text.
            basePrice = (basePriceVal > 0) ? getString(R.string.base_price) + " " + Utils.getFormattedDecimalPrice(mConfiguredCar.getConfiguration().getBasePrice()) : null;
            extrasPrice = (extrasPriceVal > 0) ? getString(R.string.my_choices) + " " + Utils.getFormattedDecimalPrice(mConfiguredCar.getConfiguration().getExtrasPrice()) : null;
        }

        // The title shows only when a derivative exists and its trim title is non-empty.
        if (derivative != null && !Utils.isNullOrEmpty(derivative.getTrimTitle())) {
            mHeaderTitle.setText(derivative.getTrimTitle());
            mHeaderTitle.setVisibility(View.VISIBLE);
        } else {
            mHeaderTitle.setVisibility(View.GONE);
        }
        String subtitle = null;
        if (derivative != null) {
            String engine = derivative.getEngineName();
            String transmission = derivative.getTransmissions();
            String efficiency = derivative.getEfficiencyLevel();
            // Joins engine, transmission and efficiency with ", ". An empty result hides the
            // subtitle.
            subtitle = AppUtils.concatenateStrings(", ", null, engine, transmission, efficiency);
        }
        if (Utils.isNullOrEmpty(subtitle)) {
            mHeaderDescription.setVisibility(View.GONE);
        } else {
            mHeaderDescription.setVisibility(View.VISIBLE);
            mHeaderDescription.setText(subtitle);
        }
        if (totalPriceString != null) {
            mHeaderTotalPrice.setText(totalPriceString);
            mHeaderTotalPrice.setVisibility(View.VISIBLE);
        } else {
            mHeaderTotalPrice.setVisibility(View.GONE);
        }

        // Combines the labelled parts as "base + extras" when both exist, uses extras alone when
        // base is null, and leaves base unchanged when extras is null.
        if (extrasPrice != null) basePrice = basePrice != null ? basePrice + " + " + extrasPrice : extrasPrice;
        if (basePrice != null) {
            mHeaderPriceIncludingExtras.setText(basePrice);
            mHeaderPriceIncludingExtras.setVisibility(View.VISIBLE);
        } else {
            mHeaderPriceIncludingExtras.setVisibility(View.GONE);
        }

        // The brochure button appears only when the car has a non-empty brochure URL.
        mHeaderPersonalisedBrochure.setVisibility(Utils.isNullOrEmpty(mConfiguredCar.getBrochureUrl()) ? View.GONE : View.VISIBLE);
        bindShortlink();
    }

    /**
     * Called from bindCarDetails and from the short-link response, so it needs mConfiguredCar to
     * be non-null. Title and link are hidden or shown together.
     */
    private void bindShortlink() {
        if (Utils.isNullOrEmpty(mConfiguredCar.getShortLink())) {
            mShortLinkTitle.setVisibility(View.GONE);
            mShortUrlLink.setVisibility(View.GONE);
        } else {
            mShortLinkTitle.setVisibility(View.VISIBLE);
            mShortUrlLink.setVisibility(View.VISIBLE);
            mShortUrlLink.setText(mConfiguredCar.getShortLink());
        }
    }

    @Override
    protected String[] getDataArray() {
        // On tablets a spec-and-choices entry is placed first, e.g. a three-item array becomes
        // four items with that entry at index 0.
        String[] myNextItems = getResources().getStringArray(R.array.my_next_list_items);
        if (DeviceUtils.isTablet()) {
            String[] myNextItemsTabletOnly = new String[1];
            myNextItemsTabletOnly[0] = getString(R.string.spec_and_choices);
            myNextItems = ArrayUtils.addAll(myNextItemsTabletOnly, myNextItems);
        }
        return myNextItems;
    }

    @Override
    protected float heroImageParallaxScrollFactor() {
        // A factor of zero gives the hero image no parallax movement on scroll.
        return 0;
    }

    @Override
    protected IntEvaluator getHeroImageEvaluator(View heroImage) {
        // Tablets use the superclass height-only evaluator. Phones use the evaluator below, which
        // also rescales the image.
        return DeviceUtils.isTablet() ? new AbstractDashboardFragment.HeightEvaluator(heroImage) : new ConfiguredCarHeroImageEvaluator(heroImage);
    }

    @Override
    public void onClick(View v) {
        // Every click is ignored while the host activity reports it is loading.
        if (((VWActivity) getActivity()).isLoading()) return;

        switch (v.getId()) {
            case R.id.alerts_banner:
                ActivityLauncher.launchCarAlertsActivity(mActivity, carId, carStatus, false);
                break;
            case R.id.bookTestDriveBtn:
                // The test-drive URL needs the derivative's model id, so the tap does nothing
                // without a derivative.
                if (mConfiguredCar.getDerivative() == null) return;

                VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsBookTestDriveButtonTapped", "configured-car-dashboard", "1");

                String bookATestDriveURL = String.format(getString(R.string.url_book_a_testdrive),
                        String.valueOf(mConfiguredCar.getDerivative().getModelId()));
                Utils.openWebPage(getActivity(), bookATestDriveURL, TransitionStyle.BOTTOM_SLIDE_IN);
                break;

            case R.id.configure_car_footer_short_link:
                Utils.openWebPage(getActivity(), mConfiguredCar.getShortLink(), TransitionStyle.BOTTOM_SLIDE_IN);
                break;

            case R.id.invalid_configuration_reconfigure_btn:
                VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsEditConfigurationButtonTapped", "configured-car-dashboard", "1");

                Utils.openWebPage(getActivity(), getString(R.string.url_configurator), TransitionStyle.BOTTOM_SLIDE_IN);
                break;
            case R.id.my_next_personalised_brochure:
                // A second brochure tap during a download only shows a toast.
                if (isDownloadInProgress) {
                    Toast.makeText(getActivity(), R.string.download_in_progress, Toast.LENGTH_SHORT).show();
                    return;
                }

                VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsDownloadPersonalisedBrochureButtonTapped", "configured-car-dashboard", "1");

                downloadDigitalBrochure();
                break;
            case R.id.my_next_header_layout:
                // Tapping the header opens the configuration details, the same page the list's
                // fallback item opens.
                openSubPage(ConfigurationDetailsFragment.newInstance(mConfiguredCar.getId()), ConfiguredCarContentActivity.FragmentType.CONFIGURATION);
                break;
        }

    }


    /**
     * The file name is the first comma-separated part of the car name plus ".pdf". The file is
     * saved to the Downloads folder in the app-specific external files directory.
     */
    private void downloadDigitalBrochure() {
        Toast.makeText(getActivity(), R.string.download_of_brochure_started, Toast.LENGTH_SHORT).show();
        DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(mConfiguredCar.getBrochureUrl());
        String models = mConfiguredCar.getName();
        // For example, a name "A, B" gives the file "A.pdf"; a name with no comma is used whole.
        List<String> items = Arrays.asList(models.split(","));
        String filename = items.get(0) + ".pdf";

        DownloadManager.Request req = new DownloadManager.Request(downloadUri);

        // Every header from SimpleJsonProvider is copied onto the download request so it goes with
        // the brochure fetch.
        Map<String, String> headers = new SimpleJsonProvider().getHeader();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            req.addRequestHeader(entry.getKey(), entry.getValue());
        }

        // The system notification shows while downloading and stays after completion, and the file
        // is listed in the downloads UI.
        req.setTitle(getString(R.string.your_personal_digital_brochure))
                .setDescription(getString(R.string.download_in_progress))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setVisibleInDownloadsUi(true)
                .setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, filename);

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver is registered and the flag set before enqueueing, so the completion
        // broadcast cannot arrive before either is in place.
        getActivity().registerReceiver(mDownloadedReceiver, filter);
        isDownloadInProgress = true;
        downloadRef = dm.enqueue(req);
    }

    /**
     * Other apps' downloads also broadcast completion, so only the id matching downloadRef clears
     * the flag. The receiver then unregisters itself if the fragment is still attached.
     */
    private BroadcastReceiver mDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // check if the broadcast message is for our PDF
            long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (reference == downloadRef) {
                isDownloadInProgress = false;
                if (getActivity() != null)
                    getActivity().unregisterReceiver(mDownloadedReceiver);
            }
        }
    };

    @Override
    public void onDetach() {
        // After a completed download the receiver has already unregistered itself, so
        // unregistering is done here only while the flag is still set.
        if (isDownloadInProgress) {
            getActivity().unregisterReceiver(mDownloadedReceiver);
        }
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the list header and position count+1 is the footer. Adapter indices are
        // one less than list positions, e.g. position 3 maps to item 2.
        if (((VWActivity) getActivity()).isLoading() || position == 0 || position == mListAdapter.getCount() + 1) {
            return;
        }
        String trackingLabel = "";
        if (position > 0) {
            NavItem item = mListAdapter.getItem(position - 1);
            trackingLabel = item.getDisplayName();
        }
        // Highlights the tapped item before dispatching on it.
        mListAdapter.setSelectedIndex(position - 1);
        mListAdapter.notifyDataSetChanged();
        // Dispatch compares the item's display name with string resources, ignoring case. Any
        // unmatched name falls through to the configuration details page.
        if (trackingLabel.equalsIgnoreCase(getString(R.string.finance_calculator))) {
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsFinanceCalculatorButtonTapped", "configured-car-dashboard", "1");

            // The finance calculator URL is filled with the derivative id and the total price, in
            // that order.
            String financeCalculatorUrl = String.format(getString(R.string.url_configured_finance_calculator),
                    String.valueOf(mConfiguredCar.getDerivativeId()), String.valueOf(mConfiguredCar.getPrice()));
            Utils.openWebPage(getActivity(), financeCalculatorUrl, TransitionStyle.RIGHT_SLIDE_IN);
        } else if (trackingLabel.equalsIgnoreCase(getString(R.string.get_a_brochure))) {
            String getABrochureUrl = getString(R.string.url_get_a_brochure);
            Utils.openWebPage(getActivity(), getABrochureUrl, TransitionStyle.RIGHT_SLIDE_IN);
        } else if (trackingLabel.equalsIgnoreCase(getString(R.string.find_a_retailer))) {
            Intent intent = new Intent(mActivity, FindRetailerActivity.class);
            intent.putExtra("show_detail_screen", true);
            mActivity.startActivity(intent);
        } else {
            openSubPage(ConfigurationDetailsFragment.newInstance(mConfiguredCar.getId()), ConfiguredCarContentActivity.FragmentType.CONFIGURATION);
        }
    }

    @Override
    public void onChange(ConfiguredCar configuredCar) {
        // A null argument means the observed car was deleted from the store.
        Log.d("Car changed: " + (configuredCar == null ? (mConfiguredCar.getDisplayName() + " DELETED!") : (configuredCar.getDisplayName() + " UPDATED!")));
        if (configuredCar == null) {
            Toast.makeText(getActivity(), R.string.car_non_longer_exists, Toast.LENGTH_LONG).show();
            // The car is gone, so the fragment leaves for the navigation screen and closes itself.
            NavigationActivity.startActivity(getActivity());
            finish();
        } else {
            // An update only replaces the held car. The views keep their current values until
            // bindCarDetails runs again.
            mConfiguredCar = configuredCar;
        }
    }

    /**
     * In dual mode the fragment goes into the right-hand pane, and fragmentType is not used.
     * Otherwise a content activity is started with the type, car id, name and colour, and the
     * fragment instance is not used. A null for whichever argument applies means nothing opens.
     */
    private void openSubPage(VWFragment fragment, ConfiguredCarContentActivity.FragmentType fragmentType) {
        if (CarDashboardActivity.IS_DUAL_MODE) {
            if (fragment != null) {
                VWActivity activity = (VWActivity) getActivity();
                activity.addFragment(fragment, R.id.dashboard_content_right, VWFragment.class.getSimpleName());
            }
        } else if (fragmentType != null) {
            Intent intent = new Intent(mActivity, ConfiguredCarContentActivity.class);
            intent.putExtra(ConfiguredCarContentActivity.TARGET_FRAGMENT, fragmentType);
            intent.putExtra(ConfiguredCarContentActivity.KEY_CAR_ID, carId);
            intent.putExtra(ConfiguredCarContentActivity.KEY_CAR_NAME, mConfiguredCar.getName());
            intent.putExtra(ConfiguredCarContentActivity.KEY_TOOLBAR_BACKGROUND, mCarColor);
            startActivity(intent);
        }
    }

    private void fetchConfigurationShortLink() {
        // The six car fields fill the target path segments in this order: model, trim, derivative
        // id, paint, upholstery, options.
        String url = String.format("https://www.carmaker.example/s/ref/getShortUrl?targetUrl=http://carmaker.example/configurator/%s/configure/overview/%s/%s/%s/%s/%s",
                mConfiguredCar.getModel(),
                mConfiguredCar.getTrim(),
                mConfiguredCar.getDerivativeId(),
                mConfiguredCar.getPaint(),
                mConfiguredCar.getUpholstery(),
                mConfiguredCar.getOptions());
        // A GET request whose response is parsed as a plain string, sent through the default
        // request provider.
        RestRequest.Builder requestBuilder = new RestRequest.Builder()
                .setActivity(mActivity)
                .setParserClass(VWStringParser.class)
                .setUrl(url)
                .setMethod(Request.Method.GET)
                .setProvider(new DefaultRequestProvider())
                .setCallback(new RestResultCallback<String>() {
                    @Override
                    public void onResponse(RestResponse<String> response) {
                        // A null or empty response is ignored and the footer keeps its current
                        // state.
                        if (response != null && !Utils.isNullOrEmpty(response.getData())) {
                            try {
                                // only accept the response if it is a well-formed URL
                                URL shortUrl = new URL(response.getData());
                                String urlString = response.getData();
                                // The link is set on the car object held in memory, then only the
                                // footer link views are rebound.
                                mConfiguredCar.setShortLink(urlString);
                                ConfiguredCarDashboardFragment.this.bindShortlink();
                            } catch (MalformedURLException e) {
                                Log.e("Error: Found malformed short link", e);
                            }
                        }
                    }

                    @Override
                    public void onError(RestResponse<String> error) {

                    }
                });
        RestHelper.getInstance().requestAsync(requestBuilder);
    }

    @Override
    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        Intent intent = new Intent(mActivity, VWIdAuthenticationActivity.class);
        startActivityForResult(intent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == VWRequestCode.CONFIGURED_CAR_SHORT_LINK.getCode()) {
            // The fetch is repeated only when authentication reports success; other results leave
            // the link unchanged.
            if (resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
                fetchConfigurationShortLink();
            }
        }
    }

    /**
     * Phone hero evaluator: it resizes the hero view and also crops and scales the image, so the
     * image widens as the view collapses.
     */
    private class ConfiguredCarHeroImageEvaluator extends IntEvaluator {
        private View view;

        public ConfiguredCarHeroImageEvaluator(View view) {
            this.view = view;
        }

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            // The plain integer interpolation becomes the hero view's height before any image
            // work, so the height is applied even when no image is set yet.
            int evaluation = super.evaluate(fraction, startValue, endValue);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = evaluation;
            view.setLayoutParams(params);

            // get the initial height
            float initialHeight = startValue - endValue;
            // get the current scalable height of hero image
            float clampedHeight = evaluation - endValue;
            // determines the scaling factor of the matrix based on the scroll position of the image
            float scrollPosFactor = 2 - (clampedHeight + initialHeight) / initialHeight;

            Drawable drawable = heroImageView.getDrawable();
            if (drawable == null) {
                // no image set yet
                return evaluation;
            }
            Matrix matrix = new Matrix();
            // When expanding, the factor also runs from 0 to 1, so it is flipped. The adjusted
            // value then equals how collapsed the view is in either direction.
            float scrollPosFactorAdjusted = endValue > startValue ?
                    1 - Math.abs(scrollPosFactor) : Math.abs(scrollPosFactor);
            float rightScale = 0.7f; // base view on 70% of original image width
            // The source crop grows from 70% of the image width when fully expanded to 90% when
            // fully collapsed.
            float leftScale = rightScale +
                    (0.2f * scrollPosFactorAdjusted); // progressively increase the image width
            // With an image of 1000x500, a view 900 wide and leftScale 0.7: width1 is 700 and
            // height2 is 900/700*500, about 642.9. The crop fills the view width and keeps its
            // aspect ratio.
            float width1 = drawable.getIntrinsicWidth() * leftScale;
            float height2 = heroImageView.getWidth() / width1 * drawable.getIntrinsicHeight();
            float width2 = heroImageView.getWidth();

            // A slight Y offset of the image compensates for the free space
            // vacated when the picture grows and shrinks.
            float height0 = Math.abs(height2 -
                    (heroImageView.getWidth() / (drawable.getIntrinsicWidth() * rightScale) *
                            drawable.getIntrinsicHeight())) / 1.5f;
            float width0 = 0;

            // The crop always starts at the image's left edge and covers its full height.
            RectF src = new RectF(0, 0, width1, drawable.getIntrinsicHeight());
            RectF dst = new RectF(width0, height0, width2, height2 + height0);

            // FILL maps the crop exactly onto the target rectangle; both keep the same aspect
            // ratio, so the image is not distorted.
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
            heroImageView.setImageMatrix(matrix);
            return evaluation;
        }
    }

}
