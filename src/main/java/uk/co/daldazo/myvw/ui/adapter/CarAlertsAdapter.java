/*
 * Binds Alert items to list_item_car_alert rows through a view holder that is reused with recycled
 * rows. Each row gets a title, a message and a severity colour strip. A call action is shown only
 * when the alert has both an action title and a contact number and the context is a VWActivity,
 * which the call confirmation dialog takes.
 */
package uk.co.daldazo.myvw.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.enums.Severity;
import uk.co.daldazo.myvw.model.Alert;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Adapter for the car alert centre. Each row shows the alert title and message with a severity colour, and an
 * action that calls the retailer when the alert has a contact number.
 */
public class CarAlertsAdapter extends ArrayAdapter<Alert> {

    private final LayoutInflater mInflater;

    /**
     * Constructor
     *
     * @param context the current context (the hosting {@link VWActivity})
     */
    public CarAlertsAdapter(Context context) {
        // Layout resource 0, because getView inflates its own row layout.
        super(context, 0);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // New rows look up their views once and store them as the tag; recycled rows reuse that
        // holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_car_alert, parent, false);
            holder = new ViewHolder();
            holder.severityIndicator = convertView.findViewById(R.id.car_alert_severity);
            holder.title = (TextView) convertView.findViewById(R.id.car_alert_title);
            holder.message = (TextView) convertView.findViewById(R.id.car_alert_message);
            holder.action = (TextView) convertView.findViewById(R.id.car_alert_action);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Alert alert = getItem(position);
        // A null item returns the row without binding it.
        if (alert == null) {
            return convertView;
        }
        holder.title.setText(alert.getTitle());
        holder.message.setText(alert.getMessage());
        // getSeverityColor gives a colour resource id, which is resolved here to the colour value.
        holder.severityIndicator.setBackgroundColor(getContext().getResources().getColor(getSeverityColor(alert.getSeverity())));

        final String contactNumber = alert.getContactNumber();
        // For example, an alert with an action title and a number, shown in a VWActivity, gets the
        // action; with an empty number the action is hidden.
        if (!Utils.isNullOrEmpty(alert.getActionTitle()) && !Utils.isNullOrEmpty(contactNumber)
                && getContext() instanceof VWActivity) {
            holder.action.setText(alert.getActionTitle());
            holder.action.setVisibility(View.VISIBLE);
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showCallConfirmationDialog(contactNumber, (VWActivity) getContext());
                }
            });
        } else {
            // The listener is cleared as well, since a recycled row may still hold the previous
            // alert's call listener.
            holder.action.setVisibility(View.GONE);
            holder.action.setOnClickListener(null);
        }
        return convertView;
    }

    /**
     * Returns the colour resource for an alert severity
     */
    private int getSeverityColor(Severity severity) {
        // A null severity, or any other value, falls through to grey.
        if (severity == Severity.URGENT) {
            return R.color.health_red;
        } else if (severity == Severity.ADVISORY) {
            return R.color.health_amber;
        } else if (severity == Severity.HEALTHY) {
            return R.color.health_green;
        }
        return R.color.health_grey;
    }

    /**
     * Class for holding views.
     */
    private static class ViewHolder {
        /**
         * Views of one row, looked up once per inflated layout.
         */
        View severityIndicator;
        TextView title;
        TextView message;
        TextView action;
    }
}
