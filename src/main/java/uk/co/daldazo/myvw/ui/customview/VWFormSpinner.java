/*
 * Composes a label, an AppCompatSpinner and a hidden error line from VWFormInputField's shared
 * helpers. When inflated with android:entries, it builds an ArrayAdapter from that array resource
 * using the app's spinner item and dropdown layouts. Otherwise the caller supplies an adapter
 * through setAdapter. Selection and item access pass straight through to the inner Spinner.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import uk.co.daldazo.myvw.R;

/**
 * Labelled form spinner: a label, a Spinner and an error text under it. From XML it reads
 * android:hint (the label) and android:entries (the items).
 */
public class VWFormSpinner extends LinearLayout {

    private TextView mLabel;
    private Spinner mSpinner;
    private TextView mErrorView;

    public VWFormSpinner(Context context) {
        super(context);
        init(null);
    }

    public VWFormSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public VWFormSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        Context context = getContext();
        setOrientation(VERTICAL);

        mLabel = VWFormInputField.createLabel(context);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSpinner = new AppCompatSpinner(context);
        addView(mSpinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mErrorView = VWFormInputField.createErrorView(context);
        addView(mErrorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            mLabel.setText(VWFormInputField.getAndroidString(context, attrs, "hint"));
            // 0 means there is no entries attribute or it is not a resource reference; the spinner
            // then has no adapter until setAdapter is called.
            int entries = attrs.getAttributeResourceValue(VWFormInputField.ANDROID_NS, "entries", 0);
            if (entries != 0) {
                // Each array item is shown with vw_spinner_item when the spinner is closed and
                // with vw_spinner_dropdown_item in the open list.
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, entries, R.layout.vw_spinner_item);
                adapter.setDropDownViewResource(R.layout.vw_spinner_dropdown_item);
                mSpinner.setAdapter(adapter);
            }
        }
    }

    public void setAdapter(SpinnerAdapter adapter) {
        // Replaces any adapter built from android:entries.
        mSpinner.setAdapter(adapter);
    }

    public Spinner getSpinner() {
        return mSpinner;
    }

    public Object getSelectedItem() {
        // Null when the spinner has no adapter or no items.
        return mSpinner.getSelectedItem();
    }

    public void setSelection(int position) {
        mSpinner.setSelection(position);
    }

    public TextView getLabelView() {
        // Exposed so callers can change the label's text or colour directly; setError only resets
        // its colour.
        return mLabel;
    }

    /**
     * Shows the error text under the spinner; null hides it and resets the label colour.
     */
    public void setError(String error) {
        mErrorView.setText(error);
        // A non-null error shows the line but leaves the label colour unchanged; only null resets
        // it to the form label colour.
        mErrorView.setVisibility(error == null ? GONE : VISIBLE);
        if (error == null) {
            mLabel.setTextColor(getResources().getColor(R.color.form_label_color));
        }
    }
}
