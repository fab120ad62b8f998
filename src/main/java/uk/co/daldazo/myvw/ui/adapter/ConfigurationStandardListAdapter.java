/*
 * Renders configuration options as one list in which each row is either a category headline or a
 * plain option line. Both kinds share one inflated layout, and getView shows one of its two text
 * views and hides the other. Recycled rows reuse the view holder stored in their tag. Every
 * headline except the one at position 0 gets a top margin.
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
import uk.co.daldazo.myvw.model.cars.ConfigurationOption;
import uk.co.daldazo.myvw.util.DeviceUtils;

public class ConfigurationStandardListAdapter extends ArrayAdapter<ConfigurationOption> {

    private final LayoutInflater inflater;
    /**
     * Headline top margin in pixels, converted once from 20 dp using the constructor's context.
     */
    private int paddingTitle;

    public ConfigurationStandardListAdapter(Context context, List<ConfigurationOption> listData) {
        super(context, 0, listData);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        paddingTitle = DeviceUtils.dpToPx(context, 20);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final ConfigurationOption item = getItem(position);
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated against the parent without attaching it, so the layout's own layout
                // params are used; the holder goes into the tag so recycled rows skip
                // findViewById.
                convertView = inflater.inflate(R.layout.configuration_standard_list_item, parent, false);
                holder.message = (TextView) convertView.findViewById(R.id.configuration_standard_options);
                holder.title = (TextView) convertView.findViewById(R.id.configuration_standard_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Both visibilities are set on every bind because a recycled row may last have shown
            // the other kind of item.
            if (item.isCategoryHeadline()) {
                holder.title.setVisibility(View.VISIBLE);
                holder.message.setVisibility(View.GONE);
                // Position 0 gets a zero top margin so the list starts flush; a headline at
                // position 3 gets paddingTitle above it.
                holder.title.setText(item.getTitle());
                ((ViewGroup.MarginLayoutParams) holder.title.getLayoutParams()).setMargins(0, position == 0 ? 0 : paddingTitle , 0, 0);
            } else {
                holder.title.setVisibility(View.GONE);
                holder.message.setVisibility(View.VISIBLE);
                holder.message.setText(item.getTitle());
            }
        return convertView;
    }

    static class ViewHolder {
        TextView title;
        TextView message;
    }

}
