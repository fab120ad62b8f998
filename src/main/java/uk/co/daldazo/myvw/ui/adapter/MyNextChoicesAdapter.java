/*
 * Lists configured car choices as section headers and option rows with a title, description and
 * price. The data lives in mData, and getCount and getItem read it instead of the superclass
 * storage. getItemViewType returns 1 for sections and 0 otherwise, and getViewTypeCount returns 2,
 * so a recycled view always matches its item's kind. The holder fields set at inflation therefore
 * fit the row being bound.
 */
package uk.co.daldazo.myvw.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.cars.ConfiguredOption;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

public class MyNextChoicesAdapter extends ArrayAdapter<ConfiguredOption> {

    private List<ConfiguredOption> mData;
    private LayoutInflater mInflater;
    private Context mContext;

    public MyNextChoicesAdapter(Context context, List<ConfiguredOption> configuredOptions){
        // No list is passed to the superclass, which leaves its own storage empty; the overrides
        // below serve mData instead.
        super(context, 0);
        mContext = context;

        // A null list becomes an empty one, so getCount returns 0 rather than failing.
        mData = configuredOptions != null ? configuredOptions : new ArrayList<>();

        mInflater = LayoutInflater.from(context);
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
        // Must stay in the range 0 to getViewTypeCount() - 1; sections are type 1.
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
            // Section headers fill only title, so subTitle and price stay null in their holders
            // and are used only on non-section rows below.
            if (item.isSection()) {
                layoutResource = R.layout.configured_car_config_list_section_header;
                convertView = mInflater.inflate(layoutResource, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.my_next_config_row_feature_name);
            } else {
                layoutResource = R.layout.configured_car_choices_list_row;
                convertView = mInflater.inflate(layoutResource, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.my_next_choices_row_title);
                holder.subTitle = (TextView) convertView.findViewById(R.id.my_next_choices_row_subtitle);
                holder.price = (TextView) convertView.findViewById(R.id.my_next_choices_row_price);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(item.getTitle());
        if (!item.isSection()) {
            // A null description, or the literal text "null", clears the subtitle.
            if (item.getDescription() == null || item.getDescription().equals("null")) {
                holder.subTitle.setText(null);
            } else {
                String descriptionWithPoundSign = item.getDescription();
                try {
                    // Re-decode the Windows-1252 bytes of the text as UTF-8
                    descriptionWithPoundSign = new String(descriptionWithPoundSign.getBytes("Windows-1252"), "UTF-8");
                    holder.subTitle.setText(descriptionWithPoundSign);
                } catch (UnsupportedEncodingException e) {

                }
            }
            // A price of zero or less clears the price text; a positive price is formatted by
            // Utils.getFormattedDecimalPrice.
            holder.price.setText(item.getPrice() > 0 ? Utils.getFormattedDecimalPrice(item.getPrice()) : null);
        } else {
            // The margin goes on the title's parent container: 0 for a header at position 0,
            // otherwise 20 dp in pixels.
            int topMargin = position == 0 ? 0 : DeviceUtils.dpToPx(mContext, 20);
            ((ViewGroup.MarginLayoutParams)((ViewGroup)holder.title.getParent()).getLayoutParams()).setMargins(0,topMargin, 0, 0);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        TextView subTitle;
        TextView price;
    }

}
