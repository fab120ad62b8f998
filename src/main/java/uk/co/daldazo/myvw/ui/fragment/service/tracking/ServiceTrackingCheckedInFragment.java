/*
 * Checked-in stage of service tracking. Attaching the fragment records an analytics state. The
 * list shows rows paired from two string arrays through ServiceCheckedInListAdapter. Once the
 * booked service loads, bindHeader reveals the status section, a three-step indicator set to its
 * first step, and a styled two-part description, then adds the title row as a second header. This
 * stage adds no footer.
 */
package uk.co.daldazo.myvw.ui.fragment.service.tracking;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.ui.adapter.ServiceCheckedInListAdapter;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.DeviceUtils;

public class ServiceTrackingCheckedInFragment extends ServiceTrackingBaseFragment {
    private BaseAdapter serviceTrackingAdapter;
    private TypefaceTextView serviceHeaderTitle, serviceDescription, servicePlanDescription;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        VWAnalyticsTrackers.getInstance().trackState("service-tracking/checked-in", "service-tracking");
    }

    /**
     * The keys match those read by the base getExtras; the dealer, order, inspection and status
     * values stay null and responded stays false.
     */
    public static ServiceTrackingCheckedInFragment newInstance(String carId, long serviceId, String userId) {
        Bundle args = new Bundle();
        args.putString("_carId", carId);
        args.putLong("_serviceId", serviceId);
        args.putString("_userId", userId);
        ServiceTrackingCheckedInFragment fragment = new ServiceTrackingCheckedInFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pairs the i-th entries of both arrays. The second array must be at least as long as the
     * first or indexing throws; extra entries in it are ignored.
     */
    private List<Pair<String, String>> getListData() {
        List<Pair<String, String>> listData = new ArrayList<>();
        String[] stringArray1 = getResources().getStringArray(R.array.service_checked_in_info1);
        String[] stringArray2 = getResources().getStringArray(R.array.service_checked_in_info2);
        for (int i = 0; i < stringArray1.length; i++) {
            listData.add(Pair.create(stringArray1[i], stringArray2[i]));
        }
        return listData;
    }

    @Override
    public BaseAdapter getListAdapter() {
        // Called once from the base initViewControllers, before any service data exists, so the
        // rows depend only on the string resources.
        serviceTrackingAdapter = new ServiceCheckedInListAdapter(getActivity(), getListData(), false);
        return serviceTrackingAdapter;
    }

    @Override
    public void bindFooter(ListView listView) {
    }

    @Override
    public void bindHeader(View view) {
        if (serviceStatusLayout != null) {
            serviceStatusLayout.setVisibility(View.VISIBLE);
            serviceHeaderTitle = serviceStatusLayout.findViewById(R.id.service_header_title);
            serviceDescription = serviceStatusLayout.findViewById(R.id.service_description);
            servicePlanDescription = serviceStatusLayout.findViewById(R.id.service_plan_description);
            stepIndicator.setVisibility(View.VISIBLE);
            // The indicator is set to three steps with the first one current.
            stepIndicator.setIndicatorCount(3, false);
            stepIndicator.setCurrentIndicator(0, true);
            serviceHeaderTitle.setVisibility(View.GONE);
            updateOnScreenMessage();
            servicePlanDescription.setVisibility(View.GONE);
            // The title row text is set before setTitleHeaderOrFooter(true) adds it below the
            // status header.
            prepareTitle.setText(getString(R.string.evc_break_down));
            setTitleHeaderOrFooter(true);
        }
    }

    @Override
    public void bindIndicator() {
        // showIndicator(false) is called only on non-tablet devices; tablets leave the activity's
        // indicator as it is.
        if (!DeviceUtils.isTablet()) {
            mActivity.showIndicator(false);
        }
    }

    /**
     * Joins four strings with blank lines between them, then styles the two titles by computed
     * character offsets. If my_evc has 6 characters, bold and white cover 0–6, and the 0.4x span
     * covers index 7, the second newline, which shrinks the blank line.
     */
    private void updateOnScreenMessage() {
        StringBuilder exampleString = new StringBuilder();
        exampleString.append(mActivity.getString(R.string.my_evc));
        exampleString.append("\n\n");
        exampleString.append(mActivity.getString(R.string.checked_in_description));
        exampleString.append("\n\n");
        exampleString.append(mActivity.getString(R.string.what_is_an_evc));
        exampleString.append("\n\n");
        exampleString.append(mActivity.getString(R.string.checked_in_what_is_evc));

        Spannable spanText = new SpannableString(exampleString);
        // bold text (my evc title)
        spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, mActivity.getString(R.string.my_evc).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // white text (my evc title)
        spanText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, mActivity.getString(R.string.my_evc).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 0.4x size for the blank line after the my evc title
        spanText.setSpan(new RelativeSizeSpan(0.4F), (mActivity.getString(R.string.my_evc) + "\n").length(), (mActivity.getString(R.string.my_evc) + "\n").length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Offset of the second title. The first title, plus 2 newlines, plus the description and
        // its 2 newlines: with a 6-character title and 10-character description, start = 6 + 2 +
        // 12 = 20.
        int start = mActivity.getString(R.string.my_evc).length() + 2 + (mActivity.getString(R.string.checked_in_description) + "\n\n").length();

        // bold text (what is An EVC title)
        spanText.setSpan(new StyleSpan(Typeface.BOLD), start, start + mActivity.getString(R.string.what_is_an_evc).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // white text (what is An EVC title)
        spanText.setSpan(new ForegroundColorSpan(Color.WHITE), start, start + mActivity.getString(R.string.what_is_an_evc).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 0.4x size for the blank line after the what is An EVC title
        spanText.setSpan(new RelativeSizeSpan(0.4F), start + (mActivity.getString(R.string.what_is_an_evc) + "\n").length(), start + (mActivity.getString(R.string.what_is_an_evc) + "\n").length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The bold span on the second title runs one character past it onto the following newline,
        // while the white span ends exactly at the title's end.
        serviceDescription.setText(spanText);
    }
}
