/*
 * Shows a fixed help list about tyre replacement, built from a string array resource rather than
 * from report data. initViewControllers turns each array entry into an InspectionItem flagged as a
 * section header or as body text and hands the list to ServiceEVCResponseInformationListAdapter.
 * On every resume it sets the host activity's title and calls updateActionBar with false. The
 * class is marked deprecated.
 */
package uk.co.daldazo.myvw.ui.fragment.service.tracking;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.ui.activity.tracking.ServiceTrackingInspectionsActivity;
import uk.co.daldazo.myvw.ui.adapter.ServiceEVCResponseInformationListAdapter;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;

@Deprecated
public class ServiceTrackingInspectionsInformationFragment extends VWFragment {

    private ListView listView;
    private ServiceTrackingInspectionsActivity mActivity;

    //
    //==================================================================================================================
    // CONSTRUCTORS

    public ServiceTrackingInspectionsInformationFragment() {
    }

    //
    //==================================================================================================================
    // INSTANTIATOR

    public static ServiceTrackingInspectionsInformationFragment newInstance() {

        ServiceTrackingInspectionsInformationFragment fragment = new ServiceTrackingInspectionsInformationFragment();
        return fragment;
    }

    //
    //==================================================================================================================
    // INHERITED METHODS


    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {

        // The host must be a ServiceTrackingInspectionsActivity, or this cast throws; onResume
        // relies on mActivity being set here.
        mActivity = (ServiceTrackingInspectionsActivity) getActivity();

        listView = (ListView) view.findViewById(R.id.service_tracking_inspection_info_list);

        List<InspectionItem> inspectionItems = new ArrayList<>();

        // Entries alternate by index: even indexes become headers and odd indexes their body text,
        // so four strings give header, text, header, text, and an odd-length array ends with a
        // header that has no text.
        String[] informationList = getResources().getStringArray(R.array.service_tracking_tyre_replacement);
        for (int i=0; i<informationList.length; i++) {
            InspectionItem popupItem = new InspectionItem();

            if (i%2 == 0)
                popupItem.setSectionHeader(true);
            else
                popupItem.setSectionHeader(false);

            // Headers and body text both store their string in the section field; the adapter
            // tells them apart only by the header flag.
            popupItem.setSection(informationList[i]);
            inspectionItems.add(popupItem);
        }

        listView.setAdapter(new ServiceEVCResponseInformationListAdapter(getActivity(), inspectionItems));
    }


    @Override
    public void onResume() {
        super.onResume();
        mActivity.changeTitle(getString(R.string.tyre_replacement));
        mActivity.updateActionBar(false);
    }

    //
    //==================================================================================================================
    // ABSTRACT METHOD

    @Override
    public final int getLayoutResourceId() {
        return R.layout.fragment_service_tracking_inspection_information;
    }
}
