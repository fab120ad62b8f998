/*
 * Shows tyre replacement information from a string array as a list in which even indices are
 * section headers and odd indices are the text under them; for example ["Title", "Body", "Title2",
 * "Body2"] gives two header and text pairs. The host must be a CarHealthActivity, which is asked
 * to show its done button instead of back.
 */
package uk.co.daldazo.myvw.ui.fragment.dashboard;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.ui.activity.dashboard.CarHealthActivity;
import uk.co.daldazo.myvw.ui.adapter.ServiceEVCResponseInformationListAdapter;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;

/**
 * Shows the tyre replacement information as a list of alternating section headers and texts
 */

public class CarHealthInformationFragment extends VWFragment {

    private ListView listView;
    private CarHealthActivity mActivity;

    public static CarHealthInformationFragment newInstance(){
        CarHealthInformationFragment fragment = new CarHealthInformationFragment();
        return fragment;
    }

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        mActivity = (CarHealthActivity) getActivity();
        mActivity.showDoneHideBackButton(true);
        listView = (ListView) view.findViewById(R.id.service_tracking_inspection_info_list);
        List<InspectionItem> inspectionItems = new ArrayList<>();
        String[] inspectionItemsTitle = getResources().getStringArray(R.array.service_tracking_tyre_replacement);
        for (int i = 0; i < inspectionItemsTitle.length; i++) {
            InspectionItem item = new InspectionItem();
            // Indices 0, 2, 4… become headers and 1, 3, 5… become texts, so the array must
            // alternate in that order.
            if (i % 2 == 0) {
                item.setSectionHeader(true);
            }else {
                item.setSectionHeader(false);
            }
            // Both kinds of row keep their string in the section field; only the header flag tells
            // them apart.
            item.setSection(inspectionItemsTitle[i]);
            inspectionItems.add(item);
        }
        ServiceEVCResponseInformationListAdapter listAdapter = new ServiceEVCResponseInformationListAdapter(getActivity(), inspectionItems);
        listView.setAdapter(listAdapter);
    }

    @Override
    public final int getLayoutResourceId() {
        return (R.layout.fragment_service_tracking_inspection_information);
    }
}
