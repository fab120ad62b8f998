/*
 * Draws a horizontal row of numbered step markers, each a frame that stacks a state icon under a
 * centred number. setIndicatorCount must run first, since it builds the two parallel image and
 * text lists that every other method indexes by position. setCurrentIndicator then repaints the
 * whole row: steps before the chosen one are complete, the chosen one is selected, and later ones
 * are normal. updateImageState and updateTextState turn a State into an icon, a text colour and
 * number visibility, using the showNumbers flag kept from the last build.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.daldazo.myvw.R;

public class VWIndicator extends LinearLayout {

    /**
     * Held from construction but not read by any of the code here.
     */
    private final AttributeSet mAttrs;
    /**
     * Parallel to textViewArray: the same index names the same step in both lists, and both are
     * rebuilt together by setIndicatorCount.
     */
    private ArrayList<ImageView> imageViewArray;
    private ArrayList<TextView> textViewArray;

    private State state;

    /**
     * Side margin applied to each indicator frame, read from resources when the view is created.
     */
    private int defaultPadding = (int) getResources().getDimension(R.dimen.step_indicator_padding);

    /**
     * Only set by the first setCurrentIndicator overload; the State-based overload leaves it
     * unchanged.
     */
    private int currentSelection;
    private int indicatorCount;
    private boolean showNumbers;
    private int indicatorVisiblity;

    /**
     * Passes the value straight to setVisibility; the indicatorVisiblity field is not written.
     */
    public void setIndicatorVisiblity(int indicatorVisibility) {
        setVisibility(indicatorVisibility);
    }

    public enum State {
        NORMAL, SELECTED, COMPLETE
    }

    public VWIndicator(Context context) {
        this(context, null);
    }

    public VWIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VWIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAttrs = attrs;
        if (isInEditMode()) {
            return;
        }
        setOrientation(HORIZONTAL);
    }


    /**
     * Layout params are only added when the view has none, so a caller's own params are kept. The
     * default gives equal weight 1 and the standard side margins.
     */
    public void addIndicator(FrameLayout view) {
        if (view.getLayoutParams() == null) {
            LayoutParams lp = new LayoutParams(63, LayoutParams.MATCH_PARENT, 1f);
            lp.setMargins(defaultPadding, 0, defaultPadding, 0);
            view.setLayoutParams(lp);
        }
        super.addView(view);
    }

    /**
     * Clears the row and rebuilds it from scratch, so calling it again replaces any earlier
     * markers instead of adding to them.
     */
    public void setIndicatorCount(int count, boolean showNumbers) {
        removeAllViews();
        indicatorCount = count;
        this.showNumbers = showNumbers;

        imageViewArray = new ArrayList<ImageView>();
        textViewArray = new ArrayList<TextView>();


        // One size is used for the icon, the number and the frame around them, so the number sits
        // centred over the icon.
        int imageSize = (int) getResources().getDimension(R.dimen.step_indicator_size);

        for (int i = 0; i < count; i++) {

            LayoutParams lp = new LayoutParams(imageSize, imageSize);
            ImageView img = new ImageView(this.getContext());
            img.setLayoutParams(lp);

            String text = String.valueOf(i + 1);
            TextView txt = new TextView(this.getContext());
            txt.setLayoutParams(lp);
            txt.setTextColor(getResources().getColor(R.color.text_color_white));
            txt.setTextSize(12);
            txt.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER);
            txt.setText(text);
            // Numbers start hidden; updateTextState below makes them visible only when showNumbers
            // is true.
            txt.setVisibility(GONE);

            imageViewArray.add(img);
            textViewArray.add(txt);

            state = State.NORMAL;
            updateImageState(img, state);
            updateTextState(txt, state);

            FrameLayout indicatorFrameLayout = new FrameLayout(getContext());

            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(imageSize, imageSize);
            frameParams.setMargins(defaultPadding, 0, defaultPadding, 0);

            indicatorFrameLayout.setLayoutParams(frameParams);

            indicatorFrameLayout.addView(img);
            indicatorFrameLayout.addView(txt);

            addIndicator(indicatorFrameLayout);
        }
    }

    public int getCurrentIndicator() {
        return currentSelection;
    }

    /**
     * Counts the child views, not the indicatorCount field, so it also includes frames added
     * directly through addIndicator.
     */
    public int getIndicatorCount() {
        return getChildCount();
    }

    /**
     * Example with 4 steps and sel 2: steps 0 and 1 become COMPLETE, step 2 SELECTED, step 3
     * NORMAL. If showImageNotch is false, step 2 keeps the normal icon and only its number takes
     * the selected style. An out-of-range sel leaves the row unchanged, and sel must not be
     * negative.
     */
    public void setCurrentIndicator(int sel, boolean showImageNotch) {
        if (sel >= imageViewArray.size())
            return;

        // Resets every step first, so a step that was selected or complete before does not keep
        // its old look.
        for (int i = 0; i < indicatorCount; i++) {
            ImageView img = imageViewArray.get(i);
            TextView txt = textViewArray.get(i);

            //default all to normal
            updateImageState(img, State.NORMAL);
            updateTextState(txt, State.NORMAL);
            state = State.NORMAL;
        }

        for (int i = 0; i < sel; i++) {
            ImageView img = imageViewArray.get(i);
            TextView txt = textViewArray.get(i);

            //set previous ones to complete
            updateImageState(img, State.COMPLETE);
            updateTextState(txt, State.COMPLETE);
        }

        ImageView img = imageViewArray.get(sel);
        TextView txt = textViewArray.get(sel);
        if (img != null && txt != null) {
            if(showImageNotch) updateImageState(img, State.SELECTED);
            updateTextState(txt, State.SELECTED);

            //set currently selected
            currentSelection = sel;

        }
    }

    /**
     * Changes a single step without touching the others. An index past the end is clamped to the
     * last step, so the row needs at least one step.
     */
    public void setCurrentIndicator(State userState, int sel) {
        if (sel >= imageViewArray.size())
            sel = this.imageViewArray.size() - 1;

        ImageView img = imageViewArray.get(sel);
        TextView txt = textViewArray.get(sel);
        if (img != null && txt != null) {
            updateImageState(img, userState);
            updateTextState(txt, userState);
        }
    }

    public void updateImageState(ImageView img, State state) {
        if (state == State.NORMAL) {
            img.setImageDrawable(getResources().getDrawable(R.drawable.ic_step_awaiting));
        } else if (state == State.SELECTED) {
            img.setImageDrawable(getResources().getDrawable(R.drawable.ic_step_doing));
        } else if (state == State.COMPLETE) {
            img.setImageDrawable(getResources().getDrawable(R.drawable.ic_step_done));
        }
    }

    /**
     * NORMAL and SELECTED show the number only when showNumbers is on; they never hide it.
     * COMPLETE always hides the number so the done icon appears alone.
     */
    public void updateTextState(TextView txt, State state) {
        if (state == State.NORMAL) {
            txt.setTextColor(getResources().getColor(R.color.text_color_white));
            if(showNumbers) txt.setVisibility(VISIBLE);
        } else if (state == State.SELECTED) {
            txt.setTextColor(getResources().getColor(R.color.text_color_gray_dark));
            if(showNumbers) txt.setVisibility(VISIBLE);
        } else if (state == State.COMPLETE) {
            txt.setTextColor(getResources().getColor(R.color.text_color_white));
            txt.setVisibility(GONE);
        }
    }
}
