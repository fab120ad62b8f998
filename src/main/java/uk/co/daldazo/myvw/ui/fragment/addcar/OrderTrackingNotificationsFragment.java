/*
 * Lets the user switch email and text-message order tracking notifications on or off for one
 * ordered car, and saves the choice to a per-car notifications resource on the backend. Setup
 * reads the car id and source screen from the arguments, loads the user profile and, in the
 * ACCOUNT flow, the car from the local database, then fetches the current notification state with
 * a GET. Each switch change builds notificationParams and calls initiateUpdate, whose response is
 * stored on mCar, saved locally and shown again on the switches. A 401 from either request leads
 * to token renewal or sign-in, and onActivityResult then retries the matching request.
 */
package uk.co.daldazo.myvw.ui.fragment.addcar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.MobileAlert;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.MobileAlertListParser;
import uk.co.daldazo.myvw.rest.parser.cars.MobileAlertParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.service.auth.VWIDAuthentication;
import uk.co.daldazo.myvw.service.auth.VWIDAuthenticationCallback;
import uk.co.daldazo.myvw.ui.activity.AddCarActivity;
import uk.co.daldazo.myvw.ui.activity.ContactConfirmationActivity;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.customview.VWSwitch;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.util.DeviceUtils;

/**
 * Receives the car loaded by id through onQueryDone, and the create or update result of
 * initiateUpdate through onResponse and onError.
 */
public class OrderTrackingNotificationsFragment extends VWFragment implements QueryResultCallback<OrderedCar>, RestResultCallback<MobileAlert> {

    /**
     * Screen that opened the fragment; it decides the titles, whether a Done button is shown,
     * whether the car is loaded here, and whether a saved toast appears.
     */
    public enum TrackingSourceScreen {
	ADD_CAR, CAR_PREFERENCES, ACCOUNT
    }

    // arguments
    private static final String KEY_TRACKING_SOURCE = "tracking_source";
    // params
    public static final String PARAM_EMAIL_NOTIFICATION = "emailNotifications";
    /**
     * Keys for notificationParams, which initiateUpdate passes with the URL to FeedConfig.get.
     */
    public static final String PARAM_SMS_NOTIFICATIONS = "smsNotifications";
    // status
    public static final String AUTHORISATION_STATUS_SUCCESS = "CONFIRMED";

    // views
    private VWSwitch mEmailSwitch;
    private VWSwitch mMessagesSwitch;

    /**
     * Stays null until bindOrderedCar runs; updateSwitchesStatus does nothing while it is null.
     */
    private OrderedCar mCar;
    private String carId;
    private TrackingSourceScreen mTrackingSource;

    private VWActivity mActivity;
    /**
     * Kept as a field because a retry after re-authentication calls initiateUpdate again and
     * resends the last parameters.
     */
    private HashMap<String, String> notificationParams;
    /**
     * Set only when Done is pressed with no alert yet, so that onResponse closes the activity once
     * the POST completes.
     */
    private boolean finishingAddCarFlow;
    /**
     * Filled asynchronously by the profile query in initViewControllers; the switch listener reads
     * its email.
     */
    private UserProfile mUserProfile;

    private VWSwitch.OnSwitchCheckedChanged mSwitchListener = new VWSwitch.OnSwitchCheckedChanged() {

	@Override
	public void onCheckedChanged(VWSwitch vwSwitch, boolean value) {
	    // A new map on each change keeps keys from an earlier change out of this request.
	    notificationParams = new HashMap<>(); // create notification params
	    switch (vwSwitch.getId()) {
	    case R.id.orderTrackingEmailSwitch:
		// When email is switched on, the subtitle shows the profile email.
		mEmailSwitch.setSubTitle(value ? mUserProfile.getEmail() : null);
		// update param
		notificationParams.put(PARAM_EMAIL_NOTIFICATION, String.valueOf(mEmailSwitch.isChecked()));
		notificationParams.put("email", mUserProfile.getEmail());
		// Both flags are sent, so the request carries the current state of each switch.
		notificationParams.put(PARAM_SMS_NOTIFICATIONS, String.valueOf(mMessagesSwitch.isChecked()));

		initiateUpdate();

		break;
	    case R.id.orderTrackingMessagesSwitch:
		// If the user cancels the confirmation screen, onActivityResult calls
		// updateSwitchesStatus, which sets the switch back to the stored alert.
		if (value) { // don't initially update sms notifications. need to
		    // start ContactConfirmationActivity
		    Intent intent = new Intent(getActivity(), ContactConfirmationActivity.class).putExtra("type", ContactConfirmationActivity.REQUEST_TEXT).putExtra("carId",
					carId);
		    startActivityForResult(intent, ContactConfirmationActivity.REQUEST_TEXT);
		} else {
		    // update param
		    notificationParams.put(PARAM_SMS_NOTIFICATIONS, "false");
		    notificationParams.put(PARAM_EMAIL_NOTIFICATION, String.valueOf(mEmailSwitch.isChecked()));
		    notificationParams.put("email", mUserProfile.getEmail());
		    initiateUpdate();
		}
		break;

	    }
	}
    };
    private TextView pageTitle;
    private TextView subTitle;
    /**
     * Handles the GET from getNotificationsStatus. Only the first alert in the list is used.
     */
    private RestResultCallback allNotificationsCallback = new RestResultCallback<List<MobileAlert>>() {
	@Override
	public void onResponse(RestResponse<List<MobileAlert>> response) {

	    mActivity.hideProgressBar();

	    List<MobileAlert> mobileAlert = response.getData();
	    // An empty list, or no bound car, leaves the car's existing alert unchanged.
	    if (mobileAlert != null && mobileAlert.size() > 0 && mCar != null) {
		MobileAlert ma = mobileAlert.get(0);
		mCar.setMobileAlert(ma);
		CarDaoImpl.getInstance().createOrUpdateEntity(MobileAlert.class, ma).proceed();
	    }
	    // The switches are refreshed and the car saved even when no alert came back.
	    updateSwitchesStatus();
	    // in order to update mobileAlert
	    CarDaoImpl.getInstance().insertOrUpdateCar(mCar).enqueue();

	}

	@Override
	public void onError(RestResponse<List<MobileAlert>> response) {
	    mActivity.hideProgressBar();

	    // Only a 401 leads to re-authentication; any other error just hides the progress bar and
	    // keeps the switches as they are.
	    if (response != null && response.volleyError != null && response.volleyError.networkResponse != null
		    && response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
		presentVWIDAuthenticationForRequestCode(VWRequestCode.ORDER_TRACKING_NOTIFICATIONS_STATUS);
	    }

	}
    };

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @param carId
     *            car ID
     * @param trackingSource
     *            ADD_CAR, CAR_PREFERENCES, ACCOUNT
     * @return OrderTrackingNotificationsFragment
     */
    public static OrderTrackingNotificationsFragment newInstance(String carId, TrackingSourceScreen trackingSource) {
	OrderTrackingNotificationsFragment fragment = new OrderTrackingNotificationsFragment();
	Bundle args = new Bundle();
	// Read back under the same key in getExtras.
	args.putString("_carId", carId);
	args.putSerializable(KEY_TRACKING_SOURCE, trackingSource);
	fragment.setArguments(args);
	return fragment;
    }

    @Override
    public void getExtras() {
	super.getExtras();

	carId = getArguments().getString("_carId");
	mTrackingSource = (TrackingSourceScreen) getArguments().getSerializable(KEY_TRACKING_SOURCE);

    }

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
	mActivity = (VWActivity) getActivity();
	// mActivity is cast here and used by both callbacks and onError, so those depend on this
	// method having run.
	VWAnalyticsTrackers.getInstance().trackState("add-a-car/ordered-car-notification-preferences", "add-a-car");

	pageTitle = (TextView) view.findViewById(R.id.orderTrackingTitle);
	subTitle = (TextView) view.findViewById(R.id.orderTrackingCopy);
	mEmailSwitch = (VWSwitch) view.findViewById(R.id.orderTrackingEmailSwitch);
	mMessagesSwitch = (VWSwitch) view.findViewById(R.id.orderTrackingMessagesSwitch);
	// set listener
	mEmailSwitch.setOnCheckedChangeListener(mSwitchListener);
	mMessagesSwitch.setOnCheckedChangeListener(mSwitchListener);

	// Asynchronous; an email switch change that arrives before this result would read a null
	// profile.
	UserProfileDaoImpl.getInstance().getUserProfile(new QueryResultCallback<UserProfile>() {
	    @Override
	    public void onQueryDone(UserProfile result) {
		mUserProfile = result;
	    }
	});

	if (mTrackingSource == TrackingSourceScreen.ACCOUNT) {
	    // The result comes back through onQueryDone, which calls bindOrderedCar.
	    CarDaoImpl.getInstance().getCarById(OrderedCar.class, carId).enqueue(this);

	    pageTitle.setText(getString(R.string.alert_me_about_my_order_by));
	    subTitle.setText(R.string.order_tracking_account_settings_message);

	    // Sets the title only if a car is already bound; otherwise bindOrderedCar sets it when the
	    // query completes.
	    if (mCar != null) {
		getActivity().setTitle(mCar.getDisplayName());
	    }

	} else if (mTrackingSource == TrackingSourceScreen.ADD_CAR) {
	    ((AddCarActivity) mActivity).setToolbarTitle(getString(R.string.order_tracking));
	    pageTitle.setText(R.string.your_car_has_been_added_successfully);
	    ((AddCarActivity) mActivity).showBackButton(false);

	    TextView btnRight = ((AddCarActivity) mActivity).getCancelButton();
	    btnRight.setVisibility(View.VISIBLE);
	    btnRight.setText(getString(R.string.done));
	    btnRight.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    finishAddAnCarFlow();
		}
	    });
	}

	// Shows any locally stored alert at once; the GET below then replaces it with the server's
	// state.
	updateSwitchesStatus();
	getNotificationsStatus();
    }

    /**
     * Copies mCar's alert onto both switches. Example: SMS enabled but an authorised status other
     * than CONFIRMED gives an off text switch with no subtitle.
     */
    private void updateSwitchesStatus() {

	if (mCar == null) {
	    return;
	}

	MobileAlert mobileAlert = mCar.getMobileAlert();

	if (mobileAlert == null) {
	    mEmailSwitch.setSwitchValue(false, false);
	    mMessagesSwitch.setSwitchValue(false, false);
	} else {
	    // don't notify the mSwitchListener
	    mEmailSwitch.setSwitchValue(mobileAlert.isEmailNotifications(), false);
	    mEmailSwitch.setSubTitle(mobileAlert.isEmailNotifications() ? mobileAlert.getEmail() : null);

	    // don't notify the mSwitchListener
	    boolean enable = mobileAlert.isSmsNotifications() && AUTHORISATION_STATUS_SUCCESS.equals(mobileAlert.getSmsAuthorisedStatus());
	    mMessagesSwitch.setSwitchValue(enable, false);
	    mMessagesSwitch.setSubTitle(enable ? mobileAlert.getMobile() : null);
	}
    }

    private void finishAddAnCarFlow() {
	// Label example: only the text switch on gives "Text Message"; both on gives "Both"; neither
	// gives "Null".
	VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsOrderedCarNotification", "add-a-car/ordered-car-notification-preferences", "1",
		mMessagesSwitch.isChecked() && mEmailSwitch.isChecked() ? "Both" : (mMessagesSwitch.isChecked() ? "Text Message" : mEmailSwitch.isChecked() ? "Email" : "Null"));

	// With no alert yet, POSTs both flags off so that a record exists before the flow ends.
	if (mCar.getMobileAlert() == null) {
	    // no mobile alert yet. create one with notifications off
	    finishingAddCarFlow = true;
	    // update param
	    notificationParams = new HashMap<>(); // create notification
	    // params
	    notificationParams.put(PARAM_EMAIL_NOTIFICATION, "false");
	    notificationParams.put(PARAM_SMS_NOTIFICATIONS, "false");
	    initiateUpdate();
	} else {
	    // mobile alert already exists. finish
	    getActivity().setResult(Activity.RESULT_OK);
	    getActivity().finish();
	}
    }

    public void initiateUpdate() {

	// Uses the context as the activity, unlike the callbacks, which use mActivity.
	VWActivity activity = (VWActivity) getContext();
	activity.showProgressBar();
	DefaultRequestProvider provider = new DefaultRequestProvider();
	provider.addHeader("Content-Type", "text/plain");
	String url = null;
	int method = Request.Method.PUT; // PUT to update the values on the
	// backend
	MobileAlert myMobileAlert = mCar.getMobileAlert();

	// Without an alert, a POST goes to the car's collection URL. With one, a PUT goes to that
	// alert's id, so the first successful response switches later updates to PUT.
	if (myMobileAlert == null) {
	    // POST to create the values on the backend
	    method = Request.Method.POST;
	    url = FeedConfig.get(String.format("api/user/5.0/users/%s/cars/%s/notifications", AppConfig.getInstance().getMyVWUuid(), mCar.getId()), notificationParams);
	} else {
	    url = FeedConfig.get(String.format("api/user/5.0/users/%s/cars/%s/notifications/%s", AppConfig.getInstance().getMyVWUuid(), mCar.getId(), mCar.getMobileAlert().getId()), notificationParams);
	}

	// The callback is this fragment, so the result arrives in onResponse or onError.
	RestHelper.getInstance().requestAsync(
		new RestRequest.Builder().setActivity(activity).setMethod(method).setParserClass(MobileAlertParser.class).setUrl(url).setProvider(provider).setCallback(this), true);
	activity.showProgressBar();
    }

    @Override
    public void onResponse(RestResponse<MobileAlert> response) {

	VWActivity activity = (VWActivity) getActivity();
	// The fragment may have been detached by the time the response arrives.
	if (activity == null) {
	    return;
	}
	activity.hideProgressBar();
	DeviceUtils.hideKeyboard(activity);

	MobileAlert mobileAlert = response.getData();

	if (mobileAlert != null) {

	    // The returned alert replaces the car's alert, and its id is used for the next PUT.
	    mCar.setMobileAlert(mobileAlert);
	    updateSwitchesStatus();

	    CarDaoImpl.getInstance().insertOrUpdateCar(mCar).proceed();
	}

	// Closing the activity takes priority over the saved toast.
	if (finishingAddCarFlow) {
	    // when finish the add car flow
	    getActivity().setResult(Activity.RESULT_OK);
	    getActivity().finish();
	} else if (mTrackingSource == TrackingSourceScreen.CAR_PREFERENCES) {
	    if (isAdded()) { // ensure that the fragment is added to an activity!
		Toast.makeText(activity, getString(R.string.ordered_pref_saved), Toast.LENGTH_SHORT).show();
	    }
	}
    }

    @Override
    public void onError(RestResponse response) {
	// A 401 retries through onActivityResult with the update code, which reruns initiateUpdate
	// with the same notificationParams.
	mActivity.hideProgressBar();

	if (response != null && response.volleyError != null && response.volleyError.networkResponse != null
		&& response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

	    presentVWIDAuthenticationForRequestCode(VWRequestCode.ORDER_TRACKING_NOTIFICATIONS_UPDATE);
	    return;
	}
	// For other errors, the switches go back to the stored alert, undoing the change the user
	// made.
	updateSwitchesStatus();
	// Falls back to the generic server error text when the response carries no message.
	String errorMsg = (response != null && response.getError() != null) ? response.getError().getMessage() : mActivity.getString(R.string.server_error);
	Toast.makeText(mActivity, errorMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getLayoutResourceId() {
	return R.layout.fragment_order_tracking_notifications;
    }

    /**
     * Public entry point for supplying the car; it is also used by onQueryDone.
     */
    public void bindOrderedCar(OrderedCar mCar) {
	this.mCar = mCar;
	if (mTrackingSource == TrackingSourceScreen.ACCOUNT) {
	    // only in account flow
	    getActivity().setTitle(this.mCar.getDisplayName());
	}
	// The switches are refreshed only while the fragment is attached.
	if (isAdded()) {
	    updateSwitchesStatus();
	}
    }

    @Override
    public void onQueryDone(OrderedCar result) {
	// A null query result keeps the current car.
	if (result != null) {
	    // update car data
	    bindOrderedCar(result);
	}
    }

    private void getNotificationsStatus() {
	mActivity.showProgressBar();
	String myVWGuid = AppConfig.getInstance().getMyVWUuid();
	// Built from the argument carId rather than mCar, so it can run before the car is loaded.
	String url = FeedConfig.get(String.format("api/user/5.0/users/%s/cars/%s/notifications", myVWGuid, carId));

	DefaultRequestProvider provider = new DefaultRequestProvider();
	provider.addHeader("Content-Type", "text/plain");
	provider.addHeader("Accept", "application/json");
	RestHelper.getInstance().requestAsync(
		new RestRequest.Builder().setActivity(getActivity()).setMethod(Request.Method.GET).setParserClass(MobileAlertListParser.class).setUrl(url).setProvider(provider)
			.setCallback(allNotificationsCallback), true);
    }

    public void presentVWIDAuthenticationForRequestCode(final VWRequestCode requestCode) {
	// On success it calls onActivityResult directly with the success code, so a silent token
	// renewal and a sign-in share one retry path. Both failure callbacks open the sign-in screen,
	// and a user with no account gets no retry.
	VWIDAuthentication.getInstance().renewAccessToken(new VWIDAuthenticationCallback() {
	    @Override
	    public void onSuccess() {
		OrderTrackingNotificationsFragment.this.onActivityResult(requestCode.getCode(), VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode(), null);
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
	// Each request code retries its own request, but only when authentication succeeded.
	if (requestCode == VWRequestCode.ORDER_TRACKING_NOTIFICATIONS_UPDATE.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
	    initiateUpdate();
	} else if (requestCode == VWRequestCode.ORDER_TRACKING_NOTIFICATIONS_STATUS.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
	    getNotificationsStatus();
	} else if (requestCode == ContactConfirmationActivity.REQUEST_TEXT) {
	    // Reloads the car by a direct proceed call, so the confirmed mobile details are on mCar
	    // before the switches are refreshed.
	    if (resultCode == Activity.RESULT_OK) {
		// reload the car so the confirmed contact details are shown
		mCar = CarDaoImpl.getInstance().getCarById(OrderedCar.class, carId).proceed();
	    }
	    // Runs whatever the result, so a cancelled confirmation turns the text switch back off
	    // unless it was already authorised.
	    updateSwitchesStatus();
	}
    }
}
