/*
 * Shows a car's finance plan inside the layout that AbstractPlanFragment provides. It inflates its
 * own section and loads the OwnedCar by id in the background, then fills in the product title, the
 * dates and an explanation. The header and end-line wording come from overrides that depend on
 * whether the plan has passed its end.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.FinancePlan;
import uk.co.daldazo.myvw.model.cars.OwnedCar;

public class FinancePlanFragment extends AbstractPlanFragment {

    public static FinancePlanFragment newInstance(String carId) {
        FinancePlanFragment fragment = new FinancePlanFragment();
        Bundle args = new Bundle();
        args.putString("_carId", carId);
        fragment.setArguments(args);
        return fragment;
    }

    private String[] items = {
            "Exchange your current vehicle for a new Volkswagen. You can simply settle this agreement and take out a new one with us.",
            "Keep your current vehicle and pay off all outstanding fees.",
            "Or return it. As long as it has been loved, you can simply give it back to us (subject to mileage and Volkswagen air wear and tear guidelines.)"
    };
    /**
     * Each row pairs a product name with its explanation text. The name is compared with the
     * plan's product description, and 0 means there is no text, so the section is hidden.
     */
    private int [][] informationContent = {
            { R.string.contract_hire, R.string.contract_hire_information },
            { R.string.finance_lease, 0 },
            { R.string.hire_purchase, R.string.hire_purchase_information },
            { R.string.lease_purchase, 0 },
            { R.string.solutions, R.string.solutions_information },
    };

    @Override
    protected void insertFragmentContent(ViewGroup container) {
        // attachToRoot is true, so the new views join container and can be found through it.
        LayoutInflater.from(getActivity()).inflate(R.layout.fragment_finance_plan, container, true);
        final TextView informationText = (TextView) container.findViewById(R.id.financeInformationText);
        final View informationHeader = container.findViewById(R.id.financeInformationHeader);

        final TextView mPlanProduct = (TextView) container.findViewById(R.id.financePlanTitle);
        // Kept in a field because getEndingLineText recolours it later.
        mEnds = (TextView) container.findViewById(R.id.financeEnds);

        CarDaoImpl.getInstance().getCarById(OwnedCar.class, carId).enqueue(new QueryResultCallback<OwnedCar>() {
            @Override
            public void onQueryDone(OwnedCar car) {
                // The query finishes asynchronously, so the fragment may already be detached; in
                // that case nothing is touched.
                if (car == null || !isAdded()) {
                    return;
                }
                FinancePlan plan = car.getFinancePlan();

                if (plan != null && isAdded()) {
                    mPlanProduct.setText(plan.getProductDescription());
                    fillBaseInformation(plan.getStartDate(), plan.getEndDate());

                    // The first matching row wins and the return leaves the callback. If no row
                    // matches, the information views keep their layout state.
                    for (int[] item : informationContent) {
                        if (getString(item[0]).equals(plan.getProductDescription())) {
                            if (item[1] != 0) {
                                informationText.setText(item[1]);
                            } else {
                                informationText.setVisibility(View.GONE);
                                informationHeader.setVisibility(View.GONE);
                            }
                            return;
                        }
                    }
                } else {
                    // A loaded car with no plan shows the no-record screen instead.
                    showNoRecordScreen(getString(R.string.no_finance_plan_found));
                }
            }
        });
    }

    @Override
    protected String getHeaderTitle() {
        // abs turns a negative count such as -3 into 3, so the expired plural is filled with a
        // positive number.
        int months = Math.abs(monthsUntilEnd);
        return mPlanHasExpired ? getResources().getQuantityString(R.plurals.finance_agreement_expired, months, months) : getString(R.string.left_on_finance_agreement);
    }

    @Override
    protected String getEndingLineText(int months) {
        // Zero or more months counts as not ended; a negative value also turns the end text red.
        if (months >= 0) {
            return getString(R.string.finance_ends_month);
        }
        mEnds.setTextColor(getResources().getColor(R.color.red_negative_progress));
        return getString(R.string.finance_ends_month_ended);
    }

    @Override
    protected int getToolbarTitleRes() {
        return R.string.finance_agreement;
    }
}
