package uk.co.daldazo.myvw.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Date;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.enums.PolkEvent;
import uk.co.daldazo.myvw.enums.PolkState;
import uk.co.daldazo.myvw.model.cars.AfterSalesPolk;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Adapter for the car health list: upcoming predicted work and deferred EVC items, each with its due date and a
 * traffic-light colour worked out from how soon it is due.
 */
public class CarHealthAdapter extends ArrayAdapter<AfterSalesPolk> {

    private static final String DUE_DATE_FORMAT = "d MMMM yyyy";

    private final LayoutInflater mInflater;

    /**
     * Constructor
     *
     * @param context the current context
     */
    public CarHealthAdapter(Context context) {
        super(context, 0);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_car_health, parent, false);
            holder = new ViewHolder();
            holder.stateIndicator = convertView.findViewById(R.id.car_health_state);
            holder.title = (TextView) convertView.findViewById(R.id.car_health_title);
            holder.dueDate = (TextView) convertView.findViewById(R.id.car_health_due_date);
            holder.explanation = (TextView) convertView.findViewById(R.id.car_health_explanation);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AfterSalesPolk polk = getItem(position);
        if (polk == null) {
            return convertView;
        }
        holder.title.setText(polk.getPredictedEventDescription());

        Date dueDate = polk.getEventDueDateMod();
        if (dueDate != null) {
            // the diff is counted from now to the due date, so a past date is LATE
            PolkState state = PolkState.getDatesState(new Date(), dueDate);
            holder.stateIndicator.setBackgroundColor(state.color);
            int textRes = state == PolkState.LATE ? R.string.car_health_overdue : R.string.car_health_due;
            holder.dueDate.setText(getContext().getString(textRes, DateUtils.getFormattedDate(dueDate, DUE_DATE_FORMAT)));
            holder.dueDate.setVisibility(View.VISIBLE);
        } else {
            holder.stateIndicator.setBackgroundColor(getContext().getResources().getColor(R.color.health_grey));
            holder.dueDate.setVisibility(View.GONE);
        }

        // deferred EVC items carry the technician's explanation
        if (polk.getEventType() == PolkEvent.DEFERRED && !Utils.isNullOrEmpty(polk.getEventBrandName())) {
            holder.explanation.setText(polk.getEventBrandName());
            holder.explanation.setVisibility(View.VISIBLE);
        } else {
            holder.explanation.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Class for holding views.
     */
    private static class ViewHolder {
        View stateIndicator;
        TextView title;
        TextView dueDate;
        TextView explanation;
    }
}
