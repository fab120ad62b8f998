/*
 * Renders retailers in a list, one row per retailer with a title and a subtitle, reusing recycled
 * rows through a tag-stored holder. The title is the retailer name, plus a second line with the
 * driving distance in miles when that distance is positive. The subtitle is the single-line
 * address of one department. The servicing department is used when a preferred retailer is stored
 * in the shared booking data holder, and the MOT department is used otherwise. List changes should
 * go through replaceList, because automatic change notification is turned off.
 */
package uk.co.daldazo.myvw.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.enums.DepartmentTypes;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.cars.RetailerDepartment;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.AppUtils;

/**
 * Retailer selection adapter used when we display retailer choices for the user. It contains
 * logic to show single line or multiline depending on existence of the retailer distance.
 */

public class RetailerSelectionAdapter extends ArrayAdapter<Retailer> {

    private int mLayoutResource;
    private LayoutInflater mInflater;
    /**
     * The pattern keeps at most one fractional digit and drops a zero one, so 3.46 prints as "3.5"
     * and 4.0 prints as "4".
     */
    private DecimalFormat df = new DecimalFormat("#.#");

    /**
     * Constructor
     *
     * @param context the current context
     */
    public RetailerSelectionAdapter(Context context, int layoutResource, List<Retailer> retailerList) {
        super(context, layoutResource, retailerList);
        mLayoutResource = layoutResource;
        mInflater = LayoutInflater.from(context);
        // With this off, clear and addAll do not refresh the list on their own, so replaceList can
        // swap the contents and notify only once.
        setNotifyOnChange(false);
    }

    /**
     * Empties the adapter, adds every element of the given collection, and then fires a single
     * change notification.
     */
    public void replaceList(Collection<? extends Retailer> list) {
        clear();
        addAll(list);
        notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final Retailer retailer = getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutResource, parent, false);
            holder = new ViewHolder();
            holder.title = (TypefaceTextView) convertView.findViewById(R.id.retailerRowTitle);
            holder.subtitle = (TypefaceTextView) convertView.findViewById(R.id.retailerRowSubtitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String title = retailer.getName();
        // A distance of zero or less is treated as unknown, so the row stays on a single line with
        // the name only.
        if (retailer.getDrivingDistanceInMiles() > 0) {
            holder.title.setSingleLine(false);
            title += "\n" + df.format(retailer.getDrivingDistanceInMiles()) + " mi";
        } else {
            holder.title.setSingleLine(true);
        }
        holder.title.setText(title);
        RetailerDepartment department;

        // The department chosen here decides which address appears in the subtitle for every row
        // in this pass.
        if (BookServiceDataHolder.getInstance().getPreferredRetailer() != null) {
            department = retailer.getDepartmentByType(DepartmentTypes.SERVICING);
        } else {
            department = retailer.getDepartmentByType(DepartmentTypes.MOT);
        }

        if (department != null) {
            holder.subtitle.setText(AppUtils.getRetailerSingleLineAddress(department));
        }
        return convertView;
    }

    /**
     * Class for holding views.
     */
    private class ViewHolder {
        TypefaceTextView title;
        TypefaceTextView subtitle;
    }
}
