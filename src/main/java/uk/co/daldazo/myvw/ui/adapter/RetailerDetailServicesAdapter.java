package uk.co.daldazo.myvw.ui.adapter;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.cars.RetailerDepartment;
import uk.co.daldazo.myvw.ui.customview.CallButtonWidget;
import uk.co.daldazo.myvw.util.Utils;

/**
 * An adapter to display a list of retailer opening hours. This class uses a view holder to save the return values
 * of {@link View#findViewById(int)} for each retailer item view. <br/>
 * This adapter allows expansion and collapsing of the list single list items (from the arrow on the main view).
 * Animations are added when expanding and collapsing.
 */
public class RetailerDetailServicesAdapter extends ArrayAdapter<RetailerDepartment> {

    /**
     * Departments whose detail section is open. State is kept per department rather than per row
     * view, because list rows are recycled across positions. Lookups use contains and remove, so
     * they depend on RetailerDepartment equality.
     */
    private LayoutInflater mInflater;
    private Context mContext;
    private String[] mDayNames;
    private String mClosed;
    private List<RetailerDepartment> mExpandedItems = new ArrayList<>();

    /**
     * Build a new {@link RetailerDetailServicesAdapter}.
     *
     * @param context The activity context
     */
    public RetailerDetailServicesAdapter(Context context) {
        super(context, 0);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        // getShortWeekdays is indexed by Calendar day constants: index 1 is Sunday, 2 to 7 are
        // Monday to Saturday, and index 0 is unused.
        String[] allDays = DateFormatSymbols.getInstance(Locale.UK).getShortWeekdays();
        // Reordered to start on Monday, so index 0 is Monday and index 6 is Sunday, matching the
        // day numbering in getNullableHourForDay.
        mDayNames = new String[]{allDays[2], allDays[3], allDays[4], allDays[5], allDays[6], allDays[7], allDays[1]};
        mClosed = mContext.getString(R.string.closed);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RetailerDepartment thisDepartment = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.retailer_detail_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Every field is rebound on each call because convertView may be a recycled row that still
        // shows another department.
        viewHolder.currentPosition = position;
        viewHolder.bindedDepartment = thisDepartment;
        viewHolder.title.setText(thisDepartment.getName());
        if (!Utils.isNullOrEmpty(thisDepartment.getTelephone())) {
            // The cast requires the adapter's context to be a FragmentActivity. Any other Context
            // throws ClassCastException here.
            viewHolder.callButton.bind((FragmentActivity) mContext, thisDepartment.getTelephone());
            viewHolder.callButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.callButton.setVisibility(View.GONE);
        }
        if (!Utils.isNullOrEmpty(thisDepartment.getFax())) {
            viewHolder.faxText.setText(thisDepartment.getFax());
            viewHolder.faxText.setVisibility(View.VISIBLE);
            viewHolder.faxTitle.setVisibility(View.VISIBLE);
        } else {
            viewHolder.faxText.setVisibility(View.GONE);
            viewHolder.faxTitle.setVisibility(View.GONE);
        }
        if (!Utils.isNullOrEmpty(thisDepartment.getEmail())) {
            viewHolder.emailText.setText(thisDepartment.getEmail());
            viewHolder.emailText.setVisibility(View.VISIBLE);
            viewHolder.emailTitle.setVisibility(View.VISIBLE);
        } else {
            viewHolder.emailText.setVisibility(View.GONE);
            viewHolder.emailTitle.setVisibility(View.GONE);
        }
        bindOpeningHours(thisDepartment, viewHolder);
        // Must run after bindedDepartment is set above, because the expanded state is looked up by
        // that department.
        initViewVisibility(viewHolder);
        return convertView;
    }

    /**
     * Bind the opening hours listed on the retailer into the opening hours fields available on the view holder.
     * Returns an empty array sized to the number of day groups.
     *
     * @param department the department
     * @param holder     the view holder containing the opening hour fields
     */
    private String[][] bindOpeningHours(RetailerDepartment department, ViewHolder holder) {
        // Extract number of different opening/closing hours
        List<Integer> differentOpeningHoursPositions = new ArrayList<>(7);
        // First day always of group
        differentOpeningHoursPositions.add(0);
        // Detect which days are group
        for (int i = 1; i < 7; i++) {
            // A new group starts on day i when either its opening or its closing hour differs from
            // the previous day, compared case-insensitively. Null, empty and "closed" values are
            // all normalised to mClosed first, so such days group together.
            if (!getHourForDay(department, i, true).equalsIgnoreCase(getHourForDay(department, i - 1, true)) ||
                    !getHourForDay(department, i, false).equalsIgnoreCase(getHourForDay(department, i - 1, false))) {
                differentOpeningHoursPositions.add(i);
            }
        }
        final String[][] openingHours = new String[differentOpeningHoursPositions.size()][2];
        // Bind opening hours
        for (int group = 0; group < 7; group++) {
            // The layout has exactly seven rows. Rows past the last group are hidden.
            if (group >= differentOpeningHoursPositions.size()) {
                holder.openingHours[group][0].setVisibility(View.GONE);
                holder.openingHours[group][1].setVisibility(View.GONE);
            } else {
                int dayIndex = differentOpeningHoursPositions.get(group);
                String dayTitle = mDayNames[dayIndex];
                // Try to calculate if there are same opening hours for the following days and group them in the
                // same row (i.e "Mon - Wed 08:00 - 14:00").
                if (group + 1 < differentOpeningHoursPositions.size() &&
                        differentOpeningHoursPositions.get(group + 1) > dayIndex + 1) {
                    dayTitle += " - " + mDayNames[differentOpeningHoursPositions.get(group + 1) - 1];
                } else if (dayIndex < 6 && differentOpeningHoursPositions.size() - 1 == group) {
                    dayTitle += " - " + mDayNames[6];
                }
                String openingHour = getHourForDay(department, dayIndex, true);
                String closingHour = getHourForDay(department, dayIndex, false);
                // If either end is closed, the whole row reads closed. substring(0, 5) keeps
                // HH:mm, so "08:30:00" becomes "08:30". A value shorter than five characters
                // throws StringIndexOutOfBoundsException.
                if (!mClosed.equalsIgnoreCase(openingHour) && !mClosed.equalsIgnoreCase(closingHour)) {
                    openingHour = openingHour.substring(0, 5) + " - " + closingHour.substring(0, 5);
                } else {
                    openingHour = mClosed;
                }
                holder.openingHours[group][0].setText(dayTitle);
                holder.openingHours[group][1].setText(openingHour);
            }
        }
        return openingHours;
    }

    /**
     * Returns the opening or closing hour for a retailer on a given day.
     *
     * @param department The retailer for which we seek the opening hours
     * @param day        The day for which we want the opening hours. From 0(Monday) to 6(Sunday)
     * @param opening    Whether we seek the opening hours (true) or the closing ones (false)
     * @return The hour, or the localized closed text when missing or closed
     */
    private String getHourForDay(RetailerDepartment department, int day, boolean opening) {
        String hour = getNullableHourForDay(department, day, opening);
        // Null, empty and a literal "closed" in any case all map to the localized mClosed text, so
        // callers only need to compare against mClosed.
        return !Utils.isNullOrEmpty(hour) && !"closed".equalsIgnoreCase(hour) ? hour : mClosed;
    }

    /**
     * Returns the opening or closing hour for a retailer on a given day and may return null
     *
     * @param department The retailer for which we seek the opening hours
     * @param day        The day for which we want the opening hours. From 0(Monday) to 6(Sunday)
     * @param opening    Whether we seek the opening hours (true) or the closing ones (false)
     * @return The raw hour for a retailer at a day, or null
     */
    private String getNullableHourForDay(RetailerDepartment department, int day, boolean opening) {
        switch (day) {
            case 0:
                return opening ? department.getMonOpen() : department.getMonClose();
            case 1:
                return opening ? department.getTueOpen() : department.getTueClose();
            case 2:
                return opening ? department.getWedOpen() : department.getWedClose();
            case 3:
                return opening ? department.getThuOpen() : department.getThuClose();
            case 4:
                return opening ? department.getFriOpen() : department.getFriClose();
            case 5:
                return opening ? department.getSatOpen() : department.getSatClose();
            case 6:
                return opening ? department.getSunOpen() : department.getSunClose();
        }
        // Days outside 0 to 6 return null, which getHourForDay turns into closed.
        return null;
    }

    /**
     * Merge together the opening and closing hours for a retailer.
     *
     * @param opening The opening hour for a retailer
     * @param closing The closing hour for a retailer
     * @return The formatted opening and closing hours for a retailer
     */
    private String getOpeningText(String opening, String closing) {
        if (TextUtils.isEmpty(opening) || TextUtils.isEmpty(closing) ||
                "closed".equalsIgnoreCase(opening) ||
                "closed".equalsIgnoreCase(closing)) {
            return mContext.getString(R.string.closed);
        } else {
            // Keeps HH:mm from each value, so a value shorter than five characters throws.
            return opening.substring(0, 5) + " - " + closing.substring(0, 5);
        }
    }

    private void initViewVisibility(ViewHolder viewHolder) {
        boolean expanded = mExpandedItems.contains(viewHolder.bindedDepartment);
        viewHolder.arrow.clearAnimation();
        if (expanded) {
            viewHolder.expandable.setVisibility(View.VISIBLE);
            viewHolder.expandable.measure(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Resets to WRAP_CONTENT so that a fixed height left on a recycled row by a collapse
            // or an animation doesn't clip the section.
            viewHolder.expandable.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewHolder.expandable.requestLayout();
            viewHolder.arrow.setRotation(180);
        } else {
            viewHolder.expandable.setVisibility(View.GONE);
            // Height 0 as well as GONE, so the layout params match the collapsed state that the
            // expand animation starts from.
            viewHolder.expandable.getLayoutParams().height = 0;
            viewHolder.expandable.requestLayout();
            viewHolder.arrow.setRotation(0);
        }
    }

    /**
     * Helper method to animate the expandable part of the view holder.
     *
     * @param viewHolder The view holder with the view to toggle and animate
     */
    private void toggleItem(final ViewHolder viewHolder) {
        // Updates mExpandedItems before animating, so a rebind through getView during or after the
        // animation shows the new state.
        ValueAnimator va;
        boolean expandable = mExpandedItems.contains(viewHolder.bindedDepartment);
        if (!expandable) {
            mExpandedItems.add(viewHolder.bindedDepartment);
            viewHolder.expandable.setVisibility(View.VISIBLE);
            int parentWidth = ((View) viewHolder.expandable.getParent()).getWidth();
            // Measures at the parent's exact width with unbounded height, because wrapped text
            // makes the content height depend on width. The expand animation ends at this measured
            // height.
            viewHolder.expandable.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            va = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofInt("rotation", 0, 180),
                    PropertyValuesHolder.ofInt("height", 0, viewHolder.expandable.getMeasuredHeight()));
        } else {
            mExpandedItems.remove(viewHolder.bindedDepartment);
            // Collapse starts from the current laid-out height, not the measured one.
            va = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofInt("rotation", 180, 0),
                    PropertyValuesHolder.ofInt("height", viewHolder.expandable.getHeight(), 0));
        }
        // About one millisecond per dp of content. For example, 300 px at density 2.0 gives 150
        // ms. A section measuring 0 gives a zero duration.
        int duration = (int) (viewHolder.expandable.getMeasuredHeight() /
                mContext.getResources().getDisplayMetrics().density);
        va.setDuration(duration);
        va.setInterpolator(new DecelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // "height" and "rotation" only key the values read back here. The animator has no
                // target object, so it sets nothing on its own.
                viewHolder.expandable.getLayoutParams().height = (Integer) valueAnimator.getAnimatedValue("height");
                viewHolder.expandable.requestLayout();
                int rotation = (Integer) valueAnimator.getAnimatedValue("rotation");
                viewHolder.arrow.setRotation(rotation);
            }
        });
        va.start();
    }

    /**
     * Holder class to simplify access to list items views.
     */
    private class ViewHolder {
        int currentPosition;
        TextView title;
        ImageView arrow;
        View expandable;
        CallButtonWidget callButton;
        TextView faxText;
        TextView faxTitle;
        TextView emailText;
        TextView emailTitle;
        TextView[][] openingHours;
        RetailerDepartment bindedDepartment;

        public ViewHolder(View convertView) {
            // Get all views from the list item
            title = (TextView) convertView.findViewById(R.id.retailerDetailItemTitle);
            arrow = (ImageView) convertView.findViewById(R.id.retailerDetailItemArrow);
            expandable = convertView.findViewById(R.id.retailerDetailItemExpandable);
            callButton = (CallButtonWidget) convertView.findViewById(R.id.retailerDetailItemCallWidget);
            faxTitle = (TextView) convertView.findViewById(R.id.retailerDetailItemFaxTitle);
            faxText = (TextView) convertView.findViewById(R.id.retailerDetailItemFax);
            emailTitle = (TextView) convertView.findViewById(R.id.retailerDetailItemEmailTitle);
            emailText = (TextView) convertView.findViewById(R.id.rretailerDetailItemEmail);
            int timeLabelValue[][] = new int[][]{
                    {R.id.retailerDetailTime1Label, R.id.retailerDetailTime1Value},
                    {R.id.retailerDetailTime2Label, R.id.retailerDetailTime2Value},
                    {R.id.retailerDetailTime3Label, R.id.retailerDetailTime3Value},
                    {R.id.retailerDetailTime4Label, R.id.retailerDetailTime4Value},
                    {R.id.retailerDetailTime5Label, R.id.retailerDetailTime5Value},
                    {R.id.retailerDetailTime6Label, R.id.retailerDetailTime6Value},
                    {R.id.retailerDetailTime7Label, R.id.retailerDetailTime7Value}
            };
            callButton.setPageName("retailer-details");
            openingHours = new TextView[timeLabelValue.length][2];
            for (int i = 0; i < timeLabelValue.length; i++) {
                openingHours[i] = new TextView[]{
                        (TextView) convertView.findViewById(timeLabelValue[i][0]),
                        (TextView) convertView.findViewById(timeLabelValue[i][1])
                };
            }
            // To correctly animate the arrow we need to set it's pivot point to the middle of the arrow.
            arrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists from API 16 (JELLY_BEAN). Older releases
                    // only have removeGlobalOnLayoutListener. The listener removes itself, so the
                    // pivot is set once, after the first layout.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        arrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        arrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // A centred pivot makes the 0 to 180 rotation flip the arrow in place. This is
                    // integer division, so a width of 25 gives 12.
                    arrow.setPivotX(arrow.getWidth() / 2);
                    arrow.setPivotY(arrow.getHeight() / 2);
                }
            });
            // Add expand/collapse listener to the arrow toggler.
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the department this holder is currently bound to, which changes as
                    // the row is recycled.
                    toggleItem(ViewHolder.this);
                }
            });
        }
    }
}
