/*
 * Shows service history as a mixed list in which any element that is a ServiceRecord becomes a
 * record row and every other element becomes a title row showing its string form. getItemViewType
 * and getView use the same instanceof test, so recycled rows reach the matching branch. Record
 * rows go through a ViewHolder and the setText helper, which hides fields that have nothing to
 * show.
 */
package uk.co.daldazo.myvw.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.ServiceRecord;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Adapter for the service history list: a String title row followed by {@link ServiceRecord} rows.
 */
public class ServiceListAdapter extends BaseAdapter {

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_RECORD = 1;
    /**
     * The pattern gives the day without a leading zero, the full month name and a four-digit year.
     */
    private static final String SERVICE_DATE_FORMAT = "d MMMM yyyy";

    private final Context mContext;
    private final LayoutInflater inflater;
    private ArrayList<Object> listData;

    /**
     * Returns the service history list adapter
     *
     * @param context  the context
     * @param listData the title and service records
     */
    public ServiceListAdapter(Context context, ArrayList<Object> listData) {
        this.mContext = context;
        this.listData = listData;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list data; call notifyDataSetChanged() afterwards
     *
     * @param listData the title and service records
     */
    public void setData(ArrayList<Object> listData) {
        this.listData = listData;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same test as getView, which keeps the view type and the recycled layout in
        // step.
        return listData.get(position) instanceof ServiceRecord ? TYPE_RECORD : TYPE_TITLE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = listData.get(position);
        if (!(item instanceof ServiceRecord)) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_service_history_title, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.service_history_title)).setText(String.valueOf(item));
            return convertView;
        }

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_service_history, parent, false);
            holder = new ViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.service_history_date);
            holder.type = (TextView) convertView.findViewById(R.id.service_history_type);
            holder.retailer = (TextView) convertView.findViewById(R.id.service_history_retailer);
            holder.previousOwner = (TextView) convertView.findViewById(R.id.service_history_previous_owner);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ServiceRecord record = (ServiceRecord) item;
        // Each text field hides itself when its value is null or empty, so a record with no
        // retailer name shows no blank line.
        setText(holder.date, getDisplayDate(record.getServiceDate()));
        setText(holder.type, record.getServiceType());
        setText(holder.retailer, record.getName());
        // The previous-owner marker shows only for records that do not belong to the current
        // owner.
        holder.previousOwner.setVisibility(record.isBelongsToOwner() ? View.GONE : View.VISIBLE);
        return convertView;
    }

    /**
     * Formats the service date for display, keeping the raw value when it cannot be parsed
     */
    private String getDisplayDate(String serviceDate) {
        // Two steps: the stored string is parsed into a Date, then reformatted with
        // SERVICE_DATE_FORMAT. If parsing gives null, the raw string is shown unchanged rather
        // than nothing.
        Date date = DateUtils.getFormattedDate(serviceDate);
        return date != null ? DateUtils.getFormattedDate(date, SERVICE_DATE_FORMAT) : serviceDate;
    }

    private void setText(TextView view, String text) {
        view.setText(text);
        // The text is set before the visibility, so a recycled row never keeps the previous
        // record's value, even while the field is hidden.
        view.setVisibility(Utils.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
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

    /**
     * Class representing view holder for service record rows
     */
    static class ViewHolder {
        TextView date;
        TextView type;
        TextView retailer;
        TextView previousOwner;
    }
}
