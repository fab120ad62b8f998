/*
 * Renders an EVC inspection report as one flat list in which each InspectionItem is either a
 * section header row or an inspection item row, chosen by isSectionHeader(). getItemViewType and
 * getView branch on that same flag, so the ListView only hands a recycled row back to the builder
 * that created it, and each builder can trust the holder class in the tag. Item rows take their
 * colour from getSeverityColor. The approved or deferred outcome appears only when the adapter was
 * built with isSubmitted true.
 */
package uk.co.daldazo.myvw.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.enums.InspectionConfirmationStatus;
import uk.co.daldazo.myvw.enums.Severity;
import uk.co.daldazo.myvw.model.service.EVCMedia;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Adapter for the EVC full report list. The list mixes section header rows ({@link InspectionItem#isSectionHeader()})
 * and inspection item rows showing the severity colour, the price, the media available and, once the response
 * has been submitted, the customer's decision.
 */
public class ServiceEVCFullReportListAdapter extends BaseAdapter {

    /**
     * View type ids returned by getItemViewType. They must stay within 0 to getViewTypeCount() -
     * 1.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final Context mContext;
    private final LayoutInflater inflater;
    /**
     * Fixed for the adapter's lifetime, so showing outcomes after submission needs a new adapter.
     */
    private final boolean isSubmitted;
    private List<InspectionItem> listData;

    /**
     * Returns the EVC full report list adapter
     *
     * @param context     the context
     * @param listData    section headers and inspection items, in display order
     * @param isSubmitted whether the EVC response was submitted, so the approved/deferred outcome is shown
     */
    public ServiceEVCFullReportListAdapter(Context context, List<InspectionItem> listData, boolean isSubmitted) {
        this.mContext = context;
        this.listData = listData;
        this.isSubmitted = isSubmitted;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, header and item, one for each type constant.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return listData.get(position).isSectionHeader() ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InspectionItem item = listData.get(position);
        // Must branch on the same flag as getItemViewType, so a recycled convertView always has
        // the matching layout and the matching holder class in its tag.
        if (item.isSectionHeader()) {
            return getHeaderView(item, convertView, parent);
        }
        return getItemView(item, convertView, parent);
    }

    private View getHeaderView(InspectionItem item, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_evc_report_header, parent, false);
            holder = new HeaderHolder();
            holder.title = (TextView) convertView.findViewById(R.id.evc_report_header_title);
            holder.price = (TextView) convertView.findViewById(R.id.evc_report_header_price);
            holder.message = (TextView) convertView.findViewById(R.id.evc_report_header_message);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }
        holder.title.setText(item.getSection());
        // The header price depends only on the item's flag, not on the amount. A flagged header
        // whose price is zero still shows the formatted zero.
        if (item.isSectionHeaderPrice()) {
            holder.price.setText(Utils.getFormattedDecimalPrice(item.getItemPrice()));
            holder.price.setVisibility(View.VISIBLE);
        } else {
            holder.price.setVisibility(View.GONE);
        }
        // The sub-section text serves as the header's message line and is hidden when it is null
        // or empty.
        if (!Utils.isNullOrEmpty(item.getSubSection())) {
            holder.message.setText(item.getSubSection());
            holder.message.setVisibility(View.VISIBLE);
        } else {
            holder.message.setVisibility(View.GONE);
        }
        return convertView;
    }

    private View getItemView(InspectionItem item, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_evc_report_item, parent, false);
            holder = new ItemHolder();
            holder.severityIndicator = convertView.findViewById(R.id.evc_report_item_severity);
            holder.title = (TextView) convertView.findViewById(R.id.evc_report_item_title);
            holder.price = (TextView) convertView.findViewById(R.id.evc_report_item_price);
            holder.outcome = (TextView) convertView.findViewById(R.id.evc_report_item_outcome);
            holder.media = (TextView) convertView.findViewById(R.id.evc_report_item_media);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        // On item rows the title comes from the sub-section, whereas header rows use the section.
        holder.title.setText(item.getSubSection());
        // getSeverityColor returns a colour resource id, which is resolved to a colour value here
        // before it is painted on the indicator.
        holder.severityIndicator.setBackgroundColor(mContext.getResources().getColor(getSeverityColor(item.getSeverity())));

        // Only a positive price is shown. A zero or negative price hides the price view.
        if (item.getItemPrice() > 0) {
            holder.price.setText(Utils.getFormattedDecimalPrice(item.getItemPrice()));
            holder.price.setVisibility(View.VISIBLE);
        } else {
            holder.price.setVisibility(View.GONE);
        }

        // Outcome stays null, and its view hidden, unless the report is submitted and the status
        // matches APPROVED or DEFERRED ignoring case. For example, a submitted item with status
        // "approved" shows the approved text, while any other status shows nothing.
        String outcome = null;
        if (isSubmitted) {
            if (InspectionConfirmationStatus.APPROVED.toString().equalsIgnoreCase(item.getOutcomeStatus())) {
                outcome = mContext.getString(R.string.service_tracking_evc_response_you_approved_this_item);
            } else if (InspectionConfirmationStatus.DEFERRED.toString().equalsIgnoreCase(item.getOutcomeStatus())) {
                outcome = mContext.getString(R.string.service_tracking_evc_response_you_deferred_this_item);
            }
        }
        if (outcome != null) {
            holder.outcome.setText(outcome);
            holder.outcome.setVisibility(View.VISIBLE);
        } else {
            holder.outcome.setVisibility(View.GONE);
        }

        // Video wins over image: when both URLs are set, the row offers the video. With neither
        // URL, or no media object, the media label is hidden.
        EVCMedia media = item.getVideo();
        if (media != null && !Utils.isNullOrEmpty(media.getVideoUrl())) {
            holder.media.setText(mContext.getString(R.string.watch_video));
            holder.media.setVisibility(View.VISIBLE);
        } else if (media != null && !Utils.isNullOrEmpty(media.getImageUrl())) {
            holder.media.setText(mContext.getString(R.string.view_image));
            holder.media.setVisibility(View.VISIBLE);
        } else {
            holder.media.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Returns the colour resource for an inspection severity
     */
    private int getSeverityColor(String severity) {
        // Matching ignores case, and a null or unknown severity falls through to grey. For
        // example, "Advisory" gives amber.
        if (Severity.URGENT.toString().equalsIgnoreCase(severity)) {
            return R.color.health_red;
        } else if (Severity.ADVISORY.toString().equalsIgnoreCase(severity)) {
            return R.color.health_amber;
        } else if (Severity.HEALTHY.toString().equalsIgnoreCase(severity)) {
            return R.color.health_green;
        }
        return R.color.health_grey;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return listData != null ? listData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they do not stay stable across data changes.
        return position;
    }

    /**
     * Class representing view holder for section header rows
     */
    static class HeaderHolder {
        TextView title;
        TextView price;
        TextView message;
    }

    /**
     * Class representing view holder for inspection item rows
     */
    static class ItemHolder {
        View severityIndicator;
        TextView title;
        TextView price;
        TextView outcome;
        TextView media;
    }
}
