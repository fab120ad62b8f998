/*
 * Builds a vertical stack of label, value and error line from VWFormInputField's shared helpers,
 * so it matches the editable fields' styling. When inflated from XML, it fills the label and value
 * from android:hint and android:text. setError toggles the error line and the label colour
 * together.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;

/**
 * Read-only form row: a label, the value and an error text. From XML it reads android:hint (the
 * label) and android:text (the value).
 */
public class VWFormCell extends LinearLayout {

    private TextView mLabel;
    private TextView mValue;
    private TextView mErrorView;

    public VWFormCell(Context context) {
        super(context);
        // Created in code, there are no attributes, so the label and value start empty.
        init(null);
    }

    public VWFormCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public VWFormCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        Context context = getContext();
        setOrientation(VERTICAL);

        mLabel = VWFormInputField.createLabel(context);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mValue = new TypefaceTextView(context);
        mValue.setTextColor(getResources().getColor(R.color.form_text_color));
        mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Adds 8dp of top and bottom padding, for instance 22px each at a density of 2.75.
        int padding = VWFormInputField.dpToPx(context, 8);
        mValue.setPadding(0, padding, 0, padding);
        addView(mValue, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mErrorView = VWFormInputField.createErrorView(context);
        addView(mErrorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // A missing attribute yields null from getAndroidString, which leaves that view empty.
        if (attrs != null) {
            mLabel.setText(VWFormInputField.getAndroidString(context, attrs, "hint"));
            mValue.setText(VWFormInputField.getAndroidString(context, attrs, "text"));
        }
    }

    public void setLabel(String label) {
        mLabel.setText(label);
    }

    public void setValue(String value) {
        mValue.setText(value);
    }

    /**
     * Shows the error text; null means the value is valid and hides it.
     */
    public void setError(String error) {
        mErrorView.setText(error);
        // Any non-null text, even an empty one, shows the line and turns the label red; null hides
        // the line and restores the form label colour.
        mErrorView.setVisibility(error == null ? GONE : VISIBLE);
        mLabel.setTextColor(getResources().getColor(error == null ? R.color.form_label_color : R.color.red));
    }
}
