/*
 * Lists a car's service records, newest first, under a title row, loading them asynchronously from
 * the local car store while a progress bar is shown. When there are no records, an empty view
 * shows a message with the customer service number as a blue, non-underlined link that opens the
 * dialer. carId comes from the arguments through getExtras, and the activity reference is set in
 * initViewControllers before the query or the dial link can use it.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.ServiceRecord;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.adapter.ServiceListAdapter;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.DeviceUtils;

public class ServiceHistoryFragment extends VWFragment {
    private String carId;
    private ListView listView;
    private TextView emptyView;
    private ServiceListAdapter listAdapter;
    /**
     * Assigned in initViewControllers; the query callback and the dial span use it.
     */
    private VWActivity mActivity;

    public static ServiceHistoryFragment newInstance(String carId, boolean ownerNotRecognised) {
        ServiceHistoryFragment fragment = new ServiceHistoryFragment();
        Bundle args = new Bundle();
        args.putString("_carId", carId);
        args.putBoolean("_key_owner_not_recognised", ownerNotRecognised);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initViewControllers(View v, Bundle savedInstanceState) {
        mActivity = (VWActivity) getActivity();
        VWAnalyticsTrackers.getInstance().trackState("current-car-dashboard/service-history", "current-car-dashboard");

        listView = (ListView) v.findViewById(R.id.service_history_list);
        // get the empty view for when there is no data to show
        listView.setEmptyView(v.findViewById(android.R.id.empty));
        emptyView = (TextView) v.findViewById(android.R.id.empty);
        emptyView.setVisibility(View.GONE);
        initEmptyView();

        // Dividers are removed on tablets only.
        if (DeviceUtils.isTablet()) {
            listView.setDividerHeight(0);
        }

        // The header is added before setAdapter, because older Android releases reject
        // addHeaderView on a ListView that already has an adapter.
        View header = mActivity.getLayoutInflater().inflate(R.layout.service_history_list_header, null);
        listView.addHeaderView(header);

        listAdapter = new ServiceListAdapter(mActivity, new ArrayList<>());

        listView.setAdapter(listAdapter);

        mActivity.showProgressBar();

        // The callback hides the progress bar before binding, so an empty or null result still
        // clears it.
        CarDaoImpl.getInstance().getServiceHistoryByCarId(carId).enqueue(new QueryResultCallback<List<ServiceRecord>>() {
            @Override
            public void onQueryDone(List<ServiceRecord> result) {
                mActivity.hideProgressBar();
                bindData(result);
            }
        });
    }

    /**
     * The link covers the number in the formatted text. It starts where %s was in the raw string
     * and spans the number's length. Example: "Call %s now" with "0800 123" gives offsets 5 to 13.
     * The string must contain %s with no other format specifier before it, or the span lands in
     * the wrong place.
     */
    private void initEmptyView() {
        String text = getString(R.string.no_service_history_found);
        final String phoneNumber = getString(R.string.customer_service_number);

        String token = "%s";

        int startToken = text.indexOf(token);
        int endToken = startToken + phoneNumber.length();

        SpannableString styledText = new SpannableString(String.format(text, phoneNumber));

        ClickableSpan dial = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Spaces are removed so that the tel: URI holds only the digits.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber.replace(" ", "")));
                mActivity.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Turns off the default link underline; the colour comes from the
                // ForegroundColorSpan added alongside.
                ds.setUnderlineText(false);
            }
        };

        styledText.setSpan(dial, startToken, endToken, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_blue)), startToken, endToken, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        emptyView.setText(styledText);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; the transparent highlight
        // hides the tap flash.
        emptyView.setMovementMethod(LinkMovementMethod.getInstance());
        emptyView.setHighlightColor(Color.TRANSPARENT);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void getExtras() {
        if (getArguments() != null) {
            carId = getArguments().getString("_carId");
        }
    }


    /**
     * On a null or empty result, only the empty view is shown, and the adapter keeps whatever data
     * it had.
     */
    public void bindData(List<ServiceRecord> data) {
        ArrayList<Object> filteredList = getListData(data);
        if( filteredList == null || filteredList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            listAdapter.setData(filteredList);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sorts the caller's list in place, then returns a mixed list with a String title at index 0
     * followed by the records. It returns null for null or empty input.
     */
    private ArrayList<Object> getListData(List<ServiceRecord> data) {
        if(data == null || data.isEmpty()){
            return null;
        }

        Collections.sort(data, new Comparator<ServiceRecord>() {
            @Override
            public int compare(ServiceRecord lhs, ServiceRecord rhs) {
                // Records without a service date sort after all dated ones, and two undated
                // records compare as equal.
                if (TextUtils.isEmpty(lhs.getServiceDate()) && TextUtils.isEmpty(rhs.getServiceDate())) {
                    return 0;
                }
                if (TextUtils.isEmpty(lhs.getServiceDate())) {
                    return 1;
                }
                if (TextUtils.isEmpty(rhs.getServiceDate())) {
                    return -1;
                }
                // Negating the comparison puts later dates before earlier ones.
                return -DateUtils.getFormattedDate(lhs.getServiceDate()).compareTo(DateUtils.getFormattedDate(rhs.getServiceDate()));
            }
        });

        ArrayList<Object> items = new ArrayList<>();

        if (data != null && !data.isEmpty()) {
            String title = new String(getString(R.string.your_cars_service_history));
            items.add(title);
            items.addAll(data);
        }

        return items;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_service_history;
    }
}
