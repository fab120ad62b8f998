/*
 * Turns an ordered car into an owned one on the server, then leads the user from a confirmation
 * dialog, through an optional app rating prompt, to the car dashboard. migrate posts the request
 * and passes the parsed car to whatever ResultCallback is set when the reply arrives.
 * prepareDashboardMigration takes a car, rewrites the local database and starts the dialogs. Every
 * UI step uses the activity stored by migrate, so migrate must run on the same instance first.
 */
package uk.co.daldazo.myvw.service;

import com.android.volley.Request;
import com.j256.ormlite.dao.Dao;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.VWSharedPreference;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.Car;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.OwnedCarParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.service.auth.ResultCallback;
import uk.co.daldazo.myvw.ui.activity.ActivityLauncher;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.fragment.AppRatingDialogFragment;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.util.Utils;

public class CarMigrationService {
    private VWActivity mActivity;

    private ResultCallback resultCallback;

    public void migrate(String orderNumber, String registrationNumber, VWActivity activity) {

        // A null activity is rejected before anything is stored or sent.
        if (activity == null) {
            throw new IllegalStateException("Activity cannot be null");
        }
        mActivity = activity;
        // FeedConfig resolves the template first, then its three %s slots are filled with the
        // user's myVW uuid, the order number and the registration number, in that order.
        String url = String.format(FeedConfig.get("api/user/5.0/users/%s/cars/ordered/migrate/%s/%s"), AppConfig.getInstance().getMyVWUuid(), orderNumber, registrationNumber);

        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(activity)
                .setParserClass(OwnedCarParser.class)
                .setUrl(url)
                .setMethod(Request.Method.POST)
                .setProvider(new DefaultRequestProvider())
                .setCallback(new RestResultCallback<Car>() {
                    @Override
                    public void onResponse(RestResponse<Car> response) {
                        // The callback is read when the reply arrives, not when migrate runs, so
                        // setResultCallback may still be called after migrate; with no callback
                        // set the result is dropped.
                        if (getResultCallback() != null) {
                            getResultCallback().onSuccess(response.getData());
                        }
                    }

                    @Override
                    public void onError(RestResponse<Car> response) {
                        if (getResultCallback() != null) {
                            getResultCallback().onError(response);
                        }
                    }
                });
        RestHelper.getInstance().requestAsync(builder);
    }

    public void prepareDashboardMigration(final Car car)  {
        // A null car is rejected before any database change is queued.
        if(car == null){
            throw new IllegalArgumentException("Car data cannot be empty!");
        }

        // Remove ordered car and update with new saved car
        CarDaoImpl.getInstance()
                .deleteCarById(OrderedCar.class, car.getId())
                .enqueue();
        // The confirmation dialog waits for this insert-or-update to report done, so the dialogs
        // only start once the owned car is stored; the delete of the ordered row above is queued
        // without a callback.
        CarDaoImpl.getInstance()
                .insertOrUpdateCar(car)
                .enqueue(new QueryResultCallback<Dao.CreateOrUpdateStatus>() {
                    @Override
                    public void onQueryDone(Dao.CreateOrUpdateStatus result) {
                        showConfirmationDialog(car);
                    }
                });


    }

    private void showConfirmationDialog(final Car car){
        trackMigrationEvent(car);
        CustomDialogFragment dialog = CustomDialogFragment.create(mActivity.getString(R.string.migration_success_dialog_title),
                mActivity.getString(R.string.migration_success_dialog_message),
                mActivity.getString(R.string.migration_promo_alert_btn_ok),
                null);

        // Not cancelable, so the user has to leave through one of the two buttons handled below.
        dialog.setCancelable(false);
        dialog.setDialogListener(new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositiveButtonClick() {
                showAppRating(car);
            }

            @Override
            public void onNegativeButtonClick() {
                // The negative path dismisses explicitly and skips the rating prompt; the dialog
                // is created with a null negative label.
                dialog.dismiss();
                showDashboard(car);
            }
        });
        dialog.show(mActivity.getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
    }
    private void showAppRating(Car car){
        // The rating prompt shows while the stored preference is true, which is also the default
        // when unset; otherwise the user goes straight to the dashboard.
        if(VWSharedPreference.getAppRatingPreference(mActivity, "app_rating_preference_key", true)) {
            AppRatingDialogFragment dialog = AppRatingDialogFragment.create();
            dialog.setCancelable(false);
            dialog.setDialogListener(new AppRatingDialogFragment.DialogListener() {
                @Override
                public void appRatingDismissed() {
                    showDashboard(car);
                }
            });
            dialog.show(mActivity.getSupportFragmentManager(), AppRatingDialogFragment.class.getSimpleName());
        }else{
            showDashboard(car);
        }
    }
    private void showDashboard(Car car){
        // The navigation screen is launched before the car dashboard, both from the activity
        // stored by migrate.
        ActivityLauncher.launchNavigationActivity(mActivity);
        ActivityLauncher.launchCarDashboard(mActivity, car);
    }

    private void trackMigrationEvent(Car car){
        if(car == null){
            return;
        }
        // The cast requires an OwnedCar; any other Car subtype throws ClassCastException here.
        OwnedCar correspondingCar = (OwnedCar) car;
        // The event is sent only for cars with a non-empty dbg id, and it carries the car id as
        // its last argument.
        if(!Utils.isNullOrEmpty(correspondingCar.getDbgId()) ) {
            VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsDBGMatchAutoMigrationSuccess", "dbg-match", "1", correspondingCar.getId());
        }

    }

    public ResultCallback getResultCallback() {
        return resultCallback;
    }

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }
}
