/*
 * Runs the vehicle-details step of a service booking. The car is loaded from the local database
 * and stored in the shared BookServiceDataHolder singleton. Either a summary or an edit widget is
 * shown, and the car's service plan is bound to a card or a promo section. When Next is tapped,
 * the switch and field values are written back to the holder. When a different car is picked in
 * the widget, the plan is looked up again, with a one-time network fetch per car id when none is
 * stored locally. A 401 reply opens authentication and the fetch is retried from onActivityResult.
 */
package uk.co.daldazo.myvw.ui.fragment.service.booking;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.Request;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.CarImagePreferences;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.CurrentCar;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.cars.ServicePlan;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.OwnedCarParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.booking.BookServiceActivity;
import uk.co.daldazo.myvw.ui.customview.EditCarWidget;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.ui.utils.TypeFaceStore;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Log;
import uk.co.daldazo.myvw.util.Utils;

/**
 * One fragment handles button clicks, switch toggles and car changes from the edit widget,
 * dispatching each by view id.
 */
public class BookServiceCarDetailsFragment extends VWFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, EditCarWidget.OnCarChangedListener {

    private ViewStub mCarDetailsViewStub;
    private ViewStub mServicePlanViewStub;
    private TextView carNameTextView;
    private TextView carDetailsTextView;
    private BookServiceActivity mActivity;
    private ImageView carThumb;
    private EditCarWidget mEditCarWidget;
    private TextView carDetailsSection;
    private Button carDetailsEditButton;
    /**
     * Set to true only in bindCarDetails when the stored details fail validation; saveFormData
     * copies the widget's car into the holder only while it is true.
     */
    private boolean isEditWidgetShown;
    public ServicePlan servicePlan;
    /**
     * Car ids whose details are already loaded, so onCarChanged does not fetch the same car twice;
     * bindCarDetails replaces the set with one holding the bound car's id.
     */
    private Set<String> downloadReference;
    private View servicePlanView;
    private TextView servicePlanPromo;
    /**
     * The two service-plan switches are looked up only in bindServicePlan's promo branch, so they
     * stay null while an active plan is shown; saveFormData checks for that.
     */
    private SwitchCompat iHaveServicePlanSwitch, interestedInServicePlanSwitch, leasedCarSwitch, extendedWarrantySwitch;
    private Typeface typeface;
    private VWFormInputField companyName, approxMillage;
    /**
     * Pixel size from the dimension resource, applied with COMPLEX_UNIT_PX so it is not scaled a
     * second time.
     */
    private float fontSize;
    /**
     * The car that fetchCarDetails requests; set in onCarChanged and reused when the fetch is
     * retried after authentication.
     */
    private CurrentCar currentCar;


    public static BookServiceCarDetailsFragment newInstance() {
        BookServiceCarDetailsFragment fragment = new BookServiceCarDetailsFragment();
        return fragment;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_book_service;
    }

    /**
     * Each ViewStub is inflated exactly once here, because inflating a stub a second time throws.
     * The car lookup is asynchronous, so every car-dependent binding happens in its callback.
     */
    @Override
    public void initViewControllers(View rootView, Bundle bundle) {

        VWAnalyticsTrackers.getInstance().trackState("service-booking/vehicle-details", "service-booking");
        mActivity = (BookServiceActivity) getActivity();

        mCarDetailsViewStub = (ViewStub) rootView.findViewById(R.id.car_details_stub);
        mServicePlanViewStub = (ViewStub) rootView.findViewById(R.id.service_plan_stub);

        companyName = (VWFormInputField) rootView.findViewById(R.id.company_name);
        // Caps the lease company name at 50 characters.
        companyName.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        companyName.setVisibility(View.GONE);

        approxMillage = (VWFormInputField) rootView.findViewById(R.id.approx_millage);
        // Caps mileage input at 10 characters and turns off long-press, which blocks the text
        // selection and paste menu on the field.
        approxMillage.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        approxMillage.getEditText().setLongClickable(false);

        extendedWarrantySwitch = (SwitchCompat) rootView.findViewById(R.id.i_have_extended_warranty);
        leasedCarSwitch = (SwitchCompat) rootView.findViewById(R.id.i_have_leased_my_car_via);
        rootView.findViewById(R.id.i_have_extended_warranty_info).setOnClickListener(this);
        rootView.findViewById(R.id.i_have_leased_my_car_via_info).setOnClickListener(this);

        typeface = TypeFaceStore.getInstance().getCustomTypeFace(mActivity, "fonts/VWHead-Regular.otf");
        fontSize = getResources().getDimension(R.dimen.text_size_h5);
        leasedCarSwitch.setTypeface(typeface);
        extendedWarrantySwitch.setTypeface(typeface);
        leasedCarSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        extendedWarrantySwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        leasedCarSwitch.setOnCheckedChangeListener(this);
        // inflate() swaps the stub for its layout, so the car views must be found inside the
        // returned view, not the stub.
        View carDetailsView = mCarDetailsViewStub.inflate();

        carNameTextView = (TextView) carDetailsView.findViewById(R.id.car_name_textview);
        carDetailsTextView = (TextView) carDetailsView.findViewById(R.id.car_details);
        carThumb = (ImageView) carDetailsView.findViewById(R.id.car_thumb);

        carDetailsSection = (TextView) rootView.findViewById(R.id.car_details_section);
        carDetailsEditButton = (Button) rootView.findViewById(R.id.edit_button);
        carDetailsEditButton.setOnClickListener(this);

        mEditCarWidget = (EditCarWidget) rootView.findViewById(R.id.edit_car_widget);
        mEditCarWidget.setVisibility(View.GONE);
        servicePlanView = mServicePlanViewStub.inflate();

        // The holder keeps the car that later steps read. When the activity uses a custom
        // retailer, a non-null preferred retailer replaces the car's own before binding, and the
        // binding reads the car back from the holder so the override is shown.
        CarDaoImpl.getInstance().getCarById(OwnedCar.class, mActivity.getCarId()).enqueue(new QueryResultCallback<OwnedCar>() {
            @Override
            public void onQueryDone(OwnedCar model) {
                BookServiceDataHolder.getInstance().setCar(model);
                if (mActivity.usesCustomRetailer()) {
                    Retailer preferredRetailer = BookServiceDataHolder.getInstance().getPreferredRetailer();
                    if (preferredRetailer != null) {
                        BookServiceDataHolder.getInstance().getCar().setRetailer(preferredRetailer);
                    }
                }
                bindCarDetails(BookServiceDataHolder.getInstance().getCar());
            }
        });
    }

    /**
     * A plan counts as active when it is non-null and its end date is not before now; an end date
     * that DateUtils cannot format is treated as not expired. Active plans show the plan card;
     * anything else shows the promo text and the two plan switches.
     */
    private void bindServicePlan(ServicePlan servicePlan1) {
        boolean isExpired = false;
        if (servicePlan1 != null && servicePlan1.getEndDate() != null) {
            Date endDateObj = DateUtils.getFormattedDate(servicePlan1.getEndDate());
            if (endDateObj != null)
                isExpired = endDateObj.before(new Date());
        }
        if (servicePlan1 != null && !isExpired) {
            servicePlanView.findViewById(R.id.service_plan_promo_layout).setVisibility(View.GONE);
            servicePlanView.findViewById(R.id.service_plan_layout).setVisibility(View.VISIBLE);
            servicePlanView.findViewById(R.id.service_plan_layout).setOnClickListener(this);
            final TextView servicePlanName = (TextView) servicePlanView.findViewById(R.id.service_plan_name);
            final TextView servicePlanValidity = (TextView) servicePlanView.findViewById(R.id.service_plan_details);
            // Start and end dates are read as yyyy-MM-dd. A ParseException is caught below,
            // leaving the name and validity text untouched.
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date startDate = inputDateFormat.parse(servicePlan1.getStartDate());
                Date endDate = inputDateFormat.parse(servicePlan1.getEndDate());

                Calendar startCal = Calendar.getInstance();
                startCal.setTime(startDate);

                Calendar endCal = Calendar.getInstance();
                endCal.setTime(endDate);

                Calendar currentDateCal = Calendar.getInstance();
                currentDateCal.setTime(new Date());
                // Whole calendar months between today and the plan's end date
                int monthsLeft = endCal.get(Calendar.MONTH) - currentDateCal.get(Calendar.MONTH) + 12 * (endCal.get(Calendar.YEAR) - currentDateCal.get(Calendar.YEAR));

                // Set to 1 to mark the validity text red; it is only ever set to red here, never
                // back to another colour.
                int color = 0;
                String text;
                // Day of month is ignored. With the end date in month 2 of next year and today in
                // month 10, monthsLeft is 2 - 10 + 12 = 4, which gives the plain text; a value of
                // 0 or 1 gives the renew text and a negative value gives the expired text, both in
                // red.
                if (monthsLeft < 0) {
                    text = getString(R.string.service_plan_valid_until_expired);
                    color = 1;
                } else if (monthsLeft <= 1) {
                    text = getString(R.string.service_plan_valid_until_renew);
                    color = 1;
                } else {
                    text = getString(R.string.service_plan_valid_until);
                }
                if (color == 1)
                    servicePlanValidity.setTextColor(getResources().getColor(R.color.red_negative_progress));
                // The chosen string receives the end date, formatted as dd/MM/yyyy, as its only
                // format argument.
                servicePlanValidity.setText(String.format(text, outputDateFormat.format(endDate)));
                servicePlanName.setText(servicePlan1.getProduct());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // No active plan, so the promo is shown. The switches are looked up, styled and given
            // listeners each time this branch runs.
            servicePlanView.findViewById(R.id.service_plan_promo_layout).setVisibility(View.VISIBLE);
            servicePlanView.findViewById(R.id.service_plan_layout).setVisibility(View.GONE);
            iHaveServicePlanSwitch = (SwitchCompat) servicePlanView.findViewById(R.id.i_have_service_plan);
            interestedInServicePlanSwitch = (SwitchCompat) servicePlanView.findViewById(R.id.i_am_interested_in_a_service_plan);
            iHaveServicePlanSwitch.setTypeface(typeface);
            iHaveServicePlanSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            iHaveServicePlanSwitch.setOnCheckedChangeListener(this);
            interestedInServicePlanSwitch.setTypeface(typeface);
            interestedInServicePlanSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            interestedInServicePlanSwitch.setOnCheckedChangeListener(this);
            servicePlanPromo = (TextView) servicePlanView.findViewById(R.id.service_plan_promo);
            servicePlanPromo.setVisibility(View.VISIBLE);
            servicePlanPromo.setOnClickListener(this);
        }
    }

    /**
     * A null car ends the booking activity. When CarDetails is missing, the method returns before
     * the edit widget, plan lookup and lease binding are set up. The engine capacity is shown to
     * one decimal place, so "2" becomes "2.0", and Double.parseDouble throws on text that is not
     * numeric.
     */
    private void bindCarDetails(CurrentCar car) {

        if (car == null) {
            mActivity.finish();
            return;
        }

        if (car != null && !Utils.isNullOrEmpty(car.getId())) {
            downloadReference = new HashSet<>();
            downloadReference.add(car.getId());
        }
        CarDetails carDetails = car.getCarDetails();

        if (carDetails == null) {
            return;
        }

        String engineCapacity = "";
        if (!TextUtils.isEmpty(carDetails.getEngineCapacity())) {
            engineCapacity = new DecimalFormat("0.0").format(Double.parseDouble(carDetails.getEngineCapacity()));
        }

        // When the details fail validation, the edit widget replaces the summary and the flag
        // makes saveFormData store the edited car. Otherwise the summary reads derivative,
        // capacity and registration, separated by spaces.
        final boolean isValid = FormValidator.isValidCarDetails(carDetails);
        if (!isValid) {
            isEditWidgetShown = true;
            showEditCarWidget();
        } else {
            StringBuilder carDetailsTextToDisplay = new StringBuilder();
            carDetailsTextToDisplay.append(carDetails.getDerivative());
            carDetailsTextToDisplay.append(" ");
            carDetailsTextToDisplay.append(engineCapacity);
            carDetailsTextToDisplay.append(" ");
            carDetailsTextToDisplay.append(carDetails.getRegistrationNumber());

            carNameTextView.setText(car.getDisplayName());
            carDetailsTextView.setText(carDetailsTextToDisplay);

            CarImagePreferences carImagePreferences = CarImagePreferences.getInstance();
            String key = carImagePreferences.getCarImageKey(car.getModel(), car.getCarStatus());
            // The image key is lower-cased before lookup. The thumbnail loads only when a URL
            // exists, cropped to 100 by 100.
            String carImageUrl = carImagePreferences.get(key.toLowerCase());

            if (!Utils.isNullOrEmpty(carImageUrl)) {
                Picasso.with(this.mActivity).load(carImageUrl).resize(100, 100).centerCrop().into(carThumb);
            }
        }
        // The widget is bound whether or not the summary is shown, so the edit button can reveal a
        // ready widget.
        mEditCarWidget.setOnCarChangedListener(this);
        mEditCarWidget.bind(car.getId(), EditCarWidget.EditCarWidgetType.BOOK_SERVICE);

        // The plan callback may arrive after the fragment is detached. The isAdded check avoids
        // the resource lookups in bindServicePlan, which throw on a detached fragment.
        CarDaoImpl.getInstance().getServicePlanByCarId(car.getId()).enqueue(new QueryResultCallback<ServicePlan>() {
            @Override
            public void onQueryDone(ServicePlan servicePlan) {
                if (isAdded()) {
                    BookServiceCarDetailsFragment.this.servicePlan = servicePlan;
                    bindServicePlan(BookServiceCarDetailsFragment.this.servicePlan);

                }
            }
        });
        bindLeaseCompany(car);
    }

    /**
     * setChecked triggers onCheckedChanged, and so toggleCompanyNameView, whenever the state
     * changes. The checked case sets the text afterwards, so the car's company name overrides any
     * name restored from the holder. The unchecked case clears the text, then hiding the field
     * clears the holder's name.
     */
    private void bindLeaseCompany(CurrentCar car) {
        String leaseCompanyName = car.getCompanyCarLeasedFrom();
        if (!Utils.isNullOrEmpty(leaseCompanyName)) {
            leasedCarSwitch.setChecked(true);
            companyName.setText(leaseCompanyName);
        } else {
            companyName.setText("");
            leasedCarSwitch.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click, even for ids not listed below.
        DeviceUtils.hideKeyboard(mActivity);
        switch (v.getId()) {
            case R.id.edit_button:
                showEditCarWidget();
                break;
            case R.id.i_have_leased_my_car_via_info:
                mActivity.showInformationActivity(getString(R.string.lease_car_info_title), getString(R.string.i_have_leased_my_car_message));
                break;
            case R.id.i_have_extended_warranty_info:
                mActivity.showInformationActivity(getString(R.string.extended_warranty_info_title), getString(R.string.i_have_extended_warranty_message));
                break;
            // The active-plan card and the promo text both open the same information screen.
            case R.id.service_plan_layout:
            case R.id.service_plan_promo:
                mActivity.showInformationActivity(getString(R.string.service_plan), getString(R.string.service_plan_promotional_info));
                break;

        }

    }

    /**
     * Removing the listener and hiding the edit button stops the widget from being opened again.
     * On an already inflated ViewStub, setVisibility applies to the inflated view, so the summary
     * is hidden.
     */
    private void showEditCarWidget() {
        carDetailsEditButton.setOnClickListener(null);
        carDetailsEditButton.setVisibility(View.GONE);
        mCarDetailsViewStub.setVisibility(View.GONE);
        mEditCarWidget.setVisibility(View.VISIBLE);
    }

    /**
     * Saves the form data
     *
     * @return if save was successful or not
     */
    public boolean saveFormData() {
        // Returns false without writing anything when the widget reports an error or has no car.
        if (mEditCarWidget.isErrorInCarDetails()) {
            return false;
        }
        OwnedCar car = mEditCarWidget.getCar();
        if (car == null) {
            return false;
        }
        if (isEditWidgetShown) {
            BookServiceDataHolder.getInstance().setCar(car);
        }
        // The plan switches exist only when the promo branch was bound, so their values are stored
        // only in that case.
        if (iHaveServicePlanSwitch != null)
            BookServiceDataHolder.getInstance().setIsOptedForServicePlan(iHaveServicePlanSwitch.isChecked());
        if (interestedInServicePlanSwitch != null)
            BookServiceDataHolder.getInstance().setServicePlanSelected(interestedInServicePlanSwitch.isChecked());
        // Warranty and mileage are written before the lease check, so they stay in the holder even
        // when that check returns false.
        BookServiceDataHolder.getInstance().setIsHaveExtendedWarranty(extendedWarrantySwitch.isChecked());
        BookServiceDataHolder.getInstance().setApproximateMillage(approxMillage.getText());
        String leasedCompanyName = null;
        // The name stays null when the switch is off, which clears any earlier lease name in the
        // holder. When the switch is on and the name is empty, an error is shown and false is
        // returned.
        if (leasedCarSwitch.isChecked()) {
            leasedCompanyName = companyName.getText();
            if (Utils.isNullOrEmpty(leasedCompanyName)) {
                companyName.setError(getString(R.string.provide_lease_company_name));
                companyName.setErrorVisibility(View.VISIBLE);
                return false;
            } else {
                companyName.setErrorVisibility(View.GONE);
            }
        }
        BookServiceDataHolder.getInstance().setLeasedCompanyName(leasedCompanyName);
        return true;
    }

    /**
     * The two plan switches are kept mutually exclusive. Checking one unchecks the other, which
     * calls this method again; that second call sees the other switch unchecked and stops.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        int id = compoundButton.getId();
        switch (id) {
            case R.id.i_have_leased_my_car_via:
                toggleCompanyNameView(b);
                break;
            case R.id.i_am_interested_in_a_service_plan:
                if (interestedInServicePlanSwitch.isChecked())
                    iHaveServicePlanSwitch.setChecked(false);
                break;
            case R.id.i_have_service_plan:
                if (iHaveServicePlanSwitch.isChecked())
                    interestedInServicePlanSwitch.setChecked(false);
                break;
        }
    }

    /**
     * Showing the field restores the name kept in the holder, if any. Hiding it clears that name,
     * so it is not submitted.
     */
    public void toggleCompanyNameView(boolean shouldShow) {
        if (shouldShow) {
            companyName.setVisibility(View.VISIBLE);
            if (BookServiceDataHolder.getInstance().getLeasedCompanyName() != null)
                companyName.setText(BookServiceDataHolder.getInstance().getLeasedCompanyName());
        } else {
            companyName.setVisibility(View.GONE);
            BookServiceDataHolder.getInstance().setLeasedCompanyName(null);
        }
    }

    @Override
    public boolean onNextButtonTapped() {
        // Returns saveFormData's result unchanged.
        return saveFormData();
    }

    @Override
    public void onCarChanged(final OwnedCar car) {
        Log.i("User has selected a different Vehicle.");
        if (((BookServiceActivity) getActivity()).usesCustomRetailer()) {
            car.setRetailer(BookServiceDataHolder.getInstance().getPreferredRetailer());
        } else {
            BookServiceDataHolder.getInstance().setPreferredRetailer(null);
        }
        mEditCarWidget.setCar(car);
        BookServiceDataHolder.getInstance().setCar(car);
        CarDaoImpl.getInstance().getServicePlanByCarId(car.getId()).enqueue(new QueryResultCallback<ServicePlan>() {
            @Override
            public void onQueryDone(ServicePlan servicePlan) {
                // A network fetch runs only when no plan is stored locally and this id has not
                // been loaded yet. Once it has, a missing plan is bound as null, which shows the
                // promo.
                if (servicePlan == null && !downloadReference.contains(car.getId())) {
                    currentCar = car;
                    fetchCarDetails();
                    Log.e(car.toString());
                }
                else {
                    if (isAdded()) {
                        BookServiceCarDetailsFragment.this.servicePlan = servicePlan;
                        bindServicePlan(BookServiceCarDetailsFragment.this.servicePlan);
                    }
                }
            }
        });
        bindLeaseCompany(car);
    }

    /**
     * The progress bar is hidden in both the success path, through handleCarsResponse, and the
     * error path. The URL template from FeedConfig is filled with the user's uuid and the current
     * car's id.
     */
    private void fetchCarDetails() {
        mActivity.showProgressBar();

        String url = String.format(FeedConfig.get("api/user/5.0/users/%s/cars/%s"), AppConfig.getInstance().getMyVWUuid(), currentCar.getId());

        RestRequest.Builder requestBuilder = new RestRequest
                .Builder()
                .setActivity(getActivity())
                .setParserClass(OwnedCarParser.class)
                .setUrl(url)
                .setMethod(Request.Method.GET)
                .setProvider(new DefaultRequestProvider())
                .setCallback(new RestResultCallback<OwnedCar>() {
                    @Override
                    public void onResponse(RestResponse<OwnedCar> response) {
                        handleCarsResponse(response.getData());
                    }

                    @Override
                    public void onError(RestResponse response) {
                        mActivity.hideProgressBar();
                        // A 401 reply opens authentication, and onActivityResult repeats this
                        // fetch on success. For other errors, the stack trace is printed only when
                        // getError is non-null.
                        if (response.getVolleyError() != null
                                && response.getVolleyError().networkResponse != null
                                && response.getVolleyError().networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.BOOK_SERVICE_CAR_DETAILS);

                        } else {
                            if (response.getError() != null) {
                                response.getVolleyError().printStackTrace();
                            }
                        }
                    }
                });

        RestHelper.getInstance().requestAsync(requestBuilder);
    }


    /**
     * A null car just hides the progress bar. Otherwise the id is recorded so the car is not
     * fetched again, its plan is bound only while the fragment is attached, and the car is saved
     * through CarDaoImpl.
     */
    private void handleCarsResponse(OwnedCar car) {
        mActivity.hideProgressBar();
        if (car == null) {
            return;
        }
        downloadReference.add(car.getId());
        if (isAdded()) {
            BookServiceCarDetailsFragment.this.servicePlan = car.getServicePlan();
            bindServicePlan(this.servicePlan);
        }
        CarDaoImpl.getInstance().insertOrUpdateCar(car).proceed();
    }


    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        Intent intent = new Intent(mActivity, VWIdAuthenticationActivity.class);
        // Started from the fragment, so the result is delivered to this fragment's
        // onActivityResult.
        startActivityForResult(intent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fetch is retried only when both the request code and the success result match;
        // currentCar still holds the car that was chosen.
        if (requestCode == VWRequestCode.BOOK_SERVICE_CAR_DETAILS.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            fetchCarDetails();
        }
    }


}
