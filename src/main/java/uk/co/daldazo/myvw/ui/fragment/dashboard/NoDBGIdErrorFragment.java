/*
 * Shows an error screen for a car section (service history, service plan or finance plan) that
 * cannot be shown, and lets the user submit a postcode to be matched as the car's owner. getExtras
 * reads the section type, car id and an error flag. The flag picks the layout and, when set, ends
 * setup after the subtitle and phone link. Otherwise the stored profile prefills the postcode, and
 * saving POSTs the postcode and the profile surname to the owner endpoint, with this fragment as
 * callback. A 201 refreshes the dashboard or finishes the activity; a 401 sends the user to
 * authentication and retries the save on success.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.HashMap;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.OwnerDetails;
import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.OwnerDetailsParser;
import uk.co.daldazo.myvw.rest.provider.IBaseProvider;
import uk.co.daldazo.myvw.rest.provider.SimpleJsonProvider;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.util.Utils;

@Deprecated
public class NoDBGIdErrorFragment extends VWFragment implements RestResultCallback<OwnerDetails> {

    // ================================================
    // Constants
    // ================================================

    public static final String FRAGMENT_TYPE = "fragment_type";

    // ================================================
    // UI Widgets
    // ================================================

    private Button saveDetailsButton;
    private VWFormInputField postcodeEditText;

    // ================================================
    // Fields
    // ================================================

    private int fragmentType;
    private String carId;
    private UserProfile userProfile;
    private boolean hasDbgErrors;

    // ================================================
    // Factory
    // ================================================

    public static NoDBGIdErrorFragment newInstance() {
        NoDBGIdErrorFragment fragment = new NoDBGIdErrorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    // ================================================
    // VWFragment Implementation
    // ================================================

    @Override
    public int getLayoutResourceId() {
        // hasDbgErrors is set in getExtras, so the contact layout is chosen only when getExtras
        // has run before this call.
        if (hasDbgErrors) {
            return R.layout.fragment_contact_custom_services;
        } else {
            return R.layout.fragment_nodbgid_error;
        }
    }

    @Override
    public void initViewControllers(View rootView, Bundle savedInstanceState) {

        TextView headerTitle = (TextView) rootView.findViewById(R.id.noDbgidFragmentHeaderTitle);
        TextView headerSubtitle = (TextView) rootView.findViewById(R.id.noDbgidFragmentHeaderSubtitle);
        TextView phoneNumber = (TextView) rootView.findViewById(R.id.nodbgidFragmentPhone);
        postcodeEditText = (VWFormInputField) rootView.findViewById(R.id.noDbgidFragmentPostcode);
        saveDetailsButton = (Button) rootView.findViewById(R.id.noDbgidFragmentSaveDetails);

        String fragementTypeName = null;

        // Maps the type constant to a display name; a type outside the three cases leaves the name
        // null.
        switch (fragmentType) {
            case OwnedCarDashboardFragment.TYPE_SERVICE_HISTORY:
                fragementTypeName = getString(R.string.service_history);
                break;
            case OwnedCarDashboardFragment.TYPE_SERVICE_PLAN:
                fragementTypeName = getString(R.string.service_plan);
                break;
            case OwnedCarDashboardFragment.TYPE_FINANCE_PLAN:
                fragementTypeName = getString(R.string.finance_plan);
                break;
        }

        // The subtitle and phone link are set up before the hasDbgErrors check, so both layouts
        // are expected to hold views with these ids.
        headerSubtitle.setText(String.format(getString(R.string.sorry_service_history_can_only), fragementTypeName.toLowerCase()));

        phoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView phoneNumber = (TextView) v;
                String number = phoneNumber.getText().toString();
                // Spaces are stripped before building the tel: URI, so "01 23" becomes "tel:0123";
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.replace(" ", ""))));
            }
        });

        // With DBG errors the screen only offers the phone contact: no profile is loaded, the
        // title keeps its layout text and the save button gets no listener.
        if (hasDbgErrors) {
            return;
        }

        // The profile arrives asynchronously; until it does, or if none is stored, userProfile
        // stays null and saveDetails returns without doing anything.
        UserProfileDaoImpl.getInstance().getUserProfile(new QueryResultCallback<UserProfile>() {
            @Override
            public void onQueryDone(UserProfile userProfileResult) {
                if (userProfileResult != null) {

                    userProfile = userProfileResult;
                    postcodeEditText.setText(userProfile.getPostcode());
                }
            }
        });

        headerTitle.setText(fragementTypeName + " " + getString(R.string.unavailable));

        saveDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDetails();
            }
        });
    }

    @Override
    public void getExtras() {
        if (getArguments() != null) {
            fragmentType = getArguments().getInt(FRAGMENT_TYPE);
            carId = getArguments().getString("_carId");
            hasDbgErrors = getArguments().getBoolean("has_dbg_id_errors");
        }
    }

    /**
     * POSTs the postcode and the profile's surname to the owner endpoint. The progress bar shown
     * here is hidden again by onResponse or onError.
     */
    private void saveDetails() {

        if (userProfile == null) {
            return;
        }

        String surnameText = userProfile.getSurname();

        String postcodeText = postcodeEditText.getText();

        if (hasError(surnameText, postcodeText)) {
            return;
        }

        IBaseProvider provider = getOwnerDetailsProvider(postcodeText, surnameText);

        // The template's two %s slots take the app's user UUID and then the car id.
        final String dbgidUrlTemplate = FeedConfig.get("api/user/5.0/users/%s/cars/%s/owner");
        String apiUrl = String.format(dbgidUrlTemplate, AppConfig.getInstance().getMyVWUuid(), carId);

        ((VWActivity) getActivity()).showProgressBar();

        // Method 1 is a POST request
        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(getActivity())
                .setParserClass(OwnerDetailsParser.class)
                .setUrl(apiUrl)
                .setMethod(Request.Method.POST)
                .setProvider(provider)
                .setCallback(this);

        RestHelper.getInstance().requestAsync(builder);
    }

    /**
     * Returns true unless the postcode is non-empty and passes FormValidator. An empty postcode
     * gets a "please complete" message and an invalid one a "please enter valid" message, both on
     * the postcode field; a valid postcode hides the error.
     */
    private boolean hasError(String lastname, String postcode) {

        boolean hasError = true;


        if (Utils.isNullOrEmpty(postcode)) {
            String errorMessage = String.format(getString(R.string.please_complete_formatted), getString(R.string.post_code).toLowerCase());
            postcodeEditText.setError(errorMessage);
            postcodeEditText.setErrorVisibility(View.VISIBLE);
        }
        else if (!FormValidator.isValidPostCode(postcode)) {
            String errorMessage = String.format(getString(R.string.please_enter_valid_formatted), getString(R.string.post_code).toLowerCase());
            postcodeEditText.setError(errorMessage);
            postcodeEditText.setErrorVisibility(View.VISIBLE);
        }
        else {
            postcodeEditText.setErrorVisibility(View.GONE);
            hasError = false;
        }

        return hasError;
    }

    @Override
    public void onResponse(RestResponse response) {
        ((VWActivity) getActivity()).hideProgressBar();

        if (null != response) {
            // Only 201 Created counts as saved. When a dashboard_content_right view exists, the
            // fragment tagged "DashboardFragment" is refreshed in place; otherwise the activity
            // finishes with RESULT_OK for its caller.
            if (response.getCode() == HttpURLConnection.HTTP_CREATED) {
                Toast.makeText(getActivity(), getString(R.string.toast_owner_details_saved), Toast.LENGTH_LONG).show();

                if (getActivity().findViewById(R.id.dashboard_content_right) != null) {
                    OwnedCarDashboardFragment ownedCarDashboardFragment = (OwnedCarDashboardFragment) getFragmentManager().findFragmentByTag("DashboardFragment");
                    ownedCarDashboardFragment.refresh();
                }
                else {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }

            }
        }

        // An error body in the response is shown on the postcode field only for a 400; any other
        // code that carries an error is ignored here.
        RestError restError = response != null ? response.getError() : null;
        if (null == restError) {
            return;
        }

        if (response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            showErrorMessage(restError.getMessage());
        }
    }

    @Override
    public void onError(RestResponse response) {
        ((VWActivity) getActivity()).hideProgressBar();

        // A 401 from the server starts authentication with NO_DBGID_ERROR, the request code
        // onActivityResult checks before it retries the save.
        if (response.volleyError != null && response.volleyError.networkResponse != null
                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            presentVWIDAuthenticationForRequestCode(VWRequestCode.NO_DBGID_ERROR);
            return;
        }

        RestError restError = response.getError();

        String message = null;
        // Any error body ends handling here: only the four listed codes show their message, and
        // any other code shows nothing.
        if (null != restError) {
            if ("car.owner.not.recognised".equals(restError.getCode()) || "user.has_no_dbgId".equals(restError.getCode())
                    || "car.vin.blank.error".equals(restError.getCode()) || "car.owner.search.error".equals(restError.getCode())) {
                message = restError.getMessage();
                showErrorMessage(message);
            }
            return;
        }

        // Without an error body, a missing network shows the network error string; for other codes
        // the message passed on can be null.
        if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
            message = getString(R.string.network_error);
        } else if (response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            message = restError != null ? restError.getMessage() : null;
        }

        showErrorMessage(message);
    }

    private void showErrorMessage(String errorMessage) {
        postcodeEditText.setError(errorMessage);
        postcodeEditText.setErrorVisibility(View.VISIBLE);
    }

    /**
     * Builds the request body provider from a map holding the postcode under postCode and the
     * surname under lastName.
     */
    private IBaseProvider getOwnerDetailsProvider(String postCode, String lastName) {
        SimpleJsonProvider provider = new SimpleJsonProvider();
        HashMap<String, Object> params = new HashMap<>();
        params.put("postCode", postCode);
        params.put("lastName", lastName);
        provider.init(params);
        return provider;
    }

    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        Intent intent = new Intent(getActivity(), VWIdAuthenticationActivity.class);
        startActivityForResult(intent, requestCode.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the request code and the success result must match to retry; any other outcome,
        // such as a cancelled sign-in, leaves the form as it was.
        if (requestCode == VWRequestCode.NO_DBGID_ERROR.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            saveDetails();
        }
    }
}
