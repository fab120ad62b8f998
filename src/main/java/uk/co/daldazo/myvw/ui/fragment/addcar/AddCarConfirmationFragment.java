/*
 * Shows a read-only summary of the car built up earlier in the add-car flow and posts it to the
 * user's account. initViewControllers binds the views, then loadData copies AddCarActivity's
 * shared vehicle details and the activity's retailer into them. The add button calls
 * postUserDetails, whose asynchronous reply arrives in onResponse or onError with this fragment as
 * the callback. Success shows a toast and returns to NavigationActivity. A 401 renews the access
 * token and retries, or opens a sign-in screen whose result comes back through onActivityResult; a
 * duplicate car name sends the user back to the details step.
 */
package uk.co.daldazo.myvw.ui.fragment.addcar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;

import java.net.HttpURLConnection;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.CurrentCar;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.OwnedCarParser;
import uk.co.daldazo.myvw.rest.provider.CreateUserProvider;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.service.auth.VWIDAuthenticationCallback;
import uk.co.daldazo.myvw.ui.activity.AddCarActivity;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.customview.VWIndicator;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.retailer.YourRetailerSelectionFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Last step of adding a current car: shows a summary and posts the car to the user's account.
 */
public class AddCarConfirmationFragment extends VWFragment implements View.OnClickListener,RestResultCallback<CurrentCar> {

    /**
     * Argument key under which newInstance stores the entered location string.
     */
    private static final String KEY_ENTERED_LOCATION = "enteredLocation";

    private TypefaceTextView carRegnView;
    private TypefaceTextView carModelView;
    private TypefaceTextView carNameView;
    private TypefaceTextView carRetailer;
    /**
     * Snapshot of the shared vehicle details taken by loadData; postUserDetails and the analytics
     * events read it, so loadData has to run before either.
     */
    private CarDetails carDetails;
    /**
     * Hosting activity, cast in initViewControllers; it owns the progress bar, the step indicator
     * and the selected retailer.
     */
    private AddCarActivity mActivity;

    /**
     * Factory method for this fragment.
     *
     * @param enteredLocation location entered by the user.
     * @return a new instance of fragment.
     */
    public static AddCarConfirmationFragment newInstance(String enteredLocation) {
        // The location goes into the fragment arguments, which the framework keeps when it
        // recreates the fragment.
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ENTERED_LOCATION, enteredLocation);

        final AddCarConfirmationFragment fragment = new AddCarConfirmationFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Factory method for this fragment.
     *
     * @param bundle arguments for the fragment.
     * @return a new instance of fragment.
     */
    public static Fragment create(final Bundle bundle) {
        // Unlike newInstance, this takes a ready-made arguments bundle as given.
        final Fragment fragment = new AddCarConfirmationFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void getExtras() {
        super.getExtras();

        getArguments();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_add_car_confirmation;
    }

    @Override
    public void initViewControllers(final View parent, final Bundle savedInstanceState) {

        // The cast assumes the host is AddCarActivity; setCurrentIndicator, getRetailer and the
        // progress bar calls below depend on it.
        mActivity = (AddCarActivity) getActivity();

        VWAnalyticsTrackers.getInstance().trackState("add-a-car/add-current-car/add-car-confirmation", "add-a-car");

        final Button nextButton = (Button) parent.findViewById(R.id.addCar);
        nextButton.setOnClickListener(this);

        mActivity.setCurrentIndicator(VWIndicator.State.COMPLETE,3);
        carRegnView = parent.findViewById(R.id.carRegnView);
        carModelView = parent.findViewById(R.id.carModelView);
        carNameView = parent.findViewById(R.id.carNameView);
        carRetailer = parent.findViewById(R.id.carRetailerView);

        // All three edit buttons share onClick with the add button, which tells them apart by view
        // id.
        Button regnEditButton = parent.findViewById(R.id.your_registration_edit_button);
        regnEditButton.setOnClickListener(this);

        Button carEditButton = parent.findViewById(R.id.your_car_edit_button);
        carEditButton.setOnClickListener(this);

        Button retailerEditButton = parent.findViewById(R.id.retailer_edit_button);
        retailerEditButton.setOnClickListener(this);

        // The views are looked up above before loadData writes text into them.
        loadData();
    }

    /**
     * When no vehicle details are stored, the views keep their layout text and carDetails stays
     * null.
     */
    public void loadData() {
        carDetails = AddCarActivity.getVehicleDetails();

        if (carDetails != null) {
            carRegnView.setText(carDetails.getRegistrationNumber());
            carNameView.setText(carDetails.getDisplayName());

            // Builds a two-line model text: year 2018, model Golf, derivative SE, engine 1.5 and
            // transmission Manual give "2018 Golf SE" then "1.5 Manual".
            StringBuilder modelBuilder = new StringBuilder();
            modelBuilder.append(carDetails.getYear());
            modelBuilder.append(" ");
            modelBuilder.append(carDetails.getModel());
            modelBuilder.append(" ");
            modelBuilder.append(carDetails.getDerivative());
            modelBuilder.append("\n");
            modelBuilder.append(carDetails.getEngineCapacity());
            modelBuilder.append(" ");
            modelBuilder.append(carDetails.getTransmission());
            carModelView.setText(modelBuilder);

            // The retailer name comes from the activity, not from carDetails.
            carRetailer.setText(mActivity.getRetailer().getName());
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        String backEntryName = null;
        AddCarActivity activity = (AddCarActivity)getActivity();
        // The add button posts right away and returns; the edit buttons instead choose the name of
        // a back-stack entry to unwind to.
        if (viewId == R.id.addCar) {
            postUserDetails();
            return;

        } else if (viewId == R.id.your_registration_edit_button) {
            backEntryName = AddCurrentCarDetailsFragment.class.getSimpleName();
        } else if (viewId == R.id.your_car_edit_button) {
            backEntryName = YourRetailerSelectionFragment.class.getSimpleName();
        } else if (viewId == R.id.retailer_edit_button) {
            backEntryName = AddCarConfirmationFragment.class.getSimpleName();
        }

        // POP_BACK_STACK_INCLUSIVE removes the named entry and everything above it; an unmatched
        // id leaves backEntryName null and nothing is popped.
        if (backEntryName != null) {
            activity.getSupportFragmentManager()
                    .popBackStack(backEntryName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Also re-entered after a token renewal or a sign-in, so it rebuilds the whole request from
     * the current state each time.
     */
    public void postUserDetails() {
        // A name that FormValidator does not accept as unique stops here, before the progress bar
        // is shown.
        if (!FormValidator.isCarNameUnique(carDetails.getDisplayName())) {
            return;
        }

        // onResponse and onError hide the progress bar again.
        mActivity.showProgressBar();

        CreateUserProvider provider = new CreateUserProvider();
        OwnedCar car = new OwnedCar();
        car.setCarDetails(carDetails);
        car.setRetailer(mActivity.getRetailer());
        // Purchase type is read from the shared vehicle details, where the details step stores
        // NEW_CAR or USED_CAR.
        car.setPurchaseType(AddCarActivity.getVehicleDetails().getPurchaseType());
        provider.init(car);
        // The path template is resolved through FeedConfig and its %s filled with the user's uuid;
        // for example, uuid abc gives a path ending users/abc/cars.
        String url = String.format(FeedConfig.get("api/user/5.0/users/%s/cars"), AppConfig.getInstance().getMyVWUuid());
            // OwnedCarParser turns the reply into the response data, and this fragment receives it
            // through its RestResultCallback methods.
            RestRequest.Builder builder = new RestRequest.Builder()
                    .setActivity(mActivity)
                    .setParserClass(OwnedCarParser.class)
                    .setUrl(url)
                    .setMethod(Request.Method.POST)
                    .setProvider(provider)
                    .setCallback(this);
            RestHelper.getInstance().requestAsync(builder);
    }

    @Override
    public void onResponse(RestResponse<CurrentCar> response) {
        mActivity.hideProgressBar();
        RestError error = response.getError();

        // A response without an error is tracked as a successful add.
        if (error == null) {
            VWAnalyticsTrackers.getInstance().trackEvent(
                    "kVWAnalyticsCurrentCarAdded",
                    "add-a-car/add-current-car/add-car-confirmation",
                    "1",
                    carDetails.getModel(),
                    mActivity.getRetailer().getDealerNo()
            );

        }
        // A 400 reply reaching this method is tracked with the error message and shown as a toast.
        if(response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST){
            VWAnalyticsTrackers.getInstance().trackEvent(
                    "kVWAnalyticsCurrentCarAdded",
                    "add-a-car/add-current-car/add-car-confirmation",
                    "1",
                    carDetails.getModel(),
                    mActivity.getRetailer().getDealerNo(),
                    error.getMessage()
            );
            Toast.makeText(mActivity, response.getError().getMessage(), Toast.LENGTH_SHORT).show();
        }


        // Only a non-null payload leads to the confirmation; the cast to OwnedCar matches the
        // parser class set on the request.
        if (response.getData() != null) {
            OwnedCar car = (OwnedCar) response.getData();
            // A non-empty getDbgId value adds a dbg-match event keyed by the car id.
            if (!Utils.isNullOrEmpty(car.getDbgId())) {
                VWAnalyticsTrackers.getInstance().trackEvent(
                        "kVWAnalyticsDBGMatchAutoAddSuccess",
                        "dbg-match",
                        "1",
                        car.getId()
                );
            }

            showConfirmation();
        }
    }

    @Override
    public void onError(RestResponse response) {
        // Returns early when the fragment is detached, because getString and getActivity below
        // need an attached fragment.
        if (!isAdded()) {
            return;
        }
        mActivity.hideProgressBar();
        // A 401 from the network layer triggers token renewal and a retry in place of any error
        // message.
        if(response.volleyError != null && response.volleyError.networkResponse != null
                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
            VWRequestCode requestCode = VWRequestCode.CAR_ADD_CONFIRMATION;
            presentVWIDAuthenticationForRequestCode(requestCode);
            return;
        }
        RestError error = response.getError();
        if (error != null) {
            // This code sends the user back to the details step. Popping the retailer selection
            // entry inclusively leaves AddCurrentCarDetailsFragment on top; it is then found by
            // its class-name tag and given the not-unique message.
            if (error.getCode().equalsIgnoreCase("car.displayName.unique")) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.popBackStack(YourRetailerSelectionFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                AddCurrentCarDetailsFragment carDetailsFragment = (AddCurrentCarDetailsFragment) fragmentManager.findFragmentByTag(AddCurrentCarDetailsFragment.class.getSimpleName());
                carDetailsFragment.setCarNameFieldError(getString(R.string.car_name_not_unique));
                VWAnalyticsTrackers.getInstance().trackEvent(
                        "kVWAnalyticsCurrentCarAdded",
                        "add-a-car/add-current-car/add-car-confirmation",
                        "1",
                        carDetails.getModel(),
                        mActivity.getRetailer().getDealerNo(),
                        error.getMessage()
                );

                return;
            } else {
                String errMsg = error.getMessage();
                // Other server errors show their own text only on a 400 with a non-empty message;
                // everything else falls through to the generic message below.
                if (response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST && !TextUtils.isEmpty(errMsg)){
                    Toast.makeText(mActivity, errMsg, Toast.LENGTH_SHORT).show();
                    VWAnalyticsTrackers.getInstance().trackEvent(
                            "kVWAnalyticsCurrentCarAdded",
                            "add-a-car/add-current-car/add-car-confirmation",
                            "1",
                            mActivity.getRetailer().getDealerNo(),
                            errMsg);
                    return;
                }
            }
        }

        // Fallback message: network_error when RestHelper reports no network, server_error
        // otherwise.
        String errorMessage = getString(R.string.server_error);
        if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
            errorMessage = getString(R.string.network_error);
        }
        Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
        VWAnalyticsTrackers.getInstance().trackEvent(
                "kVWAnalyticsCurrentCarAdded",
                "add-a-car/add-current-car/add-car-confirmation",
                "1",
                mActivity.getRetailer().getDealerNo(),
                errorMessage);
    }

    /**
     * RESULT_OK is set before NavigationActivity starts. FLAG_ACTIVITY_CLEAR_TOP removes the
     * activities above an existing NavigationActivity, which closes the add-car screens.
     */
    private void showConfirmation() {
        Toast.makeText(mActivity, getString(R.string.your_car_has_been_added_successfully), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(mActivity, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().setResult(Activity.RESULT_OK);
        startActivity(intent);
    }

    /**
     * Tries a silent token renewal first: success retries the post directly, while either failure
     * opens the sign-in screen with the request code that onActivityResult checks.
     */
    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        VWIDAuthentication.getInstance().renewAccessToken(new VWIDAuthenticationCallback() {
            @Override
            public void onSuccess() {
                postUserDetails();
            }

            @Override
            public void onFail() {
                Intent intent = new Intent(mActivity, VWIdAuthenticationActivity.class);
                startActivityForResult(intent, requestCode.getCode());
            }

            @Override
            public void onFailInvalidToken() {
                Intent intent = new Intent(mActivity, VWIdAuthenticationActivity.class);
                startActivityForResult(intent, requestCode.getCode());
            }

            @Override
            public void onSuccessNoMyVWAccount() {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The post is retried only when the request code and a successful authentication result
        // both match; any other result leaves the screen as it is.
        if (requestCode == VWRequestCode.CAR_ADD_CONFIRMATION.getCode()
                && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            postUserDetails();
        }
    }

}
