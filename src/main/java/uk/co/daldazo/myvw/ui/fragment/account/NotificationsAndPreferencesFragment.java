/*
 * Account screen with four contact opt-in switches (email, phone, post, text) whose states live as
 * shared-preference booleans, plus a block listing ordered cars that link to order-tracking
 * settings. Setup reads the switches from preferences and loads the user profile and ordered cars
 * asynchronously; the profile callback re-reads preferences, fills the subtitles and only then
 * attaches the switch listeners. Turning a switch off, or toggling email, saves the preference and
 * PUTs all four states to the server. Turning phone, post or text on instead opens a detail
 * screen. A failed save flips the changed key back and reloads the profile, while a 401 starts
 * authentication and retries the save on success.
 */
package uk.co.daldazo.myvw.ui.fragment.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.SQLiteObserver;
import uk.co.daldazo.myvw.db.VWSharedPreference;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.enums.CarTypes;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.cars.CurrentCar;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.UserProfileParser;
import uk.co.daldazo.myvw.rest.provider.AccountProvider;
import uk.co.daldazo.myvw.rest.provider.VWProvider;
import uk.co.daldazo.myvw.ui.activity.InformationActivity;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.activity.account.AccountContentActivity;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormCell;
import uk.co.daldazo.myvw.ui.customview.VWSwitch;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.addcar.OrderTrackingNotificationsFragment;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.TransitionStyle;
import uk.co.daldazo.myvw.util.Utils;

public class NotificationsAndPreferencesFragment extends VWFragment implements VWSwitch.OnSwitchCheckedChanged, SQLiteObserver<OrderedCar> {
    /**
     * Keys for the last known opt-in states; each defaults to false when read and is written by
     * onCheckedChanged or the save rollback.
     */
    public static final String NOTIFICATION_EMAIL_PREFERENCE_KEY = "notify_email";
    public static final String NOTIFICATION_PHONE_PREFERENCE_KEY = "notify_phone";
    public static final String NOTIFICATION_POST_PREFERENCE_KEY = "notify_post";
    public static final String NOTIFICATION_TEXT_PREFERENCE_KEY = "notify_text";
    private VWActivity mActivity;
    private VWSwitch mEmailSwitch;
    private LinearLayout mOrderTrackingBlock;
    private VWSwitch mPhoneSwitch;
    private VWSwitch mPostSwitch;
    private VWSwitch mTextMsgSwitch;
    private UserProfile mUserProfile;
    /**
     * Key of the switch whose change is in flight. It is cleared on a 200 response and after a
     * rollback in onError, but kept on a 401 so the retry after authentication can still roll it
     * back.
     */
    private String mPendingPreferenceKey;


    /**
     * Shows the block whenever the list is non-empty, even if no car has ORDERED status, then adds
     * one row per ORDERED car. On tablets a 1dp divider view separates rows, and on phones each
     * row except the last gets a 1dp bottom margin. For example, three ordered cars give three
     * rows and two separators.
     */
    private QueryResultCallback<List<OrderedCar>> mCarLoadedCallback = new QueryResultCallback<List<OrderedCar>>() {
        public void onQueryDone(List<OrderedCar> carList) {
            if (carList != null) {
                int i = 0;
                if (carList.size() > 0) {
                    NotificationsAndPreferencesFragment.this.mOrderTrackingBlock.setVisibility(View.VISIBLE);
                    List<OrderedCar> displayedCars = new ArrayList<>();
                    for (OrderedCar car : carList) {
                        if (car.getCarStatus().equals(CarTypes.ORDERED.name())) {
                            displayedCars.add(car);
                        }
                    }
                    int pxSize = DeviceUtils.dpToPx(NotificationsAndPreferencesFragment.this.mActivity, 1.0f);
                    LayoutInflater inflater = LayoutInflater.from(NotificationsAndPreferencesFragment.this.mActivity);
                    while (i < displayedCars.size()) {
                        final OrderedCar car2 = displayedCars.get(i);
                        // Inflating with the block as parent but attachToRoot false gives the row
                        // LinearLayout margin params, which the phone branch casts and edits; the
                        // row is added by hand on the next lines.
                        VWFormCell cell = (VWFormCell) inflater.inflate(R.layout.news_offers_order_tracking_row, NotificationsAndPreferencesFragment.this.mOrderTrackingBlock, false);
                        NotificationsAndPreferencesFragment.this.bindCarData(car2, cell);
                        NotificationsAndPreferencesFragment.this.mOrderTrackingBlock.addView(cell);
                        if (i != displayedCars.size() - 1) {
                            if (DeviceUtils.isTablet()) {
                                View view = new View(NotificationsAndPreferencesFragment.this.getActivity());
                                // -1 is MATCH_PARENT, so the divider spans the full width and is
                                // pxSize tall.
                                view.setLayoutParams(new LinearLayout.LayoutParams(-1, pxSize));
                                view.setBackgroundResource(R.drawable.form_divider_tablet);
                                NotificationsAndPreferencesFragment.this.mOrderTrackingBlock.addView(view);
                            } else {
                                ((ViewGroup.MarginLayoutParams) cell.getLayoutParams()).bottomMargin = pxSize;
                            }
                        }
                        i++;
                    }
                }
            }
        }
    };

    /**
     * Keeps the profile for the subtitles; retainAlertPreferences does nothing when the profile is
     * null.
     */
    private QueryResultCallback<UserProfile> mCustomerLoadedCallback = new QueryResultCallback<UserProfile>() {
        public void onQueryDone(UserProfile userProfile) {
            NotificationsAndPreferencesFragment.this.mUserProfile = userProfile;
            NotificationsAndPreferencesFragment.this.retainAlertPreferences();
        }
    };

    public static VWFragment newInstance() {
        return new NotificationsAndPreferencesFragment();
    }

    public void initViewControllers(View fragmentView, Bundle savedInstanceState) {
        VWAnalyticsTrackers.getInstance().trackState("account/notification-preferences", "account");
        this.mActivity = (VWActivity) getActivity();
        this.mOrderTrackingBlock = (LinearLayout) fragmentView.findViewById(R.id.marketingPreferenceOrderTrackingBlock);
        // The block stays hidden unless the isOrderTrackingEnabled resource is true and the car
        // query returns at least one car.
        this.mOrderTrackingBlock.setVisibility(View.GONE);
        if (getResources().getBoolean(R.bool.isOrderTrackingEnabled)) {
            CarDaoImpl.getInstance().getCars(OrderedCar.class).enqueue(this.mCarLoadedCallback);
        }
        this.mPhoneSwitch = (VWSwitch) fragmentView.findViewById(R.id.telephonePreference);
        this.mPostSwitch = (VWSwitch) fragmentView.findViewById(R.id.postPreference);
        this.mTextMsgSwitch = (VWSwitch) fragmentView.findViewById(R.id.textMessagePreference);
        this.mEmailSwitch = (VWSwitch) fragmentView.findViewById(R.id.emailPreference);
        // Switches show stored values before any listener exists; listeners are only attached
        // inside retainAlertPreferences, so until a non-null profile arrives, taps change nothing
        // on the server.
        feedNotificationPreferences();
        reloadUserProfile();
        getActivity().setTitle(R.string.notifications_and_preferences);


        TypefaceTextView keepMeInformedDescriptionHint = (TypefaceTextView) fragmentView.findViewById(R.id.keep_me_informed_description);
        // The phrase inside the hint becomes a link that opens InformationActivity with a title
        // and message. NEW_TASK is added because the activity is started from the application
        // context rather than an activity.
        AppUtils.prepareClickableLink(keepMeInformedDescriptionHint, getString(R.string.account_keep_me_informed_hint), "for more detail tap here", new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getContext(), InformationActivity.class)
                        .putExtra("key_title", getString(R.string.keep_me_informed))
                        .putExtra("key_message", getString(R.string.account_keep_me_informed_hint_tooltip))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(intent);
            }
        });
        TypefaceTextView notificationsAndPreferencesFootnote = (TypefaceTextView) fragmentView.findViewById(R.id.keep_me_informed_footnote);
        // The privacy phrase opens the privacy policy URL through Utils.openWebPage with a bottom
        // slide-in transition.
        AppUtils.prepareClickableLink(notificationsAndPreferencesFootnote, getString(R.string.account_keep_me_informed_footnote), "privacy statement", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Utils.openWebPage(mActivity, getString(R.string.privacy_policy_url), TransitionStyle.BOTTOM_SLIDE_IN);
            }
        });

    }

    public void onResume() {
        super.onResume();
        // Registered on every resume and removed only in onDestroy; while registered, car updates
        // arrive in onChange.
        CarDaoImpl.getInstance().registerObserver(OrderedCar.class, this);
    }

    public void onDestroy() {
        super.onDestroy();
        CarDaoImpl.getInstance().unregisterObserver(this);
    }

    /**
     * Reading preferences with a false default means a never-saved key shows as off.
     */
    private void feedNotificationPreferences() {
        this.mPhoneSwitch.setSwitchValue(VWSharedPreference.getBooleanPreference(NOTIFICATION_PHONE_PREFERENCE_KEY, false));
        this.mPostSwitch.setSwitchValue(VWSharedPreference.getBooleanPreference(NOTIFICATION_POST_PREFERENCE_KEY, false));
        this.mTextMsgSwitch.setSwitchValue(VWSharedPreference.getBooleanPreference(NOTIFICATION_TEXT_PREFERENCE_KEY, false));
        this.mEmailSwitch.setSwitchValue(VWSharedPreference.getBooleanPreference(NOTIFICATION_EMAIL_PREFERENCE_KEY, false));
    }

    /**
     * Passing null detaches the listeners, so programmatic changes from setSwitchValue do not
     * reach onCheckedChanged and start a save.
     */
    private void enableCheckListeners(boolean enable) {
        this.mPhoneSwitch.setOnCheckedChangeListener(enable ? this : null);
        this.mPostSwitch.setOnCheckedChangeListener(enable ? this : null);
        this.mTextMsgSwitch.setOnCheckedChangeListener(enable ? this : null);
        this.mEmailSwitch.setOnCheckedChangeListener(enable ? this : null);
    }

    /**
     * Phone layouts only: when this fragment returns to the top of the back stack, for example
     * after a KeepMeInformed detail screen closes, the header is restored and the profile is
     * reloaded so switches and subtitles reflect what that screen saved.
     */
    public void onBecomeTopBackStackFragment() {
        super.onBecomeTopBackStackFragment();
        if (!DeviceUtils.isTablet()) {
            AccountContentActivity accountContentActivity = (AccountContentActivity) getActivity();
            accountContentActivity.getRightActionButton().setVisibility(View.GONE);
            accountContentActivity.setTitle(R.string.notifications_and_preferences);
            accountContentActivity.findViewById(R.id.back).setVisibility(View.VISIBLE);
            UserProfileDaoImpl.getInstance().getUserProfile(this.mCustomerLoadedCallback);
        }
    }

    /**
     * The isAdded guard skips binding once the fragment is detached, because rows can be rebound
     * from asynchronous callbacks. The car is stored as the tag so onChange can find the row by
     * id.
     */
    private void bindCarData(final OrderedCar car, VWFormCell vwFormCell) {
        if (isAdded()) {
            vwFormCell.setTag(car);
            vwFormCell.setLabel(car.getDisplayName());
            vwFormCell.setValue(null);
            vwFormCell.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    NotificationsAndPreferencesFragment.this.showOrderTrackingScreen(car.getId());
                }
            });
        }
    }

    /**
     * Tablets open a separate AccountContentActivity with the screen type and car id as extras;
     * phones push OrderTrackingNotificationsFragment onto the host, which must be an
     * AccountContentActivity.
     */
    private void showOrderTrackingScreen(String carId) {
        if (DeviceUtils.isTablet()) {
            Intent intent = new Intent(getActivity(), AccountContentActivity.class);
            intent.putExtra("fragment_type_extra", AccountContentActivity.AccountDetailsType.ORDER_TRACKING_NOTIFICATIONS);
            intent.putExtra("carId", carId);
            getActivity().startActivity(intent);
            return;
        }
        ((AccountContentActivity) getActivity()).addFragment(OrderTrackingNotificationsFragment.newInstance(carId, OrderTrackingNotificationsFragment.TrackingSourceScreen.ACCOUNT),
                OrderTrackingNotificationsFragment.class.getSimpleName());
    }

    public void reloadUserProfile() {
        UserProfileDaoImpl.getInstance().getUserProfile(this.mCustomerLoadedCallback);
    }

    /**
     * Subtitles show the contact detail each checked switch uses: the email, the address with line
     * breaks turned into commas (for example "1 High St\nTown" becomes "1 High St, Town"), or the
     * profile phone for both text and phone. Unchecked switches get no subtitle.
     */
    private void retainAlertPreferences() {
        if (this.mUserProfile != null) {
            // Detach listeners so restoring the stored values doesn't trigger updates
            enableCheckListeners(false);
            feedNotificationPreferences();
            if (this.mEmailSwitch.isChecked()) {
                this.mEmailSwitch.setSubTitle(this.mUserProfile.getEmail());
            } else {
                this.mEmailSwitch.setSubTitle(null);
            }
            if (this.mPostSwitch.isChecked()) {
                this.mPostSwitch.setSubTitle(AppUtils.getCustomerAddress(this.mUserProfile).replace("\n", ", "));
            } else {
                this.mPostSwitch.setSubTitle(null);
            }
            if (this.mTextMsgSwitch.isChecked()) {
                this.mTextMsgSwitch.setSubTitle(this.mUserProfile.getPhone());
            } else {
                this.mTextMsgSwitch.setSubTitle(null);
            }
            if (this.mPhoneSwitch.isChecked()) {
                this.mPhoneSwitch.setSubTitle(this.mUserProfile.getPhone());
            } else {
                this.mPhoneSwitch.setSubTitle(null);
            }
            enableCheckListeners(true);
        }
    }

    /**
     * The switch is matched by view id. Email is saved in either direction. For post, phone and
     * text, turning on only opens the matching detail screen and returns without touching
     * preferences or the server. Turning off stores false and sends the update.
     */
    public void onCheckedChanged(VWSwitch sender, boolean isChecked) {
        int id = sender.getId();
        if (id == R.id.emailPreference) {
            this.mPendingPreferenceKey = NOTIFICATION_EMAIL_PREFERENCE_KEY;
            VWSharedPreference.saveBooleanPreference(NOTIFICATION_EMAIL_PREFERENCE_KEY, isChecked);
            saveAlertPreferences();
        } else if (id == R.id.postPreference) {
            if (isChecked) {
                requestDataUpdate(AccountContentActivity.AccountDetailsType.KMI_POST, new KeepMeInformedAddressFragment());
                return;
            }
            this.mPendingPreferenceKey = NOTIFICATION_POST_PREFERENCE_KEY;
            VWSharedPreference.saveBooleanPreference(NOTIFICATION_POST_PREFERENCE_KEY, false);
            saveAlertPreferences();
        } else if (id == R.id.telephonePreference) {
            if (isChecked) {
                requestDataUpdate(AccountContentActivity.AccountDetailsType.KMI_PHONE, new KeepMeInformedTelephoneFragment());
                return;
            }
            this.mPendingPreferenceKey = NOTIFICATION_PHONE_PREFERENCE_KEY;
            VWSharedPreference.saveBooleanPreference(NOTIFICATION_PHONE_PREFERENCE_KEY, false);
            saveAlertPreferences();
        } else if (id == R.id.textMessagePreference) {
            if (isChecked) {
                requestDataUpdate(AccountContentActivity.AccountDetailsType.KMI_TEXT, new KeepMeInformedMobileFragment());
                return;
            }
            this.mPendingPreferenceKey = NOTIFICATION_TEXT_PREFERENCE_KEY;
            VWSharedPreference.saveBooleanPreference(NOTIFICATION_TEXT_PREFERENCE_KEY, false);
            saveAlertPreferences();
        }
    }

    /**
     * On tablets the detail screen runs as an activity for result, so onActivityResult reloads the
     * profile with USER_PROFILE_UPDATE. On phones the fragment is added to the host, and
     * onBecomeTopBackStackFragment does the reload.
     */
    private void requestDataUpdate(AccountContentActivity.AccountDetailsType accountDetailsType, VWFragment vwFragment) {
        if (DeviceUtils.isTablet()) {
            Intent intent = new Intent(getActivity(), AccountContentActivity.class);
            intent.putExtra("fragment_type_extra", accountDetailsType);
            startActivityForResult(intent, VWRequestCode.USER_PROFILE_UPDATE.getCode());
            return;
        }
        ((AccountContentActivity) getActivity()).addFragment(vwFragment, vwFragment.getClass().getSimpleName());
    }

    /**
     * The body reflects the current checked state of all four switches, not just the one that
     * changed, so every save sends the full opt-in set to the user record for the stored uuid.
     */
    private void saveAlertPreferences() {
        this.mActivity.showProgressBar();
        RestHelper.getInstance().requestAsync(new RestRequest.Builder().setActivity(this.mActivity)
                .setParserClass(UserProfileParser.class)
                .setUrl(String.format(FeedConfig.get("api/user/5.0/users/%s"), AppConfig.getInstance().getMyVWUuid()))
                .setMethod(Request.Method.PUT).setProvider(getAlertPreferencesProvider())
                .setCallback(new RestResultCallback<UserProfile>() {

                    public void onResponse(RestResponse<UserProfile> restResponse) {
                        NotificationsAndPreferencesFragment.this.mActivity.hideProgressBar();
                        // Only a 200 counts as success. Any other code that reaches onResponse
                        // just hides the progress bar and leaves the pending key set.
                        if (restResponse.getCode() == HttpURLConnection.HTTP_OK) {
                            NotificationsAndPreferencesFragment.this.mPendingPreferenceKey = null;
                            Toast.makeText(NotificationsAndPreferencesFragment.this.mActivity, NotificationsAndPreferencesFragment.this.mActivity.getString(R.string.your_account_details_are_saved), Toast.LENGTH_SHORT).show();
                            NotificationsAndPreferencesFragment.this.retainAlertPreferences();
                        }
                    }

                    public void onError(RestResponse restResponse) {
                        NotificationsAndPreferencesFragment.this.mActivity.hideProgressBar();
                        // volleyError and its networkResponse can be null, for example with no
                        // connection, so both are checked before reading the status. A 401 returns
                        // before the rollback so the retry after authentication keeps the pending
                        // key.
                        if (restResponse.volleyError != null && restResponse.volleyError.networkResponse != null
                                && restResponse.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            NotificationsAndPreferencesFragment.this.presentVWIDAuthenticationForRequestCode(VWRequestCode.ALERT_PREFERENCES);
                            return;
                        }
                        // Undoes the stored change by inverting it: if email was just saved as
                        // true, a failure stores false. The profile reload then reaches
                        // retainAlertPreferences, which re-reads preferences and resets the switch
                        // with listeners detached.
                        String pendingKey = NotificationsAndPreferencesFragment.this.mPendingPreferenceKey;
                        if (pendingKey != null) {
                            VWSharedPreference.saveBooleanPreference(pendingKey, !VWSharedPreference.getBooleanPreference(pendingKey, false));
                            NotificationsAndPreferencesFragment.this.mPendingPreferenceKey = null;
                        }
                        UserProfileDaoImpl.getInstance().getUserProfile(NotificationsAndPreferencesFragment.this.mCustomerLoadedCallback);
                        // The message defaults to server_error, becomes network_error for
                        // NETWORK_NOT_AVAILABLE and the server's own message for a 400. No toast
                        // is shown when the response carries no error object.
                        RestError error = restResponse.getError();
                        if (error != null) {
                            String errorMessage = NotificationsAndPreferencesFragment.this.mActivity.getString(R.string.server_error);
                            if (restResponse.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
                                errorMessage = NotificationsAndPreferencesFragment.this.mActivity.getString(R.string.network_error);
                            }
                            if (restResponse.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                                errorMessage = error.getMessage();
                            }
                            Toast.makeText(NotificationsAndPreferencesFragment.this.mActivity, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }));
    }

    /**
     * Each flag is sent as the string "true" or "false" under its optIn key, and all four are sent
     * every time.
     */
    private VWProvider getAlertPreferencesProvider() {
        AccountProvider accountProvider = new AccountProvider();
        HashMap<String, String> data = new HashMap<>();
        data.put("optInEmail", String.valueOf(this.mEmailSwitch.isChecked()));
        data.put("optInPhone", String.valueOf(this.mPhoneSwitch.isChecked()));
        data.put("optInText", String.valueOf(this.mTextMsgSwitch.isChecked()));
        data.put("optInPost", String.valueOf(this.mPostSwitch.isChecked()));
        accountProvider.init(data);
        return accountProvider;
    }

    /**
     * Dividers are skipped by the instanceof check. The first row whose tagged car id matches,
     * ignoring case, is rebound to the new car; if no row matches, nothing changes.
     */
    public void onChange(OrderedCar car) {
        for (int i = 0; i < this.mOrderTrackingBlock.getChildCount(); i++) {
            if ((this.mOrderTrackingBlock.getChildAt(i) instanceof VWFormCell)) {
                VWFormCell childRow = (VWFormCell) this.mOrderTrackingBlock.getChildAt(i);
                if (car.getId().equalsIgnoreCase(((CurrentCar) childRow.getTag()).getId())) {
                    childRow.setTag(car);
                    bindCarData(car, childRow);
                    return;
                }
            }
        }
    }

    /**
     * The request code comes back in onActivityResult; ALERT_PREFERENCES makes a successful
     * authentication rerun the save.
     */
    public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
        startActivityForResult(new Intent(this.mActivity, VWIdAuthenticationActivity.class), requestCode.getCode());
    }

    /**
     * After a successful authentication the save is retried with the current switch states. Any
     * result from a tablet detail screen, whatever its result code, reloads the profile so
     * switches and subtitles refresh.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VWRequestCode.ALERT_PREFERENCES.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
            saveAlertPreferences();
        } else if (requestCode == VWRequestCode.USER_PROFILE_UPDATE.getCode()) {
            UserProfileDaoImpl.getInstance().getUserProfile(this.mCustomerLoadedCallback);
        }
    }

    public int getLayoutResourceId() {
        return R.layout.fragment_notifications_and_preferences;
    }
}
