/*
 * Base for plan screens that show a circular progress ring of elapsed time, a line with the end
 * date, and the car's retailer. Setup finds the shared views, sets the retailer widget type and
 * lets the subclass add its own content to the container. Every resume rebinds the retailer from
 * the stored car. A subclass passes the start and end dates to fillBaseInformation, which works
 * out the months left, sets the ends text and the ring, and marks the plan as expired. Pause,
 * destroy and low-memory events are forwarded to the retailer widget.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.customview.RetailerConnectWidget;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.widget.ObservableScrollView;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.ui.widget.VWCircularProgressBar;

public abstract class AbstractPlanFragment extends VWFragment{

    // Car which data will be presented
    protected String carId;
    // Number of months at next renewal or expiry (<0 for expired)
    protected int monthsUntilEnd;
    // Whether plan has expired
    protected  boolean mPlanHasExpired;
    //  The scroll view
    protected ObservableScrollView mScrollView;
    // The progress
    protected  VWCircularProgressBar mProgressBar;
    // The sub title / bottom part of the progress bar
    protected TextView mProgressBarSubTitle;
    // The retailer widget
    protected RetailerConnectWidget mRetailerConnectWidget;
    // The 'ends: ...'
    protected TextView mEnds;
    // Activity
    protected Activity mActivity;

    /**
     * Set the reference of Activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so that setUpRetailerWidget can pass it to the widget as a VWActivity; the host
        // must be one.
        mActivity = activity;
    }

    /**
     * Inits the controllers
     */
    @Override
    public void initViewControllers(View rootView, Bundle savedInstanceState) {
        mScrollView          = (ObservableScrollView) rootView.findViewById(R.id.serviceFinanceScrollview);
        mRetailerConnectWidget = (RetailerConnectWidget) rootView.findViewById(R.id.retailerWidget);
        // The type is set before any bind, which happens only from onResume.
        mRetailerConnectWidget.setWidgetType(RetailerConnectWidget.Type.SERVICE_PLAN);
        mProgressBar         = (VWCircularProgressBar) rootView.findViewById(R.id.wheel_indicator_view);
        mProgressBarSubTitle = (TextView) rootView.findViewById(R.id.serviceFinanceHeaderText);

        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.container);
        // Runs last, so the subclass content is added after the base views are found.
        insertFragmentContent(container);
    }

    /**
     * Set up the retailer widget.
     */
    protected void setUpRetailerWidget() {
        Retailer retailer = null;

        // The return value is used directly, so the car lookup finishes before the widget is
        // bound; an unknown id binds a null retailer.
        OwnedCar car = CarDaoImpl.getInstance().getCarById(OwnedCar.class, carId).proceed();
        if(car == null) {
            mRetailerConnectWidget.bind((VWActivity) mActivity, retailer);
            return;
        }

        retailer = car.getRetailer();
        mRetailerConnectWidget.bind((VWActivity) mActivity, retailer);
    }

    /**
     * Sets the state of the circular progress bar
     *
     * @param percentage   - Current progress
     * @param mainText    - The main text in the middle
     * @param subText       - The sub title / bottom text
     */
    protected void setProgressBarState(int percentage, String mainText, String subText) {
        mProgressBar.setProgressPercentage(percentage);
        mProgressBar.setTitle(mainText);
        mProgressBar.setSubTitle(subText);

        // The 500 ms delay lets the title and percentage show before the ring animates, posted on
        // the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressBar.startAnimation();
            }
        }, 500L);
    }

    /**
     * On resume
     */
    @Override
    public void onResume() {
        super.onResume();
        mRetailerConnectWidget.onResume();
        // Rebinding on every resume picks up retailer changes saved while the screen was in the
        // background.
        setUpRetailerWidget();
    }

    /**
     * On pause
     */
    @Override
    public void onPause() {
        super.onPause();
        mRetailerConnectWidget.onPause();
    }

    /**
     * On destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mRetailerConnectWidget.onDestroy();
    }

    /**
     * On low memory warning
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mRetailerConnectWidget.onLowMemory();
    }

    /**
     * Return the layout resource id
     */
    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_abstract_plan;
    }

    /**
     * Get the car ID which is passed as an argument
     */
    @Override
    public void getExtras() {
        // Without arguments carId stays null and the retailer lookup finds no car.
        if(getArguments() != null) {
            carId = getArguments().getString("_carId");
        }
    }

    protected abstract void insertFragmentContent(ViewGroup container);

    protected abstract int getToolbarTitleRes();

    protected abstract String getHeaderTitle();

    protected abstract String getEndingLineText(int monthsUntilEnd);

    /**
     * Both dates must be yyyy-MM-dd; a parse failure is only printed, and none of the views or
     * fields below change.
     */
    protected void fillBaseInformation(String start, String end) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            Date startDate = format.parse(start);
            Date endDate = format.parse(end);

            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);

            Calendar endCal = Calendar.getInstance();
            endCal.setTime(endDate);

            // Only the year and month fields count; the day is ignored. For 2020-03-15 to
            // 2023-03-15, quarters = 12*3 + (2-2) = 36 whole months.
            int months = 12 * (endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR));
            int quarters = months + (endCal.get(Calendar.MONTH) - startCal.get(Calendar.MONTH));

            // startCal is reused for today, so the same month arithmetic gives the months left; on
            // 2022-01-10 that is 12*1 + (2-0) = 14.
            startCal.setTime(new Date());

            months = 12 * (endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR));
            monthsUntilEnd = months + (endCal.get(Calendar.MONTH) - startCal.get(Calendar.MONTH));

            // Set out 'expires' text
            SimpleDateFormat outFormat = new SimpleDateFormat("dd/MM/yyyy");

            // This gets the appropriate 'ends:' text
            String endsString = String.format(getEndingLineText(monthsUntilEnd), outFormat.format(endDate));

            // Set the ends text field
            mEnds.setText(endsString);

            // Calculate percentage for the progress bar
            float percent = ((100f / (float) quarters) * (float)(quarters - monthsUntilEnd));

            // With 36 and 14 the percentage is 100/36 * 22 ≈ 61.1 and is cast to 61. The title
            // uses the absolute month count so an expired plan shows a positive number.
            setProgressBarState((int) (percent > 100 ? 100 - percent : percent),
                    String.valueOf(Math.abs(monthsUntilEnd)),
                    getResources().getQuantityString(R.plurals.month, Math.abs(monthsUntilEnd)==1 ? 1 : monthsUntilEnd));

            // Expired?
            mPlanHasExpired = monthsUntilEnd < 0;

            // The subclass supplies the header text shown beneath the ring.
            mProgressBarSubTitle.setText(getHeaderTitle());

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides all plan content and shows the message in a view looked up from the activity, not from
     * this fragment's root view.
     */
    protected void showNoRecordScreen(String message) {
        mScrollView.setVisibility(View.GONE);

        TypefaceTextView noRecordTextView = (TypefaceTextView) getActivity().findViewById(R.id.noRecordTextView);
        noRecordTextView.setText(message);
        noRecordTextView.setVisibility(View.VISIBLE);
    }

}
