/*
 * Lists a configured car's specification as section headers and name/value rows. Some rows act as
 * links, shown in blue with an arrow, and note rows use a regular typeface. It uses the same two
 * view types as the choices list, so recycled views match their item's kind. Colours and the
 * header margin are resolved once in the constructor. addAll appends to mData, which may be the
 * caller's own list, and notifies.
 */
package uk.co.daldazo.myvw.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.cars.ConfiguredOption;
import uk.co.daldazo.myvw.ui.utils.TypeFaceStore;
import uk.co.daldazo.myvw.util.DeviceUtils;

public class MyNextSpecificationAdapter extends ArrayAdapter<ConfiguredOption> {

    /**
     * Field initializers run after super(), so getContext() here returns the context passed to the
     * superclass.
     */
    final Typeface noteTypeface = TypeFaceStore.getInstance().getCustomTypeFace(getContext(), "fonts/VWText-Regular.otf");
    private List<ConfiguredOption> mData;
    private int textColorBlue;
    private int textColorDark;
    private LayoutInflater mInflater;
    private int mHeaderTopMargin;
    private Context mContext;

    public MyNextSpecificationAdapter(Context context, List<ConfiguredOption> configuredOptions) {
        super(context, 0);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount returns 0.
        mData = configuredOptions != null ? configuredOptions : new ArrayList<>();
        mHeaderTopMargin = DeviceUtils.dpToPx(mContext, 20);
        textColorDark = mContext.getResources().getColor(R.color.text_my_next_row_text);
        textColorBlue = mContext.getResources().getColor(R.color.blue);
    }

    /**
     * Appends to mData, not to the superclass storage, then notifies so new rows are bound.
     */
    @Override
    public void addAll(Collection<? extends ConfiguredOption> collection) {
        mData.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public ConfiguredOption getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Sections are type 1 and other rows are type 0, matching getViewTypeCount.
        return mData.get(position).isSection() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int layoutResource = 0;
        ConfiguredOption item = getItem(position);
        if (convertView == null) {
            holder = new ViewHolder();
            if (item.isSection()) {
                // Section headers set only name; value stays null in their holders.
                layoutResource = R.layout.configured_car_config_list_section_header;
                convertView = mInflater.inflate(layoutResource, parent, false);
                holder.name = (TextView) convertView.findViewById(R.id.my_next_config_row_feature_name);
            } else {
                layoutResource = R.layout.configured_car_spec_list_row;
                convertView = mInflater.inflate(layoutResource, parent, false);
                holder.name = (TextView) convertView.findViewById(R.id.my_next_config_row_feature_name);
                holder.value = (TextView) convertView.findViewById(R.id.my_next_config_row_feature_value);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(item.getTitle());
        if (!item.isSection()) {
            // Non-section rows show the description as their value; link rows replace it below.
            holder.value.setText(item.getDescription());
        } else {
            // Headers at position 0 get no top margin; later headers get mHeaderTopMargin on the
            // name's parent container.
            int topMargin = position == 0 ? 0 : mHeaderTopMargin;
            ((ViewGroup.MarginLayoutParams)((ViewGroup)holder.name.getParent()).getLayoutParams()).setMargins(0,topMargin, 0, 0);
        }

        // Link rows take the item's click listener and blue text, and the value shows a down arrow
        // for downloads or a right arrow otherwise.
        if (item.isLink()) {
            convertView.setOnClickListener(item.getClickListener());
            holder.name.setTextColor(textColorBlue);
            holder.value.setTextColor(textColorBlue);
            if (item.isDownload()) {
                holder.value.setText(R.string.arrow_down);
            } else {
                holder.value.setText(R.string.arrow_right);
            }
        } else if (!item.isSection()) {
            convertView.setOnClickListener(null);
            holder.name.setTextColor(textColorDark);
            holder.value.setTextColor(textColorDark);
        }

        // Note rows switch the name to the regular typeface loaded at construction.
        if (item.isNote()) {
            holder.name.setTypeface(noteTypeface);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView name;
        TextView value;
    }

}
