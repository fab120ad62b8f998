/*
 * Shows a list of title/description string pairs, each with a round indicator to the left of the
 * text. If the title matches the localized urgent, advisory or healthy string, ignoring case, the
 * indicator is filled red, amber or green. Any other title gets a transparent circle with a
 * coloured outline instead, showing the row's 1-based position. That outline and number are grey
 * on phones and white on tablets. The adapter holds the caller's list itself, so clear empties
 * that same list.
 */
package uk.co.daldazo.myvw.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.util.DeviceUtils;

/**
 * Adapter for check in related service list
 */
public class ServiceCheckedInListAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater inflater;
    private final boolean isNumbered;
    private List<Pair<String, String>> listData;

    /**
     * Returns service checked in list adapter
     *
     * @param context    the context
     * @param listData   the list data
     * @param isNumbered whether list is numbered
     */
    public ServiceCheckedInListAdapter(Context context, List<Pair<String, String>> listData, boolean isNumbered) {
        this.mContext = context;
        this.listData = listData;
        this.isNumbered = isNumbered;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.service_tracking_checkin_list_item, null);
            holder = new ViewHolder();
            holder.colorIndicator = (TextView) convertView.findViewById(R.id.color_indicator);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.title);
            holder.descriptionTextView = (TextView) convertView.findViewById(R.id.description);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Pair<String, String> listItem = listData.get(position);
        if (listItem != null) {
            if (holder.titleTextView != null) {
                holder.titleTextView.setText(listItem.first);
            }
            if (holder.descriptionTextView != null) {
                holder.descriptionTextView.setText(listItem.second);
            }
            if (holder.colorIndicator != null) {
                // -1 marks "no status title matched" and selects the numbered outline branch
                // below.
                int bgColor = -1;
                if (mContext.getString(R.string.urgent).equalsIgnoreCase(listItem.first)) {
                    bgColor = mContext.getResources().getColor(R.color.health_red);
                } else if (mContext.getString(R.string.advisory).equalsIgnoreCase(listItem.first)) {
                    bgColor = mContext.getResources().getColor(R.color.health_amber);
                } else if (mContext.getString(R.string.healthy).equalsIgnoreCase(listItem.first)) {
                    bgColor = mContext.getResources().getColor(R.color.health_green);
                }
                // The cast needs the layout's indicator background to be a GradientDrawable.
                // Calling mutate lets this row change its colour and stroke without altering other
                // views that share the same drawable.
                GradientDrawable shape = (GradientDrawable) holder.colorIndicator.getBackground().mutate();
                if (bgColor != -1) {
                    // A zero-width stroke removes the outline that a recycled row may still have
                    // from the numbered style.
                    shape.setStroke(0, 0);
                    shape.setColor(bgColor);
                    shape.setCornerRadius(DeviceUtils.dpToPx(mContext, 20f));
                    // setBackground exists only from API 16, so older devices fall back to
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= 16) {
                        holder.colorIndicator.setBackground(shape);
                    } else {
                        holder.colorIndicator.setBackgroundDrawable(shape);
                    }
                } else {
                    int vwBlue = -1;
                    if (!DeviceUtils.isTablet()) {
                        vwBlue = mContext.getResources().getColor(R.color.window_title_grey);
                    } else {
                        vwBlue = mContext.getResources().getColor(R.color.white);
                    }
                    shape.setColor(Color.TRANSPARENT);
                    shape.setStroke(DeviceUtils.dpToPx(mContext, 2f), vwBlue);
                    shape.setCornerRadius(DeviceUtils.dpToPx(mContext, 24f));
                    // The number comes from the list position, so the third row (position 2) shows
                    // "3".
                    holder.colorIndicator.setText(String.valueOf(position + 1));
                    holder.colorIndicator.setTextColor(vwBlue);
                }
            }
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view asks for no items.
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

    @Override
    public boolean isEmpty() {
        // The adapter always reports itself as non-empty, even when getCount is 0.
        return false;
    }

    /**
     * The backing list is emptied directly and no change notification is sent, so callers must
     * refresh the view themselves.
     */
    public void clear() {
        if (listData != null) {
            listData.clear();
        }
    }

    /**
     * Class representing view holder for check in list items
     */
    static class ViewHolder {
        TextView colorIndicator;
        TextView titleTextView;
        TextView descriptionTextView;
    }
}
