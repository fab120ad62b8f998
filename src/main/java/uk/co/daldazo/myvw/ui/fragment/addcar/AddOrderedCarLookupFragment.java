/*
 * Lets the user look up a car they have on order by its order number, and on success passes the
 * parsed car to the hosting AddCarActivity and opens the confirmation fragment. A continue tap
 * validates the number, shows the progress bar and sends a GET with the user's id and the number;
 * the callbacks then hide the bar and either advance or show an inline error under the input
 * field. A 401 reply starts token renewal, either silently or through the sign-in activity, and
 * both routes come back through onActivityResult with the same request code. That reruns the
 * lookup from the field's current text.
 */
package uk.co.daldazo.myvw.ui.fragment.addcar;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.Map;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.cars.Car;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.OrderedCarParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.service.auth.VWIDAuthenticationCallback;
import uk.co.daldazo.myvw.ui.activity.AddCarActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.customview.VWIndicator;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.ErrorMap;

public class AddOrderedCarLookupFragment extends VWFragment implements View.OnClickListener {

    /**
     * Host activity, set in onCreate. It owns the progress bar, the loading flag and the car being
     * added, and every callback below reads it.
     */
    private AddCarActivity mActivity;
    private VWFormInputField orderNumberForm = null;

    //region Lifecycle
    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_ordered_car_lookup;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the fragment is hosted by any other activity. It runs
        // before initViewControllers, which already uses mActivity.
        mActivity = (AddCarActivity) getActivity();
    }

    @Override
    public void initViewControllers(View v, Bundle savedInstanceState) {
        VWAnalyticsTrackers.getInstance().trackState("add-a-car/add-ordered-car/order-number-lookup","add-a-car");
        mActivity.showIndicator(false);
        orderNumberForm = (VWFormInputField) v.findViewById(R.id.orderNumberForm);
        v.findViewById(R.id.continueBtn).setOnClickListener(this);
        v.findViewById(R.id.info_button).setOnClickListener(this);
        // Limits entry to 10 characters and brings up a numeric keyboard. The validator below
        // still decides whether the number is acceptable.
        orderNumberForm.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        orderNumberForm.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continueBtn:
                // Ignore taps while a request is in progress
                if (mActivity.isLoading()) {
                    return;
                }
                getVehicleDetailsByOrderNo();
                break;
            case R.id.info_button:
                mActivity.showInformationActivity(getString(R.string.add_a_car),
                        getString(R.string.add_ordered_car_lookup_info));
                break;
        }
    }

    //endregion

    // region Error Handling
    private void showError(String error) {
        orderNumberForm.setError(error);
        orderNumberForm.setErrorVisibility(View.VISIBLE);
        // The movement method makes links in the error text tappable, and Linkify turns any phone
        // numbers in the message into dial links.
        orderNumberForm.getErrorView().setMovementMethod(LinkMovementMethod.getInstance());
        Linkify.addLinks(orderNumberForm.getErrorView(), Linkify.PHONE_NUMBERS);
        Animation shakeAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.anim_shake);
        orderNumberForm.getEditText().startAnimation(shakeAnimation);
    }

    /**
     * Returns true and hides any earlier error when FormValidator returns null. Otherwise it shows
     * the returned message with a shake and returns false.
     */
    public boolean validateLookupNumber(String lookupNumber) {
        String error = FormValidator.validateOrderNumber(lookupNumber, mActivity);
        if (error != null) {
            showError(error);
            return false;
        } else {
            orderNumberForm.setErrorVisibility(View.GONE);
            return true;
        }
    }
    // endregion

    // region Network Calls
    private void getVehicleDetailsByOrderNo() {
        // Hides the keyboard first so the inline error or progress bar is not covered.
        DeviceUtils.hideKeyboard(mActivity);

        String lookupNumber = orderNumberForm.getText();
        // An invalid number stops here, before the progress bar is shown, so there is nothing to
        // hide afterwards.
        if (!validateLookupNumber(lookupNumber)) return;
        mActivity.showProgressBar();

        String endPoint = FeedConfig.get("api/user/5.0/users/%s/cars/ordered/%s");
        // Fills the two %s placeholders in order: user id, then order number. For example, id
        // "abc" and number "123" end in .../users/abc/cars/ordered/123.
        final String url = String.format(endPoint, AppConfig.getInstance().getMyVWUuid(), lookupNumber);
        RestRequest.Builder builder = new RestRequest.Builder();

        builder.setActivity(mActivity)
                .setParserClass(OrderedCarParser.class)
                .setUrl(url)
                .setMethod(Request.Method.GET)
                .setProvider(new DefaultRequestProvider())
                .setCallback(new RestResultCallback<OrderedCar>() {
                    @Override
                    public void onResponse(RestResponse<OrderedCar> response) {
                        // The reply can arrive after the fragment is detached. Returning early
                        // then avoids touching views or calling getString, which needs an attached
                        // fragment.
                        if (!isAdded()) return;
                        mActivity.hideProgressBar();
                        // A null response or null data leaves the form unchanged with the progress
                        // bar hidden, so the user can simply tap continue again.
                        if (response != null && response.getData() != null) {
                            Car car = response.getData();
                            mActivity.setCar(car);
                            // Marks step 0 of the indicator complete before pushing the
                            // confirmation screen, which reads the car just stored on the
                            // activity.
                            mActivity.setCurrentIndicator(VWIndicator.State.COMPLETE, 0);
                            AddOrderedCarConfirmationFragment fragment = AddOrderedCarConfirmationFragment.newInstance();
                            mActivity.addFragment(fragment, AddOrderedCarConfirmationFragment.class.getSimpleName());

                        }
                    }
                    @Override
                    public void onError(RestResponse<OrderedCar> response) {
                        if (!isAdded()) return;
                        mActivity.hideProgressBar();

                        // A 401 is checked before anything else. It leads to token renewal, and on
                        // success the lookup is repeated automatically.
                        if (response.volleyError != null && response.volleyError.networkResponse != null
                                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            presentVWIDAuthenticationForRequestCode(VWRequestCode.ORDERED_CAR_LOOK_UP);
                        } else if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                            Toast.makeText(mActivity, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        } else {
                            String errorCode = response.getError().getCode();
                            // Either not-found code, compared case-insensitively, shows the fixed
                            // lookup error text. Any other code is mapped through the ordered-car
                            // ErrorMap, falling back to the generic server error string.
                            if ("car.ordered.order.not.found".equalsIgnoreCase(errorCode) || "car.ordered.ordernumber.not.found".equalsIgnoreCase(errorCode)) {
                                showOrderNumberNotFoundErrorMessage();
                            } else {
                                Map<String, Integer> errorMap = ErrorMap.getOrderedCarLookupMap();
                                String errMessage = ErrorMap.getErrorMessage(mActivity, errorMap, response
                                        .getErrors(), R.string.server_error);
                                orderNumberForm.setError(errMessage);
                                orderNumberForm.setErrorVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
        RestHelper.getInstance().requestAsync(builder);
    }
    //endregion

    private void showOrderNumberNotFoundErrorMessage() {
        String errorMessage = getString(R.string.ordered_car_lookup_error);

        // Makes links in this message tappable. Unlike showError, it adds no phone linkify and no
        // shake.
        orderNumberForm.getErrorView().setMovementMethod(LinkMovementMethod.getInstance());
        orderNumberForm.setError(errorMessage);
        orderNumberForm.setErrorVisibility(View.VISIBLE);
    }

    /**
     * Tries a silent token renewal first. On success it calls onActivityResult directly with the
     * success code, the same path taken when the sign-in screen returns successfully.
     */
    public void presentVWIDAuthenticationForRequestCode(final VWRequestCode requestCode) {
        VWIDAuthentication vwidAuthentication = VWIDAuthentication.getInstance();
        vwidAuthentication.renewAccessToken(new VWIDAuthenticationCallback() {
            @Override
            public void onSuccess() {
                AddOrderedCarLookupFragment.this.onActivityResult(requestCode.getCode(), VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode(), null);
            }
            @Override
            public void onFail() {
                // Both failure callbacks open the sign-in screen for a result under the same
                // request code, so a successful sign-in lands in onActivityResult.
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
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the ordered-car request code paired with the authentication-success result reruns
        // the lookup. The number is read again from the field, so any edit made meanwhile is used.
        if (requestCode == VWRequestCode.ORDERED_CAR_LOOK_UP.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            getVehicleDetailsByOrderNo();
        }
    }
}
