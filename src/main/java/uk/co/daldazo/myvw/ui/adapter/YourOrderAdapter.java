package uk.co.daldazo.myvw.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.YourOrderItem;
import uk.co.daldazo.myvw.ui.customview.VWStepIndicator;

/**
 * Adapter for the order tracking steps: one row per step, with a numbered step indicator showing its state.
 */
public class YourOrderAdapter extends ArrayAdapter<YourOrderItem> {

    private final LayoutInflater mInflater;

    /**
     * Constructor
     *
     * @param context  the current context
     * @param resource unused, rows use their own layout
     * @param items    the order steps
     */
    public YourOrderAdapter(Context context, int resource, List<YourOrderItem> items) {
        super(context, resource, items);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_your_order, parent, false);
            holder = new ViewHolder();
            holder.stepIndicator = (VWStepIndicator) convertView.findViewById(R.id.your_order_step_indicator);
            holder.text = (TextView) convertView.findViewById(R.id.your_order_step_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        YourOrderItem item = getItem(position);
        if (item != null) {
            holder.text.setText(item.getText());
            holder.stepIndicator.setPosition(position + 1);
            holder.stepIndicator.setState(item.getState() != null ? item.getState() : VWStepIndicator.State.NORMAL);
        }
        return convertView;
    }

    /**
     * Class for holding views.
     */
    private static class ViewHolder {
        VWStepIndicator stepIndicator;
        TextView text;
    }
}
