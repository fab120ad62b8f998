/*
 * Builds a vertical list of at most three text rows from two sources: upcoming polks, and the
 * inspection items of the last EVC report whose outcome is deferred. Each source item becomes a
 * HealthItem holding a description and a due date, and a missing date is given a default six
 * months ahead. The list is sorted by date and the earliest rows are added, each with a dot
 * coloured by PolkState from today against the due date. Every bind call clears the previous rows,
 * so the widget can be rebound whenever the data changes.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.enums.InspectionConfirmationStatus;
import uk.co.daldazo.myvw.enums.PolkState;
import uk.co.daldazo.myvw.model.cars.AfterSalesPolk;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Car health summary of the current car dashboard: the next upcoming polks and the items deferred at
 * the last EVC, soonest first, each with a traffic light dot coloured by how close it is due.
 */
public class CarHealthWidget extends LinearLayout {

    /**
     * Cap on the rows shown: with five candidate items, only the three earliest due appear.
     */
    private static final int MAX_ITEMS = 3;

    public CarHealthWidget(Context context) {
        super(context);
        init();
    }

    public CarHealthWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CarHealthWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
    }

    /**
     * Shows the polks and the deferred items of the last EVC report; either may be null or empty.
     */
    public void bindCarHealthPolk(List<AfterSalesPolk> polks, EVCReport lastEvcReport) {
        // Clears the rows from an earlier bind, so repeated calls replace them rather than append.
        removeAllViews();
        List<HealthItem> items = new ArrayList<>();

        if (polks != null) {
            for (AfterSalesPolk polk : polks) {
                items.add(new HealthItem(polk.getPredictedEventDescription(), polk.getEventDueDateMod()));
            }
        }

        if (lastEvcReport != null && lastEvcReport.getInspectionItems() != null) {
            for (InspectionItem item : lastEvcReport.getInspectionItems()) {
                // Only deferred items are kept, compared ignoring case; a null outcome status
                // never matches, so such items are skipped.
                if (!InspectionConfirmationStatus.DEFERRED.toString().equalsIgnoreCase(item.getOutcomeStatus())) {
                    continue;
                }
                // as on the car health screen: due at the follow up date, else in six months
                Calendar cal = Calendar.getInstance();
                if (!Utils.isNullOrEmpty(item.getFollowUpDate())) {
                    cal.setTime(DateUtils.getFormattedDate(item.getFollowUpDate()));
                } else {
                    cal.add(Calendar.MONTH, 6);
                }
                items.add(new HealthItem(item.getSection() + " - " + item.getSubSection(), cal.getTime()));
            }
        }

        if (items.isEmpty()) {
            // With nothing to show, a single row carries the empty-state text and no dot (null
            // colour), and sorting is skipped.
            addView(createRow(getContext().getString(R.string.car_health_section2_text_empty), null));
            return;
        }

        // Sorts by ascending due date; Collections.sort is stable, so items with equal dates keep
        // polks before deferred items. Example: items due in 2, 9 and 6 months sort to 2, 6, 9.
        Collections.sort(items, new Comparator<HealthItem>() {
            @Override
            public int compare(HealthItem a, HealthItem b) {
                return a.mDueDate.compareTo(b.mDueDate);
            }
        });

        for (int i = 0; i < items.size() && i < MAX_ITEMS; i++) {
            HealthItem item = items.get(i);
            // The colour comes from comparing today with the due date, evaluated for each row at
            // bind time.
            PolkState state = PolkState.getDatesState(new Date(), item.mDueDate);
            addView(createRow(item.mDescription, state.color));
        }
    }

    /**
     * Builds one white 14sp row with 4dp vertical padding; a non-null dotColor adds a 10dp filled
     * circle left of the text with an 8dp gap.
     */
    private TextView createRow(String text, Integer dotColor) {
        TextView row = new TypefaceTextView(getContext());
        row.setTextColor(getResources().getColor(R.color.text_color_white));
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = VWFormInputField.dpToPx(getContext(), 4);
        row.setPadding(0, padding, 0, padding);
        row.setText(text);
        if (dotColor != null) {
            int size = VWFormInputField.dpToPx(getContext(), 10);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(dotColor);
            // setSize gives the GradientDrawable an intrinsic size, which
            // setCompoundDrawablesWithIntrinsicBounds uses as the dot's bounds.
            dot.setSize(size, size);
            row.setCompoundDrawablesWithIntrinsicBounds(dot, null, null, null);
            row.setCompoundDrawablePadding(VWFormInputField.dpToPx(getContext(), 8));
        }
        return row;
    }

    /**
     * One summary row: what is due and when.
     */
    private static class HealthItem {
        private final String mDescription;
        private final Date mDueDate;

        HealthItem(String description, Date dueDate) {
            mDescription = description;
            // The default is computed when the item is built, so an undated polk lands at about
            // the same date as a deferred item without a follow-up date: both six months from the
            // bind.
            if (dueDate == null) {
                // undated polks go to the end, like the car health screen's six months default
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MONTH, 6);
                dueDate = cal.getTime();
            }
            mDueDate = dueDate;
        }
    }
}
