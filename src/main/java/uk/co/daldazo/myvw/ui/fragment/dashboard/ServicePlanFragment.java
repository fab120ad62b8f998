/*
 * Fills the shared plan screen with service plan details for one car. It inflates its layout into
 * the base content container, loads the OwnedCar by id asynchronously, sets the title and passes
 * the plan's start and end dates to the base fillBaseInformation. A car without a plan gets the
 * no-record screen instead. It also supplies the header title and ending-line text for the base
 * class, and opens a web page when the about link is tapped.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.ServicePlan;
import uk.co.daldazo.myvw.util.Utils;

public class ServicePlanFragment extends AbstractPlanFragment implements View.OnClickListener {
    private TextView planTitle, atEndOfAgreementText;

    public static ServicePlanFragment newInstance(String carId) {
        ServicePlanFragment fragment = new ServicePlanFragment();
        Bundle args = new Bundle();
        args.putString("_carId", carId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getToolbarTitleRes() {
        return R.string.service_plan;
    }

    @Override
    public void onAttach( Activity activity) {
        super.onAttach(activity);
    }

    @Override
    protected void insertFragmentContent(ViewGroup content) {
        // Inflated with attachToRoot set to true, so the lookups below search the content
        // container.
        LayoutInflater.from(getActivity()).inflate(R.layout.fragment_service_plan, content, true);

        mEnds = (TextView) content.findViewById(R.id.servicePlanValidUntil);
        atEndOfAgreementText = (TextView) content.findViewById(R.id.servicePlanIncludesText);
        planTitle = (TextView) content.findViewById(R.id.servicePlanName);

        content.findViewById(R.id.about_service_plan).setOnClickListener(this);

        // A null car leaves the inflated views unfilled.
        CarDaoImpl.getInstance().getCarById(OwnedCar.class, carId).enqueue(new QueryResultCallback<OwnedCar>() {
            @Override
            public void onQueryDone(OwnedCar result) {
                if (result == null) {
                    return;
                }
                bindData(result);
            }
        });
    }

    /**
     * The query can finish after the fragment is detached, and getString or getResources would
     * then throw, so binding stops early.
     */
    private void bindData(OwnedCar result) {
        if (!isAdded()) {
            return;
        }

        VWAnalyticsTrackers.getInstance().trackState("current-car-dashboard/service-plan", "current-car-dashboard");
        atEndOfAgreementText.setText(R.string.if_you_would_like_to_extend_or_renew_your_service_plan);

        // Uses the plan's product name when there is one; otherwise it uses the car's display name
        // followed by the lower-cased service plan label.
        if (result.getServicePlan() != null && !Utils.isNullOrEmpty(result.getServicePlan().getProduct())) {
            planTitle.setText(result.getServicePlan().getProduct());
        } else {
            planTitle.setText(result.getDisplayName() + " " + getString(R.string.service_plan).toLowerCase());
        }

        ServicePlan plan = result.getServicePlan();
        // The title has already been set, so the no-record screen still shows it.
        if(plan == null) {
            showNoRecordScreen(getString(R.string.no_service_plan_found));
            return;
        }

        fillBaseInformation(plan.getStartDate(), plan.getEndDate());
    }

    @Override
    protected String getHeaderTitle() {
        // The plural is chosen from the absolute month count. Example: a plan that ended three
        // months ago has monthsUntilEnd -3 and produces the expired text for 3.
        int absMonths = Math.abs(monthsUntilEnd);
        return mPlanHasExpired ? getResources().getQuantityString(R.plurals.service_plan_expired, absMonths, absMonths) : getString(R.string.left_on_your_service_plan);
    }

    @Override
    protected String getEndingLineText(int monthsUntilEnd) {
        String endingText;
        boolean highlightEnds;
        // Thresholds: below 0 means expired, 0 or 1 means renew soon, and 2 or more means normal.
        // Only the first two turn the end line red.
        if (monthsUntilEnd < 0) {
            endingText = getString(R.string.service_plan_valid_until_expired);
            highlightEnds = true;
        } else if (monthsUntilEnd < 2) {
            endingText = getString(R.string.service_plan_valid_until_renew);
            highlightEnds = true;
        } else {
            endingText = getString(R.string.service_plan_valid_until);
            highlightEnds = false;
        }

        if (highlightEnds) {
            mEnds.setTextColor(getResources().getColor(R.color.red_negative_progress));
        }
        return endingText;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.about_service_plan) {
            Utils.openWebPage(mActivity, getString(R.string.url_service_plan_learn_more));
        }
    }
}
