/*
 * Lists the alerts for one car, built from the locally stored car record and the intent extras,
 * and reports which alerts were shown to analytics. getExtras reads the car id, car status and
 * owner-not-recognised flag. initViewControllers then loads the car and builds the alert list with
 * prepareOwnedCarAlerts. When the car status is CONFIGURED, it replaces that list with a single
 * invalid-configuration alert, then logs the list through trackEvents and hands it to the adapter.
 * Back and finish use tablet or phone transitions that reverse the ones used on entry.
 */
package uk.co.daldazo.myvw.ui.activity.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.enums.CarTypes;
import uk.co.daldazo.myvw.enums.Severity;
import uk.co.daldazo.myvw.model.Alert;
import uk.co.daldazo.myvw.model.cars.FinancePlan;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.adapter.CarAlertsAdapter;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

public class CarAlertsActivity extends VWActivity implements View.OnClickListener {

    private String carId;
    private String carStatus;
    private boolean ownerNotRecognised;
    private CarAlertsAdapter alertsListAdapter;
    private ListView alertsListView;

    /* (non-Javadoc)
      * @see uk.co.daldazo.myvw.ui.activity.VWActivity#initViewControllers(android.os.Bundle)
      */
    @Override
    public void initViewControllers(Bundle saveInstanceState) {
        // Tablets show the screen as a dialog sliding up from the bottom; phones slide it in from
        // the right.
        VWAnalyticsTrackers.getInstance().trackState("current-car-dashboard/alert-center", "current-car-dashboard");
        if (DeviceUtils.isTablet()) {
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
            overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.activity_stand_still);
        } else {
            overridePendingTransition(R.anim.activity_pull_in_right, R.anim.activity_push_out_left);
        }
        alertsListView = (ListView) findViewById(R.id.car_alerts_listview);
        alertsListAdapter = new CarAlertsAdapter(this);
        alertsListView.setAdapter(alertsListAdapter);

        // A car that is not found makes prepareOwnedCarAlerts return null.
        OwnedCar car = CarDaoImpl.getInstance().getCarById(OwnedCar.class, carId).proceed();
        ArrayList<Alert> alertsList = prepareOwnedCarAlerts(car);
        // This check runs after the owned-car alerts are built and replaces them entirely, so it
        // applies even when no owned car was found.
        if (CarTypes.CONFIGURED.name().equals(carStatus)) { // an invalid configuration: its alert
            alertsList = new ArrayList<>(Collections.singletonList(new Alert("invalidConfiguration", getString(R.string.my_configuration), getString(R.string.invalid_configuration_message), Severity.NOTICE, null, null, null)));
        }
        // With no car and no CONFIGURED status, the adapter stays empty and nothing is tracked.
        if (alertsList == null) {
            return;
        }
        trackEvents(alertsList);
        alertsListAdapter.clear();
        alertsListAdapter.addAll(alertsList);
        alertsListAdapter.notifyDataSetChanged();
    }

    /**
     * Sends one analytics event per display, carrying the alert count and a comma-separated list
     * of short labels for known alert ids.
     */
    private void trackEvents(
            ArrayList<Alert> alertsList) {
        List<String> alerts = new ArrayList<String>();
        // Ids are matched case-insensitively. Ids with no label, such as the invalid-configuration
        // alert, add no label but still count in the size sent below. For example, an emissions
        // alert plus a parity alert gives the labels "emissions,parity" and a count of 2.
        for (Alert alert : alertsList) {
            if (alert.getId().equalsIgnoreCase("isAffectedByEmissionsRecall")) {
                alerts.add("emissions");
            } else if (alert.getId().equalsIgnoreCase("isInParity")) {
                alerts.add("parity");
            } else if (alert.getId().equalsIgnoreCase("isEndOfContract")) {
                alerts.add("eoc");
            } else if (alert.getId().equalsIgnoreCase("ownerNotRecognised")) {
                alerts.add("ownerNotRecognised");
            }
        }
        if (alerts.contains("isInParity") && alerts.contains("isEndOfContract")) {
            alerts.remove("isInParity");
            alerts.remove("isEndOfContract");
            alerts.add("parity&eoc");
        }
        String alertsType = StringUtils.join(alerts, ",");
        VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsAlertsViewAppeared", "current-car-dashboard/alert-center", "1", String.valueOf(alertsList.size()), alertsType);
    }

    /**
     * Builds alerts in a fixed order: owner not recognised, emissions recall, then finance alerts.
     * Returns null only when the car is null, and an empty list when no condition applies.
     */
    private ArrayList<Alert> prepareOwnedCarAlerts(OwnedCar car) {
        if (car == null) {
            return null;
        }

        ArrayList<Alert> alertsList = new ArrayList<Alert>();

        // The contact number and dealer number come from the retailer and stay null when the car
        // has none; they are passed into the alerts that carry an action.
        Retailer retailer = car.getRetailer();
        String contactNumber = null;
        if (retailer != null) {
            contactNumber = retailer.getTelephone();
        }
        String carModel = car.getModel();
        FinancePlan financePlan = car.getFinancePlan();
        String dealerId = null;
        if (retailer != null) {
            dealerId = retailer.getDealerNo();
        }

        // This alert depends only on the intent flag, not on the car record.
        if (ownerNotRecognised) {
            Alert alert = new Alert("ownerNotRecognised", getString(R.string.owner_not_recognised_alert_title), getString(R.string.owner_not_recognised_alert_message), Severity.NOTICE, null, null, null);
            alertsList.add(alert);
        }

        if (car.isAffectedByEmissionsRecall()) {
            Alert emissionsAlert = new Alert("isAffectedByEmissionsRecall", getString(R.string.no_emission_alert_title), getString(R.string.no_emission_alert_message), Severity.URGENT, contactNumber, getString(R.string.no_emission_action), dealerId);
            alertsList.add(emissionsAlert);
        }

        if (financePlan != null) {
            // When parity is reached and the end of contract is approaching, one combined alert is
            // shown instead of two separate ones; it uses the id isInParity and the combined
            // message.
            if (financePlan.isFinanceParityReached() && financePlan.isFinanceEndOfContractApproaching()) {
                Alert parityAlert = new Alert("isInParity", getString(R.string.parity_alert), getString(R.string.parity_eoc_message), Severity.ADVISORY, contactNumber, getString(R.string.parity_alert_action), dealerId);
                alertsList.add(parityAlert);
            } else {
                if (financePlan.isFinanceParityReached()) {
                    // The parity-only message is a format string filled in with the car model.
                    Alert parityAlert = new Alert("isInParity", getString(R.string.parity_alert), String.format(getString(R.string.parity_alert_message), carModel), Severity.ADVISORY, contactNumber, getString(R.string.parity_alert_action), dealerId);
                    alertsList.add(parityAlert);
                }

                if (financePlan.isFinanceEndOfContractApproaching()) {
                    Alert eocAlert = new Alert("isEndOfContract", getString(R.string.end_of_contract), getString(R.string.end_of_contract_message), Severity.ADVISORY, contactNumber, getString(R.string.end_of_contract_action), dealerId);
                    alertsList.add(eocAlert);
                }
            }
        }

        return alertsList;
    }

    @Override
    public void getExtras(Intent extras) {
        // These fields drive initViewControllers. Missing string extras leave them null, and the
        // flag defaults to false.
        carId = extras.getStringExtra("_carId");
        carStatus = extras.getStringExtra("_carStatus");
        ownerNotRecognised = extras.getBooleanExtra("_key_owner_not_recognised", false);
    }

    @Override
    public void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Only the back button is shown; done and cancel are hidden because this screen has
        // nothing to confirm.
        View backView = toolbar.findViewById(R.id.back);
        backView.setOnClickListener(this);
        backView.setVisibility(View.VISIBLE);
        View doneView = toolbar.findViewById(R.id.done);
        doneView.setVisibility(View.GONE);
        View cancelView = toolbar.findViewById(R.id.cancel);
        cancelView.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.car_alerts));
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Hides the keyboard and picks the exit animation that reverses the entry one: slide down
        // on tablets, push out to the right on phones.
        DeviceUtils.hideKeyboard(this);
        if (DeviceUtils.isTablet()) {
            overridePendingTransition(0, R.anim.fragment_slide_out_bottom);
        } else {
            overridePendingTransition(R.anim.activity_pull_in_left, R.anim.activity_push_out_right);
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_car_alerts;
    }

}
