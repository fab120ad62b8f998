/*
 * Draws a horizontal row of small circular views, one per inspection item, and tracks which one is
 * enlarged as current. setDotTypeList builds the dots and stores each item's severity colour in
 * the dot's tag. styleDot reads that tag for the ring and picks the fill from an outcome status
 * string, both at build time and later through updateDotStatus. Clicks are only reported to the
 * OnDotSelected listener; moving the enlarged dot is left to callers of setCurrentDot, which also
 * reports the new position.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.enums.InspectionConfirmationStatus;
import uk.co.daldazo.myvw.enums.Severity;
import uk.co.daldazo.myvw.model.service.InspectionItem;

/**
 * Row of dots, one per EVC inspection item awaiting a response. A dot's ring colour is the item's
 * severity; it is filled once the item is approved (green) or deferred (grey). The current dot is
 * drawn larger.
 */
public class EvcStatusWidget extends LinearLayout {

    /**
     * Scale of the current dot: a 14dp dot shows at about 19.6dp.
     */
    private static final float CURRENT_DOT_SCALE = 1.4f;

    /**
     * dotSelected fires from setCurrentDot; dotClicked fires from a tap on a dot, with that dot's
     * index.
     */
    public interface OnDotSelected {
        void dotSelected(int position);

        void dotClicked(View selectedView, int position);
    }

    private OnDotSelected mListener;

    public EvcStatusWidget(Context context) {
        super(context);
        init();
    }

    public EvcStatusWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EvcStatusWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public int getDotsCount() {
        // Equals the number of items from the last setDotTypeList, since the dots are the only
        // children it adds.
        return getChildCount();
    }

    /**
     * Creates one dot per inspection item, coloured by its severity and outcome status; the first is current.
     */
    public void setDotTypeList(List<InspectionItem> items) {
        // Old dots are removed first; a null list leaves the row empty rather than keeping stale
        // dots.
        removeAllViews();
        if (items == null) {
            return;
        }
        int size = VWFormInputField.dpToPx(getContext(), 14);
        int margin = VWFormInputField.dpToPx(getContext(), 6);
        for (int i = 0; i < items.size(); i++) {
            InspectionItem item = items.get(i);
            View dot = new View(getContext());
            // The tag must be set before styleDot runs, because styleDot casts it to Integer to
            // draw the ring.
            dot.setTag(getSeverityColor(item.getSeverity()));
            // Copied into a final local so that each click listener reports its own index.
            final int position = i;
            dot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.dotClicked(v, position);
                    }
                }
            });
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(dot, params);
            styleDot(dot, item.getOutcomeStatus());
        }
        // The first dot starts as current, without notifying dotSelected.
        if (getChildCount() > 0) {
            getChildAt(0).setScaleX(CURRENT_DOT_SCALE);
            getChildAt(0).setScaleY(CURRENT_DOT_SCALE);
        }
    }

    public void setOnDotSelectedListener(OnDotSelected listener) {
        mListener = listener;
    }

    /**
     * Marks the dot at the given position as the current one.
     */
    public void setCurrentDot(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // A position outside 0 to count minus one leaves every dot at normal size, yet the
            // listener is still told of it.
            float scale = i == position ? CURRENT_DOT_SCALE : 1f;
            getChildAt(i).setScaleX(scale);
            getChildAt(i).setScaleY(scale);
        }
        if (mListener != null) {
            mListener.dotSelected(position);
        }
    }

    /**
     * Restyles a dot for an {@link InspectionConfirmationStatus} string (approved / deferred / pending).
     */
    public void updateDotStatus(int index, String status) {
        // Out-of-range indexes are ignored, so a stale index after a rebuild does nothing.
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        styleDot(getChildAt(index), status);
    }

    private void styleDot(View dot, String status) {
        int ringColor = (Integer) dot.getTag();
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setStroke(VWFormInputField.dpToPx(getContext(), 2), ringColor);
        // Status matching ignores case; null or any other value gives a white fill, the pending
        // look.
        if (InspectionConfirmationStatus.APPROVED.toString().equalsIgnoreCase(status)) {
            drawable.setColor(getResources().getColor(R.color.health_green));
        } else if (InspectionConfirmationStatus.DEFERRED.toString().equalsIgnoreCase(status)) {
            drawable.setColor(getResources().getColor(R.color.health_grey));
        } else {
            drawable.setColor(getResources().getColor(R.color.white));
        }
        dot.setBackground(drawable);
    }

    private int getSeverityColor(String severity) {
        // Urgent is red and advisory amber; null or any other severity falls back to green.
        if (Severity.URGENT.toString().equalsIgnoreCase(severity)) {
            return getResources().getColor(R.color.health_red);
        } else if (Severity.ADVISORY.toString().equalsIgnoreCase(severity)) {
            return getResources().getColor(R.color.health_amber);
        }
        return getResources().getColor(R.color.health_green);
    }
}
