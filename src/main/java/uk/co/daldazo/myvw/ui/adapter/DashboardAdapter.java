/*
 * Backs a navigation list of NavItem rows and keeps its own reference to the list given to the
 * constructor, so remove, add and getIndexOf change the same list the superclass reads. getView
 * sets each row's title, puts a warning drawable on the service history row when hasDbgId is
 * false, and on tablets bolds the row at selectedIndex. setSelectedIndex and setHasDbgId only
 * store state, so the change appears when rows are next bound.
 */
package uk.co.daldazo.myvw.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.NavItem;
import uk.co.daldazo.myvw.ui.utils.TypeFaceStore;
import uk.co.daldazo.myvw.util.DeviceUtils;

public class DashboardAdapter extends ArrayAdapter<NavItem> {

    private final int layoutResourceId;
    private final LayoutInflater inflater;
    private List<NavItem> listData;
    private Context mContext;
    private int selectedIndex;
    private boolean hasDbgId = true;

    public DashboardAdapter(Context context, int layoutResourceId, List<NavItem> listdata){
        super(context, layoutResourceId, listdata);
        mContext =  context;
        this.layoutResourceId = layoutResourceId;
        this.listData = listdata;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Removes by index from the shared list, then notifies so the list redraws.
     */
    public void remove(int position){
        listData.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        if(row == null){
            // A recycled row is reused as is; only a missing row is inflated.
            row = inflater.inflate(layoutResourceId, null);
        }

        final NavItem item = listData.get(position);

        if(item!=null) {

            final TextView titleView = (TextView) row.findViewById(R.id.list_item_title);

            titleView.setText(item.getDisplayName());

            // Matched case-insensitively against the localized string; the warning icon goes in
            // the right-hand drawable slot, and other rows clear it because the row may be
            // recycled.
            if(item.getDisplayName().equalsIgnoreCase(mContext.getString(R.string.service_history_and_plans)))
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, (hasDbgId ? 0 : R.drawable.ic_warning), 0);
            else
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // The typeface is changed only on tablets; on other devices the row keeps its inflated
            // font.
            if(DeviceUtils.isTablet()){
                if(position == getSelectedIndex()) {
                    titleView.setTypeface(TypeFaceStore.getInstance().getCustomTypeFace(getContext(), "fonts/VWText-Bold.otf"));
                } else {
                    titleView.setTypeface(TypeFaceStore.getInstance().getCustomTypeFace(getContext(), "fonts/VWText-Regular.otf"));
                }
            }
        }
        return row;
    }

    /**
     * Inserts into the shared list without notifying, so the caller must trigger the redraw.
     */
    public void add(int position, NavItem value) { listData.add(position, value); }

    /**
     * Linear search with equals; returns the first match, or -1 when no item matches.
     */
    public int getIndexOf(NavItem item){
        for(int i=0; i< listData.size(); i++){
            if(listData.get(i).equals(item)){
                return i;
            }
        }
        return -1;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setHasDbgId(boolean hasDbgId) {
        this.hasDbgId = hasDbgId;
    }
}
