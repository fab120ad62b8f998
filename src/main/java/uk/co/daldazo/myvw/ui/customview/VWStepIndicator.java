/*
 * Inflates a single step marker, a number over an icon, and styles it through setState. The
 * current Theme supplies the colour and drawable resource IDs for each State, so the same states
 * look different on dark and light screens. setTheme only stores the theme; the new look shows on
 * the next setState call.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.daldazo.myvw.R;

public class VWStepIndicator extends LinearLayout {
    private TextView mText;
    private ImageView mIcon;

    /**
     * Each constant holds resource IDs in the order: normal text colour, normal icon, selected
     * text colour, selected icon, complete icon.
     */
    public enum Theme {
        DARK(R.color.your_order_row_text,
                R.drawable.vw_step_indicator_circle_empty,
                R.color.your_order_row_selected_text,
                R.drawable.circle_white,
                R.drawable.ic_step_done),
        LIGHT(R.color.form_label_color,
                R.drawable.vw_step_indicator_circle_empty_light,
                R.color.white,
                R.drawable.circle_blue,
                R.drawable.ic_step_done);

        int textNormal;
        int imageNormal;
        int textSelected;
        int imageSelected;
        int imageComplete;

        Theme (int textNormal,
               int imageNormal,
               int textSelected,
               int imageSelected,
               int imageComplete) {
            this.textNormal = textNormal;
            this.imageNormal = imageNormal;
            this.textSelected = textSelected;
            this.imageSelected = imageSelected;
            this.imageComplete = imageComplete;
        }
    }

    public enum State {
        NORMAL, SELECTED, COMPLETE
    }

    private Theme mTheme = Theme.DARK;

    public VWStepIndicator(Context context) {
        this(context, null);
    }

    public VWStepIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * In edit mode the layout is not inflated, so mText and mIcon stay null and setPosition or
     * setState would fail there.
     */
    public VWStepIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (isInEditMode()) {
            return;
        }
        init();
    }

    public void setTheme(Theme theme) {
        mTheme = theme;
    }

    public void setPosition(int position) {
        // Shows the number as given, so a caller passes 1 to display "1".
        mText.setText(position+"");
    }

    private void init() {
        inflate(getContext(), R.layout.vw_step_indicator, this);
        mText = (TextView) findViewById(R.id.vw_step_text);
        mIcon = (ImageView) findViewById(R.id.vw_step_image);
    }

    /**
     * COMPLETE hides the number but keeps its space with INVISIBLE and does not change the text
     * colour, so going back to NORMAL or SELECTED sets the colour again.
     */
    public void setState(State userState) {
        if (userState == State.NORMAL) {
            mText.setTextColor(getResources().getColor(mTheme.textNormal));
            mIcon.setImageDrawable(getResources().getDrawable(mTheme.imageNormal));
            mText.setVisibility(VISIBLE);
        } else if (userState == State.SELECTED) {
            mText.setTextColor(getResources().getColor(mTheme.textSelected));
            mText.setVisibility(VISIBLE);
            mIcon.setImageDrawable(getResources().getDrawable(mTheme.imageSelected));
        } else if (userState == State.COMPLETE) {
            mText.setVisibility(INVISIBLE);
            mIcon.setImageDrawable(getResources().getDrawable(mTheme.imageComplete));
        }
    }
}
