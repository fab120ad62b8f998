/*
 * Full-screen dialog that asks for a registration number and migrates an ordered car through
 * CarMigrationService using the order number from its arguments. A passing number is sent with the
 * progress bar shown; a returned car goes to prepareDashboardMigration and success is tracked. A
 * 401 reply renews the token and reruns the migration through onActivityResult. Other failures
 * show a network toast, a call-customer-care dialog for three known error codes, or an inline
 * field error. A static flag records whether an instance has been added and not yet dismissed.
 */
package uk.co.daldazo.myvw.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.net.HttpURLConnection;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.cars.Car;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.service.CarMigrationService;
import uk.co.daldazo.myvw.service.auth.ResultCallback;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.service.auth.VWIDAuthenticationCallback;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.ErrorMap;
import uk.co.daldazo.myvw.util.Utils;

public class CarMigrationDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Static, so it is shared by all instances; it is set only when show or showDialog actually
     * adds the dialog and cleared in onDismiss.
     */
    private static boolean isShown;

    private VWFormInputField registrationNoField;
    private VWActivity mActivity;
    private CarMigrationService migrationService;
    private View progressBar;

    private String carId;
    private String orderNo;
    private String deliveryPhaseType;
    private String registrationNo;

    /**
     * The argument keys must match those read in getBundleData.
     */
    public static CarMigrationDialogFragment newInstance(String carId, String orderNo, String registrationNo, String deliveryPhaseType) {
        Bundle args = new Bundle();
        args.putString("_carId", carId);
        args.putString("_orderNo", orderNo);
        args.putString("_registrationNo", registrationNo);
        args.putString("_deliveryPhaseType", deliveryPhaseType);

        CarMigrationDialogFragment fragment = new CarMigrationDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to fill the screen in both directions; it is skipped
            // when the fragment has no dialog.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mActivity = (VWActivity) getActivity();
        // getBundleData reads the arguments without a null check, so instances must come from
        // newInstance.
        getBundleData();
        View view = inflater.inflate(R.layout.fragment_car_migration_dialog, container, false);
        // Window features must be requested before content is attached to the window, which is why
        // this runs while the view is being built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        registrationNoField = (VWFormInputField) view.findViewById(R.id.registrationNumber);
        registrationNoField.setText(registrationNo);
        // Input is forced to upper case and capped at 8 characters, so typing "ab12cde" shows
        // "AB12CDE"; the third filter comes from Utils.
        registrationNoField.getEditText().setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(8), Utils.getSpecialCharactersRestrictedInputFilter(false)});

        view.findViewById(R.id.dialogNegativeButton).setOnClickListener(this);
        view.findViewById(R.id.dialogPositiveButton).setOnClickListener(this);

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A fragment already present under the tag blocks a second copy, and isShown is then left
        // as it was.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
            isShown = true;
        }
    }

    /**
     * Same duplicate check as show, but commits with state loss allowed, so it can be called after
     * the activity has saved its state.
     */
    public void showDialog(FragmentManager manager, String tag) {
        if (manager.findFragmentByTag(tag) == null) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
            isShown = true;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isShown = false;
        // The keyboard is hidden before the base dismissal runs, while the field still has its
        // window token.
        hideKeyboard(registrationNoField);
        super.onDismiss(dialog);
    }

    public static boolean isShown() {
        return isShown;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.dialogPositiveButton) {
            // The click is tracked before validation, so it counts even when the number is then
            // rejected.
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsCarMigrationCTAClicked",
                    "ordered-car-dashboard", "1", carId, orderNo, deliveryPhaseType);
            initiateCarMigration();
        } else if (viewId == R.id.dialogNegativeButton) {
            hideKeyboard(registrationNoField);
            dismiss();
        }
    }

    private void hideKeyboard(View view) {
        // Does nothing once the fragment has left its activity, since getActivity would then
        // return null.
        if (view == null || mActivity == null || !isAdded()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void initiateCarMigration() {
        DeviceUtils.hideKeyboard(getActivity());
        // The field text overwrites the stored number, so a retry after re-authentication sends
        // what was typed last.
        registrationNo = registrationNoField.getText();
        String error = FormValidator.validateRegistrationNumber(registrationNo, mActivity);
        if (error != null) {
            registrationNoField.setErrorVisibility(View.VISIBLE);
            registrationNoField.setError(error);
        } else {
            registrationNoField.setErrorVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The service is created once and reused, and the callback is reattached before every
            // call.
            if (migrationService == null) {
                migrationService = new CarMigrationService();
            }
            migrationService.setResultCallback(migrationResultCallback);
            migrationService.migrate(orderNo, registrationNo, mActivity);
        }

    }

    public void getBundleData() {
        Bundle arguments = getArguments();
        carId = arguments.getString("_carId");
        orderNo = arguments.getString("_orderNo");
        registrationNo = arguments.getString("_registrationNo");
        deliveryPhaseType = arguments.getString("_deliveryPhaseType");
    }

    private ResultCallback<Car, RestResponse> migrationResultCallback = new ResultCallback<Car, RestResponse>() {

        @Override
        public void onSuccess(Car car) {
            // A null car skips dashboard preparation, but success is still tracked.
            progressBar.setVisibility(View.GONE);

            if (car != null) {
                migrationService.prepareDashboardMigration(car);
            }
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsCarMigrationSuccess",
                    "ordered-car-dashboard", "1", carId, orderNo, deliveryPhaseType);
        }

        @Override
        public void onError(RestResponse response) {
            // A reply after the fragment has left its activity is dropped; getString and the views
            // would no longer be usable.
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);

            // An unauthorised reply goes to token renewal, which can rerun the migration, instead
            // of showing an error.
            if (response.volleyError != null && response.volleyError.networkResponse != null
                    && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                presentVWIDAuthenticationForRequestCode(VWRequestCode.CAR_MIGRATION_MIGRATION);
                return;
            }

            // The network-unavailable code shows a toast and leaves the field error unchanged.
            if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                Toast.makeText(mActivity, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                return;
            }

            String errorCode = response.getError().getCode();

            // These three codes, compared ignoring case, mean the car cannot be migrated from the
            // app, so the customer care dialog is offered instead of a field error.
            if ("car.reg.search.error".equalsIgnoreCase(errorCode)
                    || "car.ordered.ordernumber.not.found".equalsIgnoreCase(errorCode)
                    || "car.ordered.wrong.delivery.status".equalsIgnoreCase(errorCode)) {
                AppUtils.showCallCustomerCareDialog(mActivity, getString(R.string.sorry_that_didnt_work),
                        getString(R.string.service_tracking_evc_response_manheim_error));
            } else {
                // Any other errors are mapped through the car migration error map, falling back to
                // the registration lookup server error text, and shown under the field.
                String error = ErrorMap.getErrorMessage(mActivity, ErrorMap.getCarMigrationErrorMap(),
                        response.getErrors(), R.string.reg_lookup_server_error);
                registrationNoField.setError(error);
                registrationNoField.setErrorVisibility(View.VISIBLE);
            }

        }
    };

    /**
     * On successful renewal onActivityResult is called directly with the success code, so the
     * migration is retried at once. Either failure opens the sign-in screen, whose result returns
     * through onActivityResult. The no-account outcome stops with the progress bar already hidden.
     */
    public void presentVWIDAuthenticationForRequestCode(final VWRequestCode requestCode) {
        VWIDAuthentication.getInstance().renewAccessToken(new VWIDAuthenticationCallback() {
            @Override
            public void onSuccess() {
                onActivityResult(requestCode.getCode(), VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode(), null);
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
                // Nothing to do here.
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code with a success result reruns the migration, which revalidates the
        // field before sending again.
        if (requestCode == VWRequestCode.CAR_MIGRATION_MIGRATION.getCode()) {
            if (resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
                initiateCarMigration();
            }
        }
    }
}
