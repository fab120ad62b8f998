package uk.co.daldazo.myvw.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.service.InspectionItem;

/**
 * Adapter for the EVC information page: alternating title rows (section headers) and paragraph rows. The text of
 * both is held in {@link InspectionItem#getSection()}.
 */
public class ServiceEVCResponseInformationListAdapter extends BaseAdapter {

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_BODY = 1;

    private final LayoutInflater inflater;
    private List<InspectionItem> listData;

    /**
     * Returns the EVC information list adapter
     *
     * @param context  the context
     * @param listData the title and paragraph rows
     */
    public ServiceEVCResponseInformationListAdapter(Context context, List<InspectionItem> listData) {
        this.listData = listData;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return listData.get(position).isSectionHeader() ? TYPE_TITLE : TYPE_BODY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InspectionItem item = listData.get(position);
        if (convertView == null) {
            int layout = item.isSectionHeader() ? R.layout.list_item_evc_information_title : R.layout.list_item_evc_information_body;
            convertView = inflater.inflate(layout, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.evc_information_text)).setText(item.getSection());
        return convertView;
    }

    @Override
    public int getCount() {
        return listData != null ? listData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
