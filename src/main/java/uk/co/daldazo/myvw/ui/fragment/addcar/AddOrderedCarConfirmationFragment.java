/*
 * Confirms an ordered car already held by AddCarActivity and lets the user name it before adding
 * it to their account. initViewControllers reads the car from the activity and fills the order
 * number, year and model, and colour, upholstery and retailer lines. The values in that last block
 * are drawn grey. Confirm validates the name and POSTs it as JSON to the ordered-cars endpoint,
 * with this fragment as the callback. A returned car is saved locally, and the user goes on to
 * order-tracking setup when that feature is on, or leaves the flow otherwise. An analytics event
 * records each success or failure. A 401 renews the VW ID token and reruns addNewCar through
 * onActivityResult.
 */
package uk.co.daldazo.myvw.ui.fragment.addcar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.Features;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.cars.OrderedCarDetails;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.OrderedCarParser;
import uk.co.daldazo.myvw.rest.provider.IBaseProvider;
import uk.co.daldazo.myvw.rest.provider.SimpleJsonProvider;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.service.auth.VWIDAuthenticationCallback;
import uk.co.daldazo.myvw.ui.activity.AddCarActivity;
import uk.co.daldazo.myvw.ui.activity.NavigationActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormCell;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.ErrorMap;
import uk.co.daldazo.myvw.util.Utils;

public class AddOrderedCarConfirmationFragment extends VWFragment implements View.OnClickListener,
        RestResultCallback<OrderedCar> {
    private VWFormCell orderNumberView;
    private VWFormCell orderedCarDetailsView;
    private TextView orderedCarDetails2View;
    private VWFormInputField displayNameField;
    private TextView errorView;
    private ImageButton infoButton;
    private Button orderNumberEditButton;

    private AddCarActivity mActivity;
    /**
     * The retailer's dealer number, passed to every analytics event; it stays null when the car
     * has no retailer.
     */
    private String dealerNo;

    /**
     * The ordered car taken from the activity in initViewControllers; addNewCar updates the
     * display name on this same object through mActivity.getCar().
     */
    private OrderedCar mCar;

    public static AddOrderedCarConfirmationFragment newInstance() {
        return new AddOrderedCarConfirmationFragment();
    }

    /**
     * The host is cast here, before any view setup, so every later use of mActivity assumes an
     * AddCarActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (AddCarActivity) activity;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_add_ordered_car_confirmation;
    }

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        mActivity.showBackButton(false);
        uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers.getInstance().trackState("add-a-car/add-ordered-car/order-details", "add-a-car");
        orderNumberView = (VWFormCell) view.findViewById(R.id.order_number_view);
        orderedCarDetailsView = (VWFormCell) view.findViewById(R.id.ordered_car_details);
        orderedCarDetails2View = (TextView) view.findViewById(R.id.ordered_car_other_details);
        displayNameField = (VWFormInputField) view.findViewById(R.id.car_name_field);
        // The car name is limited to 20 characters, and the key listener accepts only ASCII
        // letters, digits and spaces.
        displayNameField.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        displayNameField.getEditText().setKeyListener(DigitsKeyListener.getInstance("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789"));
        errorView = (TextView) view.findViewById(R.id.errorView);

        View confirmButton = view.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);

        infoButton = (ImageButton) view.findViewById(R.id.info_button);
        infoButton.setOnClickListener(this);

        orderNumberEditButton = (Button) view.findViewById(R.id.order_number_edit_button);
        orderNumberEditButton.setOnClickListener(this);

        // The activity's car must be an OrderedCar at this step, or the cast throws. With a null
        // car, bindData returns early and the views keep their layout defaults.
        mCar = (OrderedCar) mActivity.getCar();
        if (mCar != null && mCar.getRetailer() != null) {
            dealerNo = mCar.getRetailer().getDealerNo();
        }
        bindData();
    }

    /**
     * Builds the default name from the "my new model" string plus the model when there is one, for
     * example "<my_new_model> Polo". It is used both as the hint and as the prefilled text, so a
     * user who clears the field still sees the suggestion.
     */
    private void bindCarName(CarDetails car) {
        String name = getString(R.string.my_new_model);
        if (car != null && !Utils.isNullOrEmpty(car.getModel())) {
            name = name + " " + car.getModel();
        }

        displayNameField.setHint(name);
        displayNameField.setText(name);
    }

    private void bindData() {

        if (mCar == null) {
            return;
        }

        orderNumberView.setValue(mCar.getOrderNumber());

        OrderedCarDetails carDetails = mCar.getCarDetails();
        // Missing values are shown as " - " so the year/model line always has both parts, for
        // example "2021 / Golf" or " -  / Golf".
        String year = Utils.isNullOrEmpty(carDetails.getYear()) ? " - " : carDetails.getYear();
        String model = Utils.isNullOrEmpty(carDetails.getModel()) ? " - " : carDetails.getModel();

        String carinfoText = year + " / " + model;
        orderedCarDetailsView.setValue(carinfoText);

        bindCarName(carDetails);

        Retailer retailer = mCar.getRetailer();
        // The info button is only made visible when the retailer has a phone number; onClick reads
        // that number without a null check, so it relies on this condition.
        if (retailer != null && !Utils.isNullOrEmpty(retailer.getTelephone())) {
            infoButton.setVisibility(View.VISIBLE);
        }

        String colour = Utils.isNullOrEmpty(carDetails.getColour()) ? " - " : carDetails.getColour();
        String upholstery = Utils.isNullOrEmpty(carDetails.getUpholstery()) ? " - " : carDetails.getUpholstery();
        String retailerName = mCar.getRetailer() != null && !Utils.isNullOrEmpty(mCar.getRetailer().getName()) ? mCar.getRetailer().getName() : " - ";

        String text = String.format(getString(R.string.add_ordered_car_details), colour, upholstery, retailerName);
        SpannableString stringWithColor = new SpannableString(text);
        int color = getResources().getColor(R.color.text_color_gray);
        int prevIndex = 0;

        // Greys each of the three values in the formatted text: each span starts just after the
        // next ": " and ends at the following newline, or at the end of the text for the last
        // line. For a text shaped like "Colour: Red\nTrim: Cloth\nRetailer: X", the spans cover
        // "Red", "Cloth" and "X". This relies on the resource string containing three ": "
        // separators, each followed by its value on its own line.
        for (int i = 0; i < 3; i++) {
            final int start = text.indexOf(": ", prevIndex) + 2;
            int end = text.indexOf("\n", start);
            if (end == -1) {
                end = text.length();
            }

            stringWithColor.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Searching on from the previous span's start moves past the ": " just used, so each
            // pass finds the next label.
            prevIndex = start;
        }

        orderedCarDetails2View.setText(stringWithColor);
    }

    @Override
    public void onClick(View view) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        switch (view.getId()) {
            case R.id.confirm_button:
                addNewCar();
                break;
            case R.id.info_button:
                String title = getString(R.string.add_a_car);
                String message = String.format(getString(R.string.add_ordered_car_info), mCar.getRetailer().getTelephone());
                mActivity.showInformationActivity(title, message, mCar.getRetailer().getTelephone());
                break;
            case R.id.order_number_edit_button:
                // Popping the back stack returns to the previous fragment so the order number can
                // be changed.
                manager.popBackStack();
                break;
        }

    }

    /**
     * Nothing is sent when the name fails validation. Otherwise the name is stored on the car and
     * the progress bar is shown before the asynchronous POST starts.
     */
    private void addNewCar() {
        DeviceUtils.hideKeyboard(getActivity());
        if (FormValidator.isCarNameFieldValid(displayNameField, getActivity())) {
            mActivity.getCar().setDisplayName(displayNameField.getText());

            mActivity.showProgressBar();

            // The URL carries the user's UUID and the car's order number; the request body comes
            // from getOrderedCarProvider.
            String url = String.format(FeedConfig.get("api/user/5.0/users/%s/cars/ordered/%s"), AppConfig.getInstance().getMyVWUuid(), mCar.getOrderNumber());
            IBaseProvider provider = getOrderedCarProvider();
            RestRequest.Builder builder = new RestRequest.Builder()
                    .setActivity(mActivity)
                    .setParserClass(OrderedCarParser.class)
                    .setUrl(url)
                    .setProvider(provider)
                    .setMethod(Request.Method.POST)
                    .setCallback(this);
            RestHelper.getInstance().requestAsync(builder);
        }
    }

    @Override
    public void onResponse(RestResponse<OrderedCar> response) {
        mActivity.hideProgressBar();

        // A response with data counts as success. A response with only an error object is a
        // failure, and a toast appears just for HTTP 400, using the server's message. When both
        // are null, only the progress bar is hidden.
        final OrderedCar car = response.getData();

        if (car != null) {

            //UA Stuff
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsOrderedCarAdded", "add-a-car/add-ordered-car/order-details", "1", String.valueOf(true), dealerNo, mCar.getModel());

            // The returned car is saved before navigating, so the following screens read the
            // server's version of the record.
            replaceCar(car);

            if (AppConfig.getInstance().isEnabled(Features.ORDER_TRACKING)) {
                mActivity.showBackButton(false);
                mActivity.showCancelButton(false);

                // The tracking screen is given the newly returned car and its id, not the local
                // mCar.
                OrderTrackingNotificationsFragment fragment = OrderTrackingNotificationsFragment.newInstance(car.getId(), OrderTrackingNotificationsFragment.TrackingSourceScreen.ADD_CAR);
                fragment.bindOrderedCar(car);
                mActivity.addFragment(fragment, OrderTrackingNotificationsFragment.class.getSimpleName());

            } else {
                // getCallingActivity is non-null only when the activity was started for a result,
                // so the caller gets RESULT_OK. Otherwise NavigationActivity is brought back, and
                // CLEAR_TOP with SINGLE_TOP removes the activities above its existing instance.
                if (mActivity.getCallingActivity() != null) {
                    mActivity.setResult(Activity.RESULT_OK);
                    mActivity.finish();

                } else {
                    Intent intent = new Intent(mActivity, NavigationActivity.class); // Back to root.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }

            }
        } else if (response.getError() != null) {
            if (response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                String message = response.getError().getMessage();
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
            }



            //UA Stuff
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsOrderedCarAdded", "add-a-car/add-ordered-car/order-details", "1", String.valueOf(false), dealerNo, mCar.getModel());
        }
    }

    @Override
    public void onError(RestResponse response) {

        // Ignores errors that arrive after the fragment has been detached, since the handling
        // below needs its resources and views.
        if (!isAdded()) return;

        mActivity.hideProgressBar();
        if (response.volleyError != null && response.volleyError.networkResponse != null
                && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {//401 - unauthorised
            presentVWIDAuthenticationForRequestCode(VWRequestCode.ORDERED_CAR_CONFIRMATION_ADD);
        } else {

            if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                Toast.makeText(mActivity, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                return;
            }

            // Server error codes go through the ordered-car table, with the general server error
            // string as the fallback; the message appears in errorView, not on the name field.
            Map<String, Integer> errorMap = ErrorMap.getOrderedCarLookupMap();

            String errorMessage = ErrorMap.getErrorMessage(mActivity,
                    errorMap, response.getErrors(), R.string.server_error);

            showError(errorMessage);

            //UA Stuff
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsOrderedCarAdded", "add-a-car/add-ordered-car/order-details", "1", String.valueOf(false), dealerNo, mCar.getModel());
        }

    }

    private void replaceCar(OrderedCar car) {
        // replace the locally stored ordered car with the returned one
        CarDaoImpl.getInstance().insertOrUpdateCar(car).proceed();
    }

    /**
     * The POST body holds only the display name, read from the field when the request is built.
     */
    private IBaseProvider getOrderedCarProvider() {
        SimpleJsonProvider provider = new SimpleJsonProvider();
        HashMap<String, Object> params = new HashMap<>();
        params.put("displayName", displayNameField.getText());

        provider.init(params);
        return provider;
    }

    /**
     * Phone numbers in the message are made tappable, since these errors may point the user to
     * their retailer.
     */
    private void showError(String error) {
        errorView.setText(error);
        errorView.setVisibility(View.VISIBLE);
        errorView.setMovementMethod(LinkMovementMethod.getInstance());
        Linkify.addLinks(errorView, Linkify.PHONE_NUMBERS);

        Animation shake = AnimationUtils.loadAnimation(mActivity, R.anim.anim_shake);
        errorView.startAnimation(shake);
    }


    /**
     * Renews the token silently and replays the addition through onActivityResult on success. On
     * failure or an invalid token it opens the VW ID login screen for a result under the same
     * request code. A success with no MyVW account does nothing.
     */
    public void presentVWIDAuthenticationForRequestCode(final VWRequestCode requestCode) {
        VWIDAuthentication vwidAuthentication = VWIDAuthentication.getInstance();
        vwidAuthentication.renewAccessToken(new VWIDAuthenticationCallback() {
            @Override
            public void onSuccess() {
                AddOrderedCarConfirmationFragment.this.onActivityResult(requestCode.getCode(), VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode(), null);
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


    /**
     * Only ORDERED_CAR_CONFIRMATION_ADD with an authentication-success result reruns addNewCar,
     * which validates and reads the name field again before posting.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //call car addition request, which previously returned 401 - unauthorised
        if (requestCode == VWRequestCode.ORDERED_CAR_CONFIRMATION_ADD.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            addNewCar();
        }

    }

}
