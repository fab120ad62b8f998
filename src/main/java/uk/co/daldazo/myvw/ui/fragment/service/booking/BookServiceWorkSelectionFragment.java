/*
 * Runs the work-selection step of a service booking. On setup it POSTs the current car's details
 * to a work-required endpoint and splits the reply into emissions, seasonal, service, MOT,
 * recommended, routine and unplanned sections, each built as radio groups or checkbox rows. A
 * service or offer whose id appears in one of the car's polks with a due date before a cutoff 31
 * days ahead counts as predicted, and it is expanded or preselected. Radio, checkbox and most
 * section-toggle changes call updateBottomModule, which recomputes the estimated price, enables
 * the next button and writes the current selections into the BookServiceDataHolder singleton. A
 * 401 on the fetch renews the token and refetches through onActivityResult.
 */
package uk.co.daldazo.myvw.ui.fragment.service.booking;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.WorkRequired;
import uk.co.daldazo.myvw.model.cars.AfterSalesPolk;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.CurrentCar;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.WorkRequiredParser;
import uk.co.daldazo.myvw.rest.provider.IBaseProvider;
import uk.co.daldazo.myvw.rest.provider.SimpleJsonProvider;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.service.auth.VWIDAuthenticationCallback;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.service.booking.Service;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.booking.BookServiceActivity;
import uk.co.daldazo.myvw.ui.customview.CustomRadioButtonGroup;
import uk.co.daldazo.myvw.ui.customview.CustomRadioButtonRow;
import uk.co.daldazo.myvw.ui.customview.ExpandableViewGroup;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.widget.TypefaceEditText;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.ErrorMap;
import uk.co.daldazo.myvw.util.Utils;

public class BookServiceWorkSelectionFragment extends VWFragment implements View.OnClickListener {

    /**
     * Listener for the single-entry MOT radio group. Info clicks are forwarded with the MOT title
     * string in place of the row's own data, and any check change reprices the booking.
     */
    private CustomRadioButtonGroup.CheckedChangeListener mMotChangeListener = new CustomRadioButtonGroup.CheckedChangeListener() {
        @Override
        public void onInfoClicked(View view, String data, String str) {
            radioButtonRowListener.onInfoClicked(view, getString(R.string.mot), str);
        }

        @Override
        public void onCheckedChanged(String data, double price, boolean isFromSelection) {
            updateBottomModule();
        }
    };

    /**
     * Listener for the service radio group built in bindService. Both callbacks go through the
     * same paths as checkbox rows, so a new service choice reprices at once.
     */
    private CustomRadioButtonGroup.CheckedChangeListener mServiceChangeListener = new CustomRadioButtonGroup.CheckedChangeListener() {
        @Override
        public void onInfoClicked(View view, String data, String str) {
            radioButtonRowListener.onInfoClicked(view, data, str);
        }

        @Override
        public void onCheckedChanged(String data, double price, boolean isFromSelection) {
            updateBottomModule();
        }
    };


    private Retailer mRetailer;
    /**
     * Set on both the service and MOT sections. getBundlePrice, getRegularPrice and
     * getSelectedWorkOptions all read isExpanded, so expanding or collapsing either one changes
     * which prices and items count.
     */
    private ExpandableViewGroup.OnViewToggled mServiceMotToggledListener = new ExpandableViewGroup.OnViewToggled() {
        @Override
        public void toggled(boolean isExpand) {
            updateBottomModule();
        }
    };
    /**
     * Shared by every radio group that addRadioGroup creates for the emissions, seasonal,
     * recommended, routine and unplanned rows.
     */
    private CustomRadioButtonGroup.CheckedChangeListener checkedChangeListener = new CustomRadioButtonGroup.CheckedChangeListener() {
        @Override
        public void onInfoClicked(View view, String data, String str) {
            radioButtonRowListener.onInfoClicked(view, data, str);
        }

        @Override
        public void onCheckedChanged(String data, double price, boolean isFromSelection) {
            updateBottomModule();
        }
    };
    /**
     * Used directly by checkbox rows, and the target the other listeners forward info clicks to.
     * It assumes the host activity is a VWActivity.
     */
    private CustomRadioButtonRow.RadioButtonRowListener radioButtonRowListener = new CustomRadioButtonRow.RadioButtonRowListener() {
        @Override
        public void onInfoClicked(View view, String data, String str) {
            ((VWActivity) getActivity()).showInformationActivity(data, str);
        }

        @Override
        public void onCheckedChanged(CompoundButton view, String data, double price, boolean isFromSelection) {
            updateBottomModule();
        }
    };

    /**
     * Toggle listener for the emissions, seasonal, recommended and unplanned sections. The routine
     * section is always expanded and never gets a toggle listener.
     */
    private ExpandableViewGroup.OnViewToggled mSectionToggledListener = new ExpandableViewGroup.OnViewToggled() {
        @Override
        public void toggled(boolean isExpand) {
            updateBottomModule();
        }
    };
    private BookServiceActivity mActivity;
    private ExpandableViewGroup serviceExpandableView;
    private ExpandableViewGroup motExpandableView;
    private ExpandableViewGroup emissionsExpandableView;
    private CustomRadioButtonGroup mServiceRadioGroup;
    private ExpandableViewGroup seasonalChecksExpandableView;
    private ExpandableViewGroup recommendedWorkExpandableView;
    private ExpandableViewGroup routineWorkExpandableView;
    private ExpandableViewGroup unplannedWorkExpandableView;
    private TextView estimatedPriceTextView;
    private TextView estimatedPriceCopyTextView;
    /**
     * Written only by updateBottomModule, then read by setFooterText and saved as the total price
     * by saveWorkSelections.
     */
    private double estimatedPrice;
    private TypefaceEditText commentsEditText;
    private TextView inputTextCount;
    /**
     * Sets both the input length filter and the starting value of the remaining-characters
     * counter.
     */
    private int MAX_CHARACTERS = 150;
    /**
     * The entries of the first service-and-MOT row whose job code is MIN, MAJ, MINMOT, MAJMOT or
     * FUL. The radio buttons and the bundle lookup both draw on this list.
     */
    private List<Service> mServiceList;
    /**
     * The first row of the service-and-MOT reply, unfiltered. getSelectedWorkOptions scans it for
     * the MINMOT and MAJMOT bundle entries.
     */
    private List<Service> servicesAndMots;
    private List<Service> mPredictedServices;
    /**
     * Stays null unless the MOT entry is predicted. bindMOTs expands the MOT section only when
     * this list is non-empty.
     */
    private List<Service> mPredictedMOTs;
    private Service mMotService;
    private View mCannotSeePricesButton;
    /**
     * Cutoff for isPredicted. A polk due date strictly before it marks a service as predicted.
     */
    private Date nextMonth;
    private View estimatedPriceSection;
    private List<List<Service>> mSeasonalOffers;
    private List<Service> mPredictedSeasonalOffers;

    /**
     * Rows moved out of the routine and unplanned lists because the first service in the row is
     * predicted.
     */
    private List<List<Service>> mRecomendedWorks;
    private List<List<Service>> mRoutineWorks;
    private List<List<Service>> mUnplannedWorks;
    private List<List<Service>> mEmissionsServices;

    /**
     * A service list holding exactly one entry with this service id is handled as a fixed service.
     * No radio buttons are bound for it, and it is added whenever the service section is expanded.
     */
    private static final int SERVICE_ID = 41;
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shows the remaining characters. For example, 30 typed characters show 120. The
            // length filter stops typing at 150, so typed input cannot push the count below zero.
            int currentSize = commentsEditText.getText() != null ? commentsEditText.getText().length() : 0;
            inputTextCount.setText(String.valueOf((MAX_CHARACTERS - currentSize)));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public static BookServiceWorkSelectionFragment newInstance() {
        return new BookServiceWorkSelectionFragment();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_book_service_work_selecton;
    }

    /**
     * Order matters here. mActivity must be set before updateBottomModule, which calls
     * mActivity.setNextButton. The retailer must be read before its fixed-price flag decides
     * whether the price section is shown.
     */
    @Override
    public void initViewControllers(View rootView, Bundle savedInstanceState) {
        VWAnalyticsTrackers.getInstance().trackState("service-booking/work-selection", "service-booking");
        if (BookServiceDataHolder.getInstance().getCar() != null) {
            // The retailer comes from the car in the booking data holder. Its fixed-price flag
            // later chooses the info copy and is passed to every bindServices call.
            mRetailer = BookServiceDataHolder.getInstance().getCar().getRetailer();
        }

        this.mActivity = (BookServiceActivity)this.getActivity();

        serviceExpandableView = rootView.findViewById(R.id.service_expandable);
        emissionsExpandableView = rootView.findViewById(R.id.emissions_expandable);
        seasonalChecksExpandableView = rootView.findViewById(R.id.seasonal_expandable);
        motExpandableView = rootView.findViewById(R.id.mot_expandable);

        recommendedWorkExpandableView = rootView.findViewById(R.id.recommended_work_expandable);
        routineWorkExpandableView = rootView.findViewById(R.id.routine_work_expandable);
        unplannedWorkExpandableView = rootView.findViewById(R.id.wear_and_tear_expandable);
        estimatedPriceTextView = rootView.findViewById(R.id.estimated_price);
        estimatedPriceCopyTextView = rootView.findViewById(R.id.estimated_price_copy);
        estimatedPriceSection = rootView.findViewById(R.id.book_service_estimated_price_section);

        inputTextCount = rootView.findViewById(R.id.input_text_count);
        // Starts the counter at the full 150 before anything is typed. The text watcher only
        // updates it once the text changes.
        inputTextCount.setText(String.valueOf(MAX_CHARACTERS));
        commentsEditText = rootView.findViewById(R.id.problem_description);
        commentsEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_CHARACTERS)});

        // Tint the edit text background with the divider colour
        commentsEditText.getBackground().setColorFilter(getResources().getColor(R.color.divider), PorterDuff.Mode.SRC_ATOP);
        // The watcher is attached after the length filter, so the count it reads has already been
        // truncated to MAX_CHARACTERS.
        commentsEditText.addTextChangedListener(textWatcher);

        //Make these always open
        recommendedWorkExpandableView.setIsExpandable(false);
        recommendedWorkExpandableView.expand();

        // Recommended and routine sections are made non-collapsible and expanded.
        // getSelectedWorkOptions(ExpandableViewGroup) returns nothing for a collapsed group, so
        // their checked rows always count.
        routineWorkExpandableView.setIsExpandable(false);
        routineWorkExpandableView.expand();

        rootView.findViewById(R.id.about_price_match).setOnClickListener(this);
        mCannotSeePricesButton = rootView.findViewById(R.id.why_cant_see_price);
        mCannotSeePricesButton.setOnClickListener(this);

        // The next 31 days:
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 31);
        // Hour, minute and second are zeroed, so the cutoff is the start of the day 31 days ahead.
        // A due date later that same day is not before it and is not predicted. Milliseconds keep
        // their current value.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        nextMonth = cal.getTime();

        // Retailers without fixed-price service get no estimated-price section. The same flag is
        // passed to bindServices as the second argument for every group.
        if (!mRetailer.isFixedPriceService()) {
            estimatedPriceSection.setVisibility(View.GONE);
        }

        // Runs before any work rows exist, so the price and next-button state reflect the empty
        // sections until bindWorkItems fills them.
        updateBottomModule();

        fetchWorkSelection();
    }

    /**
     * Both buttons open the information screen. The why-can't-I-see-prices copy differs for
     * retailers that are not on fixed-price service.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_price_match:
                ((VWActivity)getActivity()).showInformationActivity(getString(R.string.price_match_guarantee), getString(R.string.price_match_copy));
                break;
            case R.id.why_cant_see_price:
                String copy = !mRetailer.isFixedPriceService() ?
                        getString(R.string.why_cant_i_see_price_copy_optedout) :
                        getString(R.string.why_cant_i_see_price_copy);
                ((VWActivity)getActivity()).showInformationActivity(getString(R.string.why_cant_i_see_any_price), copy);
                break;
            default:
                break;
        }
    }

    /**
     * saveWorkSelections stores the selections into the data holder whether or not any exist. The
     * step only advances when at least one work option is selected; otherwise a toast is shown and
     * false is returned.
     */
    @Override
    public boolean onNextButtonTapped() {
        if (saveWorkSelections()) {
            return true;
        } else {
            Toast.makeText(mActivity, R.string.the_workoption_is_required, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Fetch work selection information from service. On a 401 the user is re-authenticated and the fetch is retried
     */
    private void fetchWorkSelection() {
        // The progress bar stays up until one of the two callbacks hides it. The POST body comes
        // from getWorkSelectionRequestProvider.
        mActivity.showProgressBar();

        String url = FeedConfig.get("api/user/booking/work-required");
        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(mActivity)
                .setParserClass(WorkRequiredParser.class)
                .setUrl(url)
                .setMethod(Request.Method.POST)
                .setProvider(getWorkSelectionRequestProvider())
                .setCallback(new RestResultCallback<WorkRequired>() {
                    @Override
                    public void onResponse(RestResponse<WorkRequired> response) {
                        mActivity.hideProgressBar();
                        // The data may be null. bindWorkItems treats null like an empty reply and
                        // leaves the step.
                        bindWorkItems(response.getData());
                    }

                    @Override
                    public void onError(RestResponse error) {
                        mActivity.hideProgressBar();
                        // The progress bar is hidden first in all cases. The isAdded check then
                        // skips getString and activity work once the fragment has been detached.
                        if (!isAdded()) {
                            return;
                        }
                        // A 401 is recognised only when Volley supplied a network response. A
                        // missing response, such as no connectivity, falls through to the message
                        // path below.
                        if (error != null && error.volleyError != null && error.volleyError.networkResponse != null
                                && error.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.BOOK_SERVICE_WORK_FETCH_SELECTION);
                        } else {
                            // The message is chosen in this order: server error codes mapped
                            // through the booking work-selection map, then the network-unavailable
                            // code, then the generic network error. Every non-401 failure shows a
                            // toast and leaves the step with onBackPressed.
                            Map<String, Integer> errorMap = ErrorMap.getBookingWorkSelectionMap();
                            String errorMessage = null;
                            if (error != null) {
                                if (error.getErrors() != null) {
                                    errorMessage = ErrorMap.getErrorMessage(mActivity, errorMap, error.getErrors());
                                }
                                if (errorMessage == null && error.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                                    errorMessage = getString(R.string.network_error);
                                }
                            }
                            if (Utils.isNullOrEmpty(errorMessage)) {
                                errorMessage = getString(R.string.network_error);
                            }
                            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
                            mActivity.onBackPressed();
                        }
                    }
                });

        RestHelper.getInstance().requestAsync(builder);
    }

    /**
     * prepareListData must run first because every bind method reads the fields it fills.
     * updateBottomModule runs after the service and MOT sections are bound, and before the
     * recommended, routine and unplanned sections are.
     */
    private void bindWorkItems(WorkRequired workRequired) {
        if (!isAdded()) {
            return;
        }

        // Emissions services are not part of this emptiness test. A reply that carries only
        // emissions services is treated as empty, and the user is sent back.
        if(workRequired == null ||
                (Utils.isNullOrEmpty(workRequired.getRoutineWorks()) &&
                Utils.isNullOrEmpty(workRequired.getServiceAndMot()) &&
                Utils.isNullOrEmpty(workRequired.getUnPlannedWorks()) &&
                Utils.isNullOrEmpty(workRequired.getSeasonalOffers()))){
            Toast.makeText(mActivity, R.string.we_could_not_load_works, Toast.LENGTH_SHORT).show();
            mActivity.onBackPressed();
            return;
        }

        // The why-can't-I-see-prices button is shown only when the reply reports at least one
        // unpriced work item.
        boolean shouldShowWhyCantSee = workRequired.hasUnpricedWorkItem();
        mCannotSeePricesButton.setVisibility(shouldShowWhyCantSee ? View.VISIBLE : View.GONE);

        prepareListData(workRequired);

        bindEmissionsServices();
        bindSeasonalOffers();
        bindService();
        bindMOTs();
        updateBottomModule();

        bindRecommendedWorks();
        bindRoutineWorks();
        bindUnplannedWorks();
    }

    /**
     * Builds the JSON body from the held car and retailer. The engineCode key is filled from
     * getEngineNumber. isLease is sent as the string "true" or "false", depending on whether a
     * leased company name is held.
     */
    private IBaseProvider getWorkSelectionRequestProvider() {
        CurrentCar currentCar = BookServiceDataHolder.getInstance().getCar();
        CarDetails carDetails = currentCar.getCarDetails();

        SimpleJsonProvider provider = new SimpleJsonProvider();
        HashMap<String, Object> methods = new HashMap<String, Object>();
        methods.put("fuelType", carDetails.getFuelType());
        methods.put("transmission", carDetails.getTransmission());
        methods.put("engineCapacity", carDetails.getEngineCapacity());
        methods.put("engineCode", carDetails.getEngineNumber());
        methods.put("year", carDetails.getYear());
        methods.put("derivative", carDetails.getDerivative());
        methods.put("dealerNumber", currentCar.getRetailer().getDealerNo());
        methods.put("vin", currentCar.getCarDetails().getVin());
        methods.put("isLease", String.valueOf(!Utils.isNullOrEmpty(BookServiceDataHolder.getInstance().getLeasedCompanyName())));
        provider.init(methods);
        return provider;
    }

    /**
     * Splits the reply into the section fields. A routine or unplanned row is treated as
     * recommended when its first service is predicted. For example, routine rows [[A],[B,C]] with
     * A predicted become recommended [[A]] and routine [[B,C]].
     */
    private void prepareListData(WorkRequired workRequired) {

        if (workRequired == null) {
            return;
        }

        final List<AfterSalesPolk> polks = BookServiceDataHolder.getInstance().getCar().getPolks();

        mRecomendedWorks = new ArrayList<>();
        // These four fields hold the reply's own lists rather than copies. The removeAll calls
        // below and the None entries that addRadioGroup appends change them in place.
        mEmissionsServices = workRequired.getEmissionsServices();
        mSeasonalOffers = workRequired.getSeasonalOffers();
        mRoutineWorks = workRequired.getRoutineWorks();
        mUnplannedWorks = workRequired.getUnPlannedWorks();

        Utils.IPredicate polkPredicate = new Utils.IPredicate<List<Service>>() {
            @Override
            public boolean apply(List<Service> service) {
                return !Utils.isNullOrEmpty(service) && isPredicted(service.get(0), polks);
            }
        };

        mRecomendedWorks.addAll(Utils.filter(mRoutineWorks, polkPredicate));
        mRecomendedWorks.addAll(Utils.filter(mUnplannedWorks, polkPredicate));

        // removeAll matches rows with List.equals. Any routine or unplanned row equal to a
        // recommended row is dropped, including a row that appears in both lists.
        mRoutineWorks.removeAll(mRecomendedWorks);
        mUnplannedWorks.removeAll(mRecomendedWorks);

        mPredictedSeasonalOffers = new ArrayList<>();
        // Seasonal offers are checked one service at a time rather than one row at a time. Their
        // rows stay in place, and bindSeasonalOffers later ticks the predicted ones.
        if (mSeasonalOffers != null) {
            for (List<Service> row : mSeasonalOffers) {
                for (Service service : row) {
                    if (isPredicted(service, polks)) {
                        mPredictedSeasonalOffers.add(service);
                    }
                }
            }
        }

        List<List<Service>> servicesMotsList = workRequired.getServiceAndMot();
        // Without service-and-MOT data the method returns here. The service, MOT and
        // predicted-service fields keep whatever values they held before, which is null on a first
        // run.
        if (Utils.isNullOrEmpty(servicesMotsList)) {
            return;
        }

        // Only the first service-and-MOT row is used. Any further rows are ignored.
        servicesAndMots = servicesMotsList.get(0);

        //Get the MOT
        for (Service service : servicesAndMots) {
            // The first entry with job code MOT, in any case, becomes the MOT. Later MOT entries
            // are ignored.
            if ("MOT".equalsIgnoreCase(service.getJobCode())) {
                mMotService = service;
                break;
            }
        }

        mServiceList = (List<Service>) Utils.filter(servicesAndMots,
                new Utils.IPredicate<Service>() {
                    @Override
                    public boolean apply(Service service) {
                        return
                                "MIN".equalsIgnoreCase(service.getJobCode())
                                        || "MAJ".equalsIgnoreCase(service.getJobCode())
                                        || "MINMOT".equalsIgnoreCase(service.getJobCode())
                                        || "MAJMOT".equalsIgnoreCase(service.getJobCode())
                                        || "FUL".equalsIgnoreCase(service.getJobCode());
                    }
                });
        //Services that are due within the next month
        mPredictedServices = (List<Service>) Utils.filter(mServiceList, new Utils.IPredicate<Service>() {
            // Keeps the service entries due before the cutoff. bindService expands the section for
            // the first one and tries to select it.
            @Override
            public boolean apply(Service service) {
                return isPredicted(service, polks);
            }
        });

        if (mMotService != null && isPredicted(mMotService, polks)) {
            mPredictedMOTs = new ArrayList<>();
            mPredictedMOTs.add(mMotService);
        }
    }

    private boolean isPredicted(Service service, List<AfterSalesPolk> polks) {
        //Find the polk with this service in its list
        AfterSalesPolk rightPolk = null;
        // Checks every polk and every id in its retailer-services list without breaking out early.
        // When several polks list the same id, the last one in list order decides the due date.
        for (AfterSalesPolk polk : polks) {
            int[] constraints = polk.getRetailerServices();
            for (int constraint : constraints) {
                if (service.getServiceId() == constraint) {
                    rightPolk = polk;
                }
            }
        }
        // A service that no polk lists is never predicted.
        if (rightPolk == null) {
            return false;
        }

        //Check if it is due in the next month
        return rightPolk.getEventDueDateMod().before(nextMonth);
    }

    /**
     * Emissions rows use shouldAddNone false, but bindWorksRows still adds a None option to
     * multi-option rows when there is more than one row. The section is expanded whenever it has
     * rows.
     */
    private void bindEmissionsServices() {
        emissionsExpandableView.bind(getString(R.string.emission_service_action), null);

        //Put the services into checkbox rows
        emissionsExpandableView.deleteDetailLayoutChildViews();
        emissionsExpandableView.setOnToggledListener(mSectionToggledListener);

        if (!Utils.isNullOrEmpty(mEmissionsServices)) {
            //Modify the condition section to prepend the general copy
            for (int i = 0; i < mEmissionsServices.size(); i++) {
                // Only descriptions that exactly match the given text are rewritten, with the
                // general copy added in front. Because the Service object itself is changed, a
                // second pass no longer matches and the copy is added only once.
                List<Service> servicesList = mEmissionsServices.get(i);
                for (int j = 0; j < servicesList.size(); j++) {
                    Service service = servicesList.get(j);
                    if (service.getPeriodicityDescription().equals("Prices shown apply to certain models.\u00a0Please refer to terms and conditions for full details.")) {
                        service.setPeriodicityDescription("\nIf your vehicle is affected by the N0x emissions issue, you can book your vehicle in for an emissions service action.\n\nPrices shown apply to certain models.\u00a0Please refer to terms and conditions for full details.");
                    }
                }
            }

            bindWorksRows(mEmissionsServices, emissionsExpandableView, false);
            emissionsExpandableView.setVisibility(View.VISIBLE);
            emissionsExpandableView.expand();
            // Refreshes the footer right after binding. The price it shows is the last value
            // updateBottomModule computed.
            setFooterText();
        } else {
            emissionsExpandableView.setVisibility(View.GONE);
        }
    }

    /**
     * Seasonal rows are bound without a forced None option. When any offer is predicted, the
     * section is expanded and the matching rows are ticked, whether they are standalone checkboxes
     * or options inside a radio group.
     */
    private void bindSeasonalOffers() {
        //bind() prepares the UI views

        seasonalChecksExpandableView.bind(getString(R.string.seasonal_checks), null);

        //Put the services into checkbox rows
        seasonalChecksExpandableView.deleteDetailLayoutChildViews();
        seasonalChecksExpandableView.setOnToggledListener(mSectionToggledListener);

        if (!Utils.isNullOrEmpty(mSeasonalOffers)) {
            bindWorksRows(mSeasonalOffers, seasonalChecksExpandableView, false);
            seasonalChecksExpandableView.setVisibility(View.VISIBLE);
        } else {
            seasonalChecksExpandableView.setVisibility(View.GONE);
        }

        if (mPredictedSeasonalOffers == null || mPredictedSeasonalOffers.size() <= 0) {
            return;
        }

        seasonalChecksExpandableView.expand();
        LinearLayout detailsContainer = seasonalChecksExpandableView.getDetailsView();
        for (int rowIndex = 0; rowIndex < detailsContainer.getChildCount(); rowIndex++) {
            View detailsRow = detailsContainer.getChildAt(rowIndex);
            if (detailsRow instanceof CustomRadioButtonRow) {
                CustomRadioButtonRow checkBoxRow = (CustomRadioButtonRow) detailsRow;
                // Row ids are matched against Service.getId of the predicted offers. That is the
                // same id addOptionalCheckBox binds into each checkbox row, and it is not the
                // getServiceId that isPredicted uses.
                if (seasonalOfferIsPredicted(checkBoxRow.getServiceId())) {
                    checkBoxRow.setChecked(true);
                }
            } else if (detailsRow instanceof CustomRadioButtonGroup) {
                CustomRadioButtonGroup row = (CustomRadioButtonGroup) detailsRow;
                for (int i = 0; i < row.getChildCount(); i++) {
                    // Every child of a radio group is cast to CustomRadioButtonRow.
                    CustomRadioButtonRow radioButtonRow = (CustomRadioButtonRow) row.getChildAt(i);
                    if (seasonalOfferIsPredicted(radioButtonRow.getServiceId())) {
                        radioButtonRow.setChecked(true);
                    }
                }
            }
        }
    }

    /**
     * A linear scan over the predicted offers, run once for each bound row.
     */
    private boolean seasonalOfferIsPredicted(int serviceId) {
        for (Service service : mPredictedSeasonalOffers) {
            if (service.getId() == serviceId) {
                return true;
            }
        }
        return false;
    }

    private void bindService() {
        //bind() prepares the UI views
        serviceExpandableView.bind(getString(R.string.service), null, getString(R.string.booking_a_service_and_mot_same_time));

        //Put the services into radio buttons
        serviceExpandableView.deleteDetailLayoutChildViews();
        //Hide if no services
        if (!Utils.isNullOrEmpty(mServiceList)) {
            // With a single fixed service, the group is created and added but has no services
            // bound. The section's info button then shows that service's additional information
            // instead.
            mServiceRadioGroup = new CustomRadioButtonGroup(mActivity);
            mServiceRadioGroup.setCheckedChangeListener(mServiceChangeListener);

            if (mServiceList.size() == 1 && mServiceList.get(0).getServiceId() == SERVICE_ID) {
                if (mServiceList.size() == 1) {
                    serviceExpandableView.setOnInfoClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ((VWActivity)getActivity())
                                    .showInformationActivity(getString(R.string.service), mServiceList.get(0).getAdditionalInformation());
                        }
                    });
                }
            } else {
                List<Service> displayedServices = getServicesToDisplay();
                // The radio buttons follow getServicesToDisplay order. getEnabledService maps the
                // selected index back through the same method, so the two lists must stay in step.
                mServiceRadioGroup.bindServices(displayedServices, !mRetailer.isFixedPriceService());
            }
            serviceExpandableView.addDetailsView(mServiceRadioGroup);
            // Defaults to the first option. The predicted-service block below may override this.
            mServiceRadioGroup.setChecked(0);
            serviceExpandableView.setOnToggledListener(mServiceMotToggledListener);
            serviceExpandableView.setVisibility(View.VISIBLE);

            // Expands the section for the first predicted service. For a non-fixed service, it
            // selects that service's position in the displayed list, using the last match if there
            // are several. If that service is hidden, for example a MINMOT when a MIN exists, the
            // index stays -1.
            if (mPredictedServices.size() > 0) {
                //select predicted
                //Get the id of this service
                int id = mPredictedServices.get(0).getServiceId();

                serviceExpandableView.expand();
                if (id != SERVICE_ID) {
                    List<Service> displayedServices = getServicesToDisplay();
                    int index = -1;
                    for (int i = 0; i < displayedServices.size(); i++) {
                        if (displayedServices.get(i).getServiceId() == id) {
                            index = i;
                        }
                    }
                    mServiceRadioGroup.setChecked(index);
                }
            }
        } else {
            serviceExpandableView.setVisibility(View.GONE);
        }
    }

    /**
     * With no MOT, the method returns mServiceList itself. With an MOT, it hides MINMOT when a MIN
     * exists and MAJMOT when a MAJ exists, because getBundlePrice and getSelectedWorkOptions
     * derive the bundle from the base choice. For example, [MIN, MAJ, MINMOT, FUL] with an MOT
     * shows [MIN, MAJ, FUL].
     */
    private List<Service> getServicesToDisplay() {
        List<Service> result = new ArrayList<>();
        if (mMotService == null) {
            return mServiceList;
        }
        boolean foundMinor = false;
        boolean foundMajor = false;
        for (Service service : mServiceList) {
            if ("MIN".equalsIgnoreCase(service.getJobCode())) {
                foundMinor = true;
            } else if ("MAJ".equalsIgnoreCase(service.getJobCode())) {
                foundMajor = true;
            }
        }
        for (Service service : mServiceList) {
            // The two empty branches skip the bundle entries. Only the final else branch adds a
            // service to the result.
            if (("MINMOT".equalsIgnoreCase(service.getJobCode()) && foundMinor)) ;
            else if (("MAJMOT".equalsIgnoreCase(service.getJobCode()) && foundMajor)) ;
            else {
                result.add(service);
            }
        }
        return result;
    }

    /**
     * Binds the MOT as a one-option radio group checked by default. The section is expanded only
     * when the MOT is predicted; otherwise the user expands it to include an MOT.
     */
    private void bindMOTs() {
        //bind() prepares the UI views

        motExpandableView.bind(getString(R.string.mot), null);


        motExpandableView.deleteDetailLayoutChildViews();
        if (mMotService != null) {
            List<Service> motServiceList = new ArrayList<>();
            motServiceList.add(mMotService);
            CustomRadioButtonGroup motRadioGroup = new CustomRadioButtonGroup(mActivity);
            motRadioGroup.setCheckedChangeListener(mMotChangeListener);

            /*Clear the MOT additional information for leased cars*/
            if (!Utils.isNullOrEmpty(BookServiceDataHolder.getInstance().getLeasedCompanyName())) {
                // For leased cars, the additional information is cleared on the shared mMotService
                // object itself. Every later use of that entry sees null.
                if (motServiceList.size() > 0) {
                    motServiceList.get(0).setAdditionalInformation(null);
                }
            }

            motRadioGroup.bindServices(motServiceList, !mRetailer.isFixedPriceService());
            motExpandableView.addDetailsView(motRadioGroup);
            motRadioGroup.setChecked(0);
            motExpandableView.setOnToggledListener(mServiceMotToggledListener);
            motExpandableView.setVisibility(View.VISIBLE);

            if (!Utils.isNullOrEmpty(mPredictedMOTs)) {
                motExpandableView.expand();
            }
        } else {
            motExpandableView.setVisibility(View.GONE);
        }

    }

    /**
     * Returns a bundle price only when both the service and MOT sections are expanded and an entry
     * exists whose job code is the selected job code plus "MOT". For example, MIN selected at 150
     * with MINMOT at 200 gives 200. A bundle priced at zero or less yields 0, so
     * getServiceMotEstimatedPrice falls back to the regular price.
     */
    private double getBundlePrice() {
        boolean motExpanded = motExpandableView.isExpanded();
        boolean serviceExpanded = serviceExpandableView.isExpanded();

        double bundlePrice = 0;
        double enabledSericePrice = 0.0;

        if (!serviceExpanded) {
            return bundlePrice;
        }

        Service enabledService = getEnabledService();

        if (motExpanded && enabledService != null) {
            //Look for job code like <selected job>MOT
            String bundeledCode = enabledService.getJobCode() + "MOT";
            for (Service service : mServiceList) {
                if (bundeledCode.equalsIgnoreCase(service.getJobCode())) {
                    bundlePrice = service.getPrice() > 0 ? service.getPrice() : enabledSericePrice;
                    break;
                }
            }
        }

        return bundlePrice;
    }

    /**
     * The result depends on which sections are expanded. Neither gives 0. MOT only gives the MOT
     * price when it is positive, else 0. With the service expanded, the selected service's price
     * is used when positive, plus the MOT price when the MOT section is expanded. For example, a
     * service at 150 and an MOT at 50 with no bundle give 200.
     */
    private double getRegularPrice() {
        boolean motExpanded = motExpandableView.isExpanded();
        boolean serviceExpanded = serviceExpandableView.isExpanded();

        double motPrice = 0.0;
        double enabledSericePrice = 0.0;

        if (!(serviceExpanded || motExpanded)) {
            return 0;
        }

        if (!serviceExpanded) {
            motPrice = mMotService != null && mMotService.getPrice() > 0 ? mMotService.getPrice() : enabledSericePrice;
            return motPrice;
        }

        Service enabledService = getEnabledService();

        if (motExpanded && mMotService != null) {
            motPrice = mMotService.getPrice();
        }

        return (enabledService != null && enabledService.getPrice() > 0) ? (motPrice + enabledService.getPrice()) : motPrice;
    }

    /**
     * A positive bundle price replaces the separate service and MOT prices. It is never added to
     * them.
     */
    private double getServiceMotEstimatedPrice() {
        double bundlePrice = getBundlePrice();
        return bundlePrice > 0 ? bundlePrice : getRegularPrice();
    }

    /**
     * Returns the currently selected service in the service and mot section
     */
    private Service getEnabledService() {
        // With no radio group yet, index 0 is used. A negative or out-of-range index yields null,
        // which the price methods treat as no selected service.
        int selectedServiceIndex = mServiceRadioGroup != null ? mServiceRadioGroup.getSelectedIndex() : 0;
        List<Service> displayedServices = getServicesToDisplay();
        return (selectedServiceIndex >= 0 && displayedServices.size() > selectedServiceIndex) ? displayedServices.get(selectedServiceIndex) : null;
    }

    /**
     * Recommended rows are bound with a None option on each radio group, then preselectCheckboxes
     * runs on the section. The section is always expanded, since it was made non-collapsible in
     * initViewControllers.
     */
    private void bindRecommendedWorks() {
        //bind() prepares the UI views
        recommendedWorkExpandableView.bind(getString(R.string.recommended_work), null, getString(R.string.recommended_work_hint));

        //Put the services into checkbox rows
        recommendedWorkExpandableView.deleteDetailLayoutChildViews();
        recommendedWorkExpandableView.setOnToggledListener(mSectionToggledListener);

        if (!Utils.isNullOrEmpty(mRecomendedWorks)) {
            bindWorksRows(mRecomendedWorks, recommendedWorkExpandableView, true);
            recommendedWorkExpandableView.setVisibility(View.VISIBLE);
            recommendedWorkExpandableView.expand();

            recommendedWorkExpandableView.preselectCheckboxes();

        } else {
            recommendedWorkExpandableView.setVisibility(View.GONE);
        }
    }

    /**
     * Routine rows get a None option on each radio group. No toggle listener is set because the
     * section was made non-collapsible in initViewControllers.
     */
    private void bindRoutineWorks() {
        //bind() prepares the UI views
        routineWorkExpandableView.bind(getString(R.string.routine_work), null, getString(R.string.routine_work_hint));

        //Put the services into checkbox rows
        routineWorkExpandableView.deleteDetailLayoutChildViews();

        if (!Utils.isNullOrEmpty(mRoutineWorks)) {
            bindWorksRows(mRoutineWorks, routineWorkExpandableView, true);
            routineWorkExpandableView.setVisibility(View.VISIBLE);
        } else {
            routineWorkExpandableView.setVisibility(View.GONE);
        }
    }

    /**
     * Unplanned rows get a None option on each radio group. This section can still be collapsed,
     * and its selections stop counting while it is collapsed.
     */
    private void bindUnplannedWorks() {
        //bind() prepares the UI views
        unplannedWorkExpandableView.bind(getString(R.string.wear_and_tear), null, getString(R.string.unplanned_maintenance_covers_items));

        //Put the services into checkbox rows
        unplannedWorkExpandableView.deleteDetailLayoutChildViews();
        unplannedWorkExpandableView.setOnToggledListener(mSectionToggledListener);

        if (!Utils.isNullOrEmpty(mUnplannedWorks)) {
            bindWorksRows(mUnplannedWorks, unplannedWorkExpandableView, true);
            unplannedWorkExpandableView.setVisibility(View.VISIBLE);
        } else {
            unplannedWorkExpandableView.setVisibility(View.GONE);
        }
    }

    /**
     * A row becomes a radio group if any of its services is a radio option; otherwise it becomes
     * checkbox rows. Every row except the last gets a bottom margin. A radio row gets a None
     * option when shouldAddNone is set, or when it has several options and there are several rows.
     * For example, two rows of two radio options each get None even when shouldAddNone is false.
     */
    private void bindWorksRows(List<List<Service>> servicesList, ExpandableViewGroup parentGroup, boolean shouldAddNone) {
        for (int i = 0; i < servicesList.size(); i++) {
            List<Service> services = servicesList.get(i);
            boolean addMargin = i != servicesList.size() - 1;

            if (isRadioGroup(services)) {
                // The label is "None" for a single-option group and "None of these" otherwise.
                String noneString = services.size() == 1 ? getString(R.string.none) : getString(R.string.none_of_these);

                addRadioGroup(parentGroup, noneString, services, addMargin,
                        shouldAddNone || (services.size() > 1 && servicesList.size() > 1));
            } else {
                addOptionalCheckBox(parentGroup, services, addMargin);
            }
        }
    }

    /**
     * Returns true if this list should be treated as a radio group, as opposed to a list of optionals
     */
    private boolean isRadioGroup(List<Service> service) {
        for (Service service1 : service) {
            if (service1.isRadio()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The None entry is appended to the caller's own row list with id -1 and is then checked by
     * default. Because getSelectedWorkOptions(ExpandableViewGroup) only takes ids above 0, None
     * never counts as selected work. Without a None option, the first option is checked.
     */
    private void addRadioGroup(ExpandableViewGroup parent, String noneCopy, List<Service> services, boolean addMargin, boolean addNone) {
        if (addNone) {
            Service none = new Service();
            none.setName(noneCopy);
            none.setId(-1);
            services.add(none);
        }
        CustomRadioButtonGroup importantNoticeRadioGroup = new CustomRadioButtonGroup(mActivity);
        importantNoticeRadioGroup.setCheckedChangeListener(checkedChangeListener);
        importantNoticeRadioGroup.bindServices(services, !mRetailer.isFixedPriceService());
        parent.addDetailsView(importantNoticeRadioGroup);

        if (addNone) {
            importantNoticeRadioGroup.setChecked(services.size() - 1);
        } else {
            importantNoticeRadioGroup.setChecked(0);
        }

        // The 20dp bottom margin separates this group from the next row in the section.
        if (addMargin) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) importantNoticeRadioGroup.getLayoutParams();
            layoutParams.bottomMargin = DeviceUtils.dpToPx(mActivity, 20f);
            importantNoticeRadioGroup.setLayoutParams(layoutParams);
        }
    }

    /**
     * Each service becomes its own checkbox row on a white background. Only the last row of the
     * group gets the 20dp margin, which separates groups without spacing the rows inside one
     * group.
     */
    private void addOptionalCheckBox(ExpandableViewGroup parent, List<Service> services, boolean addMargin) {
        CustomRadioButtonRow customRadioButtonRow = null;
        for (Service service : services) {
            customRadioButtonRow = new CustomRadioButtonRow(mActivity);
            customRadioButtonRow.setBackgroundColor(getResources().getColor(R.color.daisy_white));
            customRadioButtonRow.setIsCheckBox(true);
            customRadioButtonRow.bindData(service.getId(), service.getName(), service.getPeriodicityDescription(), service.getAdditionalInformation(), service.getPrice(), service);
            customRadioButtonRow.setRadioButtonRowListener(radioButtonRowListener);
            parent.addDetailsView(customRadioButtonRow);
        }

        if (addMargin && customRadioButtonRow != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) customRadioButtonRow.getLayoutParams();
            layoutParams.bottomMargin = DeviceUtils.dpToPx(mActivity, 20f);
            customRadioButtonRow.setLayoutParams(layoutParams);
        }
    }

    /**
     * Sums the prices of the selected emissions, seasonal, recommended, routine and unplanned
     * items, then adds the service and MOT estimate. Both getSelectedWorkAndChecks and
     * getSelectedWorkOptions write to the data holder, so each update also refreshes the stored
     * selections. For example, a seasonal item at 20, a routine item at 35 and a service at 150
     * show 205.
     */
    private void updateBottomModule() {

        List<Service> services = getSelectedWorkAndChecks();
        estimatedPrice = 0;
        for (Service service : services) {
            estimatedPrice += service.getPrice();
        }

        estimatedPrice += getServiceMotEstimatedPrice();

        List<Service> selectedWorkOptions = getSelectedWorkOptions();

        // The next button is enabled whenever any work option is selected, including a service or
        // MOT alone.
        mActivity.setNextButton(selectedWorkOptions.size() > 0);

        boolean showFullPrice = true;
        // Any selected option with a negative price hides the figure and shows only the
        // retailer-will-contact copy. Such prices are still added into estimatedPrice, which is
        // what gets saved.
        for (Service selectedWorkOption : selectedWorkOptions) {
            if (selectedWorkOption.getPrice() < 0) {
                showFullPrice = false;
                break;
            }
        }

        if (!showFullPrice) {
            estimatedPriceTextView.setVisibility(View.GONE);
            estimatedPriceCopyTextView.setText(R.string.your_retailer_will_contact_you);
        } else {
            estimatedPriceTextView.setVisibility(View.VISIBLE);
            estimatedPriceTextView.setText(Utils.getFormattedDecimalPrice(estimatedPrice));
            String copy = getString(R.string.this_excludes_any_unpriced_options) + " " + getString(R.string.your_retailer_will_contact_you);
            estimatedPriceCopyTextView.setText(copy);
        }

        setFooterText();

    }

    /**
     * Also called from bindEmissionsServices. It uses the stored estimatedPrice, so it shows the
     * most recent total rather than computing a new one.
     */
    public void setFooterText() {
        String footerText = getString(R.string.osb_text_step_3) + Utils.getFormattedDecimalPrice(estimatedPrice);
        mActivity.setFooterText(footerText, getString(R.string.osb_step_3));
    }

    /**
     * return a list of services with the following order:
     * <p>
     * emissions action
     * seasonal offers
     * mots and services
     * recommended work
     * routine work
     * unplanned work
     */
    private ArrayList<Service> getSelectedWorkOptions() {
        // Service and MOT items are inserted at servicesIndex, the number of selected emissions
        // and seasonal items. That puts them after those items and before recommended work.
        ArrayList<Service> selectedWorks = getSelectedWorkAndChecks();

        int servicesIndex = getSelectedWorkOptions(seasonalChecksExpandableView).size() +
                getSelectedWorkOptions(emissionsExpandableView).size();

        if (serviceExpandableView.isExpanded()) {
           if(mServiceList.size() == 1 && mServiceList.get(0).getServiceId() == SERVICE_ID) {
                // A single fixed service is always added
                selectedWorks.add(servicesIndex, mServiceList.get(0));
               BookServiceDataHolder.getInstance().setSelectedService(getSelectedList(mServiceList.get(0)));
                // The MOTs are inserted at the same index as the fixed service, which shifts the
                // service after them.
                List<Service> motsWork = getSelectedWorkOptions(motExpandableView);
                selectedWorks.addAll(servicesIndex, motsWork);
            } else {
                ArrayList<Service> services = getSelectedWorkOptions(serviceExpandableView);

                // When the MOT section is also expanded and both a service and an MOT are
                // selected, the first row is scanned for a bundle matching the selected service.
                // When one is found, that single bundle entry replaces the separate service and
                // MOT.
                if (motExpandableView.isExpanded()) {
                    ArrayList<Service> mots = getSelectedWorkOptions(motExpandableView);

                    if (mots.size() > 0 && services.size() > 0) {
                        if (servicesAndMots != null && servicesAndMots.size() > 0) {
                            Service minorMot = null, majorMot = null;
                            boolean isMinorFound = false, isMajorFound = false;
                            for (Service service : servicesAndMots) {

                                // A MIN or MAJ entry counts only when it equals the selected job
                                // code. This sets the service type and marks that a matching
                                // bundle may be used.
                                if (service.getJobCode().equalsIgnoreCase("MIN")
                                        && service.getJobCode().equalsIgnoreCase(services.get(0).getJobCode())) {
                                    BookServiceDataHolder.getInstance().setServiceType("Minor");
                                    isMinorFound = true;
                                } else if (service.getJobCode().equalsIgnoreCase("MAJ")
                                        && service.getJobCode().equalsIgnoreCase(services.get(0).getJobCode())) {
                                    BookServiceDataHolder.getInstance().setServiceType("Major");
                                    isMajorFound = true;
                                } else if (service.getJobCode().equalsIgnoreCase("MAJMOT")) {
                                    // regionMatches compares the first three characters without
                                    // regard to case. A selected code that starts with MAJ sets
                                    // the type to Major even when no plain MAJ entry matched.
                                    if (services.get(0).getJobCode().regionMatches(true, 0, "MAJ", 0, 3)) {
                                        BookServiceDataHolder.getInstance().setServiceType("Major");
                                    }
                                    majorMot = service;
                                } else if (service.getJobCode().equalsIgnoreCase("MINMOT")) {
                                    if (services.get(0).getJobCode().regionMatches(true, 0, "MIN", 0, 3)) {
                                        BookServiceDataHolder.getInstance().setServiceType("Minor");
                                    }
                                    minorMot = service;
                                }
                            }
                            // For example, selecting MAJ when the row has MAJ and MAJMOT stores
                            // the MAJMOT entry alone as the selected service. The separate MOT is
                            // not added.
                            if (isMinorFound && minorMot != null) {
                                selectedWorks.add(servicesIndex, minorMot);
                                BookServiceDataHolder.getInstance().setSelectedService(getSelectedList(minorMot));
                            } else if (isMajorFound && majorMot != null) {
                                selectedWorks.add(servicesIndex, majorMot);
                                BookServiceDataHolder.getInstance().setSelectedService(getSelectedList(majorMot));
                            } else {
                                // No bundle found: the service goes at servicesIndex and the MOT
                                // right after it. Each is also stored separately in the data
                                // holder.
                                selectedWorks.addAll(servicesIndex, services);
                                selectedWorks.addAll(servicesIndex + 1, mots);
                                BookServiceDataHolder.getInstance().setSelectedService(services);
                                BookServiceDataHolder.getInstance().setSelectedMots(mots);
                            }
                        } else {
                            selectedWorks.addAll(servicesIndex, services);
                            selectedWorks.addAll(servicesIndex + 1, mots);
                            BookServiceDataHolder.getInstance().setSelectedService(services);
                            BookServiceDataHolder.getInstance().setSelectedMots(mots);
                        }
                    }
                } else {
                    selectedWorks.addAll(servicesIndex, services);
                    BookServiceDataHolder.getInstance().setSelectedService(services);
                }
            }
        } else {
            //if no services, it is just an MOT
            selectedWorks.addAll(servicesIndex, getSelectedWorkOptions(motExpandableView));
        }

        // Selected MOTs are stored in the data holder only on the paths that keep the service and
        // MOT separate.
        return selectedWorks;
    }

    /**
     * Wraps a single service so it can be stored as the selected-service list.
     */
    private ArrayList<Service> getSelectedList(Service data){
        ArrayList<Service> serviceList = new ArrayList<>();
        serviceList.add(data);
        return serviceList;
    }

    /**
     * return a list of services with the following order:
     * <p>
     * emissions action
     * seasonal offers
     * recommended work
     * routine work
     * unplanned work
     */
    private ArrayList<Service> getSelectedWorkAndChecks() {
        // Besides building the list, this stores the emissions flag and the seasonal, routine and
        // unplanned selections in the data holder. Recommended works appear only in the returned
        // list.
        ArrayList<Service> selectedWorks = new ArrayList<>();

        ArrayList<Service> selectedEmissions = getSelectedWorkOptions(emissionsExpandableView);
        selectedWorks.addAll(selectedEmissions);
        BookServiceDataHolder.getInstance().setEmissionsActionAdded(!Utils.isNullOrEmpty(selectedEmissions));

        ArrayList<Service> selectedSeasonalOffers = getSelectedWorkOptions(seasonalChecksExpandableView);
        selectedWorks.addAll(selectedSeasonalOffers);
        BookServiceDataHolder.getInstance().setSelectedSeasonalOffer(selectedSeasonalOffers);

        ArrayList<Service> selectedRecommendedWorks = getSelectedWorkOptions(recommendedWorkExpandableView);
        selectedWorks.addAll(selectedRecommendedWorks);

        ArrayList<Service> selectedRoutineWorks = getSelectedWorkOptions(routineWorkExpandableView);
        selectedWorks.addAll(selectedRoutineWorks);
        BookServiceDataHolder.getInstance().setSelectedRoutineWork(selectedRoutineWorks);

        ArrayList<Service> selectedUnplanned = getSelectedWorkOptions(unplannedWorkExpandableView);
        selectedWorks.addAll(selectedUnplanned);
        BookServiceDataHolder.getInstance().setSelectedUnplannedWorks(selectedUnplanned);

        return selectedWorks;
    }

    /**
     * The price saved is the last value updateBottomModule computed, not a fresh one. The comment
     * text is stored as entered, which the length filter caps at 150 characters.
     */
    private boolean saveWorkSelections() {
        ArrayList<Service> workOptions = getSelectedWorkOptions();
        BookServiceDataHolder.getInstance().setWorkOptions(workOptions);
        String otherChecksNote = commentsEditText.getText().toString();
        BookServiceDataHolder.getInstance().setOtherChecksNote(otherChecksNote);
        BookServiceDataHolder.getInstance().setTotalPrice(estimatedPrice);
        return workOptions.size() > 0;
    }

    /**
     * A collapsed section yields an empty list, so collapsing a section drops its choices from the
     * price and the booking. Only rows with ids above 0 are collected, which leaves out None
     * entries, and checkbox rows must also report isWorkSelected.
     */
    private ArrayList<Service> getSelectedWorkOptions(ExpandableViewGroup expandableViewGroup) {
        ArrayList<Service> selectedWorks = new ArrayList<>();

        if (!expandableViewGroup.isExpanded()) {
            return selectedWorks;
        }

        LinearLayout detailsContainer = expandableViewGroup.getDetailsView();
        for (int rowIndex = 0; rowIndex < detailsContainer.getChildCount(); rowIndex++) {
            View detailsRow = detailsContainer.getChildAt(rowIndex);
            if (detailsRow instanceof CustomRadioButtonGroup) {
                CustomRadioButtonGroup row = (CustomRadioButtonGroup) detailsRow;
                if (row.getSelectedId() > 0) {
                    selectedWorks.add((Service) row.getSelectedRowData());
                }
            } else if (detailsRow instanceof CustomRadioButtonRow) {
                CustomRadioButtonRow row = (CustomRadioButtonRow) detailsRow;
                if (row.isWorkSelected() && row.getSelectedId() > 0) {
                    selectedWorks.add((Service) row.getRowData());
                }
            }
        }
        return selectedWorks;
    }

    /**
     * Renews the access token, falling back to the VW ID sign-in screen; the outcome is delivered
     * to onActivityResult with the given request code
     */
    public void presentVWIDAuthenticationForRequestCode(final VWRequestCode requestCode) {
        // A silent renewal calls onActivityResult directly with the success code, so the retry
        // goes through the same path as a successful sign-in. onSuccessNoMyVWAccount does nothing,
        // so no refetch happens and the progress bar stays hidden.
        VWIDAuthentication.getInstance().renewAccessToken(new VWIDAuthenticationCallback() {
            @Override
            public void onSuccess() {
                onActivityResult(requestCode.getCode(), VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode(), null);
            }

            @Override
            public void onFail() {
                Intent i = new Intent(mActivity, VWIdAuthenticationActivity.class);
                startActivityForResult(i, requestCode.getCode());
            }

            @Override
            public void onFailInvalidToken() {
                Intent i = new Intent(mActivity, VWIdAuthenticationActivity.class);
                startActivityForResult(i, requestCode.getCode());
            }

            @Override
            public void onSuccessNoMyVWAccount() {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful authentication for the work fetch request triggers a refetch. A
        // cancelled or failed sign-in leaves the screen without data.
        if (requestCode == VWRequestCode.BOOK_SERVICE_WORK_FETCH_SELECTION.getCode()) {
            if (resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
                fetchWorkSelection();
            }
        }
    }
}
