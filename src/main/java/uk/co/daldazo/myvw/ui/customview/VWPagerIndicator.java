/*
 * Shows one checkable dot per page of a ViewPager and marks the current page as checked.
 * setPagesCount creates the dots from the drawable given by getSelector. setPager then hooks page
 * selection to setCurrentPosition, which checks only the dot at that index. The dot's checked flag
 * is added to its drawable state, so the selector drawable picks the image.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.util.DeviceUtils;

public class VWPagerIndicator extends LinearLayout {
    /**
     * Kept in the same order as the child views, so a list index matches the page position.
     */
    private List<CheckableImageView> mIndicators = new ArrayList<>();

    /**
     * Must be changed before setPagesCount to affect new dots; dots that already exist keep their
     * image.
     */
    private int selector = R.drawable.selector_pager_inverse;

    public VWPagerIndicator(Context context) {
        this(context, null);
    }

    public VWPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VWPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (isInEditMode()) {
            return;
        }
        setOrientation(HORIZONTAL);
    }

    /**
     * Adds new dots after any existing ones without clearing them first, so calling it twice
     * doubles the dots. Every dot shares one LayoutParams object with 4dp side margins.
     */
    public void setPagesCount(int size) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.leftMargin = params.rightMargin = DeviceUtils.dpToPx(getContext(), 4);

        for (int i = 0; i < size; i++) {
            CheckableImageView indicator = new CheckableImageView(getContext());
            indicator.setLayoutParams(params);
            indicator.setImageResource(getSelector());
            addView(indicator);
            mIndicators.add(indicator);
        }
    }

    /**
     * Only page selection is handled, so the dots change when a page settles and do not follow a
     * drag while it is in progress.
     */
    public void setPager(ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {
                setCurrentPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }
        });
    }

    /**
     * Checks the dot whose index equals position and unchecks all the others; a position outside
     * the range leaves every dot unchecked.
     */
    public void setCurrentPosition(int position) {
        for (int i = 1; i <= mIndicators.size(); i++) {
            mIndicators.get(i - 1).setChecked(i - 1 == position);
        }
    }

    public int getSelector() {
        return selector;
    }

    public void setSelector(int selector) {
        this.selector = selector;
    }

    public static class CheckableImageView extends ImageView implements Checkable {

        private static final int[] CHECKED_STATE_SET = {
                android.R.attr.state_checked
        };
        private boolean mChecked;

        public CheckableImageView(Context context) {
            super(context);
        }

        @Override
        public int[] onCreateDrawableState(int extraSpace) {
            // Asks for one extra slot so state_checked can be merged in without going past the end
            // of the array.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            if (isChecked()) {
                mergeDrawableStates(drawableState, CHECKED_STATE_SET);
            }
            return drawableState;
        }

        @Override
        public void toggle() {
            setChecked(!mChecked);
        }

        @Override
        public boolean isChecked() {
            return mChecked;
        }

        @Override
        public void setChecked(boolean b) {
            // Skips the drawable refresh when the value has not changed.
            if (mChecked == b) {
                return;
            }
            mChecked = b;
            refreshDrawableState();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, final int heightMeasureSpec) {
            // Uses the height spec for both dimensions, so each dot is measured as a square sized
            // by the row's height.
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
    }

}
