/*
 * Composes a labelled single-line text field in code. A label row carries an info icon that stays
 * hidden until a tooltip body is set, followed by a TypefaceEditText and an error line that starts
 * hidden. XML attributes in the android namespace are read directly from the AttributeSet by name.
 * Showing an error takes two calls: setError for the text, and setErrorVisibility to show it and
 * recolour the label. The static helpers createLabel, createErrorView, getAndroidString and dpToPx
 * are also used by the other views in this package.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.ui.activity.InformationActivity;
import uk.co.daldazo.myvw.ui.widget.TypefaceEditText;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;

/**
 * Labelled form text field: a label (with an optional tooltip icon), an EditText and an error text
 * under it. From XML it reads android:hint (the label), android:text, android:inputType,
 * android:imeOptions and android:maxLength.
 */
public class VWFormInputField extends LinearLayout {

    /**
     * Namespace URI used to read android: attributes by name from the AttributeSet.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private TextView mLabel;
    private ImageView mTooltipIcon;
    private EditText mEditText;
    private TextView mErrorView;
    private String mTooltipTitle;
    private String mTooltipBody;

    public VWFormInputField(Context context) {
        super(context);
        init(null);
    }

    public VWFormInputField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public VWFormInputField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        Context context = getContext();
        setOrientation(VERTICAL);

        LinearLayout labelRow = new LinearLayout(context);
        labelRow.setOrientation(HORIZONTAL);
        mLabel = createLabel(context);
        // Zero width with weight 1 makes the label take all the space the 20dp icon does not use.
        labelRow.addView(mLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mTooltipIcon = new ImageView(context);
        mTooltipIcon.setImageResource(android.R.drawable.ic_dialog_info);
        mTooltipIcon.setVisibility(GONE);
        mTooltipIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTooltip();
            }
        });
        int iconSize = dpToPx(context, 20);
        labelRow.addView(mTooltipIcon, new LayoutParams(iconSize, iconSize));
        addView(labelRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mEditText = new TypefaceEditText(context);
        mEditText.setTextColor(getResources().getColor(R.color.form_text_color));
        mEditText.setHintTextColor(getResources().getColor(R.color.text_hint_gray));
        mEditText.setSingleLine(true);
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mErrorView = createErrorView(context);
        addView(mErrorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            // The XML hint becomes the label text, not the EditText placeholder; setHint sets the
            // placeholder.
            setLabel(getAndroidString(context, attrs, "hint"));
            String text = getAndroidString(context, attrs, "text");
            if (text != null) {
                mEditText.setText(text);
            }
            // -1 marks an absent attribute, so only inputType or imeOptions values given in XML
            // replace the EditText defaults.
            int inputType = attrs.getAttributeIntValue(ANDROID_NS, "inputType", -1);
            if (inputType != -1) {
                mEditText.setInputType(inputType);
            }
            int imeOptions = attrs.getAttributeIntValue(ANDROID_NS, "imeOptions", -1);
            if (imeOptions != -1) {
                mEditText.setImeOptions(imeOptions);
            }
            int maxLength = attrs.getAttributeIntValue(ANDROID_NS, "maxLength", -1);
            // Example: maxLength="10" installs a 10-character LengthFilter; setFilters replaces
            // any existing filters rather than adding to them.
            if (maxLength >= 0) {
                mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
        }
    }

    /**
     * Exposes the inner EditText for listeners or input settings that this class does not wrap.
     */
    public EditText getEditText() {
        return mEditText;
    }

    /**
     * @return the entered text, never null
     */
    public String getText() {
        // An empty field returns an empty string.
        return mEditText.getText().toString();
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    /**
     * Sets the error text; {@link #setErrorVisibility(int)} shows it.
     */
    public void setError(String error) {
        mErrorView.setText(error);
    }

    /**
     * Shows (View.VISIBLE) or hides the error text; the label turns red while it shows.
     */
    public void setErrorVisibility(int visibility) {
        mErrorView.setVisibility(visibility);
        // Any value other than VISIBLE, GONE and INVISIBLE alike, restores the normal label
        // colour.
        mLabel.setTextColor(getResources().getColor(visibility == VISIBLE ? R.color.red : R.color.form_label_color));
    }

    public TextView getErrorView() {
        return mErrorView;
    }

    /**
     * @return the label text, never null
     */
    public String getLabel() {
        return mLabel.getText().toString();
    }

    public void setLabel(String label) {
        mLabel.setText(label);
    }

    public void setLabelVisibility(int visibility) {
        mLabel.setVisibility(visibility);
    }

    /**
     * Sets the placeholder shown in the empty text field.
     */
    public void setHint(String hint) {
        mEditText.setHint(hint);
    }

    public void setTooltipTitle(String title) {
        mTooltipTitle = title;
    }

    /**
     * Sets the tooltip text; a non empty one shows the info icon next to the label.
     */
    public void setTooltipBody(String body) {
        mTooltipBody = body;
        // Empty or null hides the icon; the title is set separately and is optional.
        mTooltipIcon.setVisibility(TextUtils.isEmpty(body) ? GONE : VISIBLE);
    }

    private void showTooltip() {
        // Without a title, the label text is used as the tooltip title.
        String title = TextUtils.isEmpty(mTooltipTitle) ? getLabel() : mTooltipTitle;
        // The title and body reach InformationActivity as the key_title and key_message extras.
        Intent intent = new Intent(getContext(), InformationActivity.class)
                .putExtra("key_title", title)
                .putExtra("key_message", mTooltipBody);
        getContext().startActivity(intent);
    }

    /**
     * Label text view in the form style.
     */
    static TextView createLabel(Context context) {
        TextView label = new TypefaceTextView(context);
        label.setTextColor(context.getResources().getColor(R.color.form_label_color));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return label;
    }

    /**
     * Hidden red error text view in the form style.
     */
    static TextView createErrorView(Context context) {
        TextView error = new TypefaceTextView(context);
        error.setTextColor(context.getResources().getColor(R.color.red));
        error.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        error.setVisibility(GONE);
        return error;
    }

    /**
     * Reads a string android: attribute, resolving @string references.
     */
    static String getAndroidString(Context context, AttributeSet attrs, String name) {
        // A reference such as @string/name gives a non-zero resource id, which is resolved to its
        // text. A literal value gives 0 and is returned as written, and an absent attribute
        // returns null.
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        if (resId != 0) {
            return context.getString(resId);
        }
        return attrs.getAttributeValue(ANDROID_NS, name);
    }

    static int dpToPx(Context context, float dp) {
        // applyDimension multiplies by the display density and the cast truncates: 10dp at density
        // 2.75 is 27.5, returned as 27px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
