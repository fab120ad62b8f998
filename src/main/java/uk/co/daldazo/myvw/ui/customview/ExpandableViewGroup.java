/*
 * Builds, in code, a header row above a details container that starts hidden. The header holds a
 * check box, a title, an optional subtitle and hint, and an optional info icon. A header tap runs
 * onHeaderClicked, which flips mIsExpanded through setExpanded so that the tick and the details
 * visibility always change together, then reports the new state to the OnViewToggled listener.
 * Callers fill the details with addDetailsView and can open the section programmatically with
 * expand, which does not notify the listener.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.ui.utils.TypeFaceStore;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;

/**
 * Collapsible section of the service booking work selection. A tap on the header expands or collapses
 * the details; an expanded section is a selected one, so the header carries a tick box.
 */
public class ExpandableViewGroup extends LinearLayout {

    public interface OnViewToggled {
        /**
         * Receives the state after the change: true when the section has just opened.
         */
        void toggled(boolean isExpand);
    }

    private CheckBox mCheckBox;
    private TypefaceTextView mTitle;
    private TextView mSubtitle;
    private TextView mHint;
    private ImageView mInfoButton;
    private LinearLayout mDetailsView;
    /**
     * Starts false, matching the details container's initial GONE state; only setExpanded changes
     * it.
     */
    private boolean mIsExpanded;
    /**
     * Read on each header tap; when false, the tap is ignored.
     */
    private boolean mIsExpandable = true;
    private OnViewToggled mListener;

    public ExpandableViewGroup(Context context) {
        super(context);
        init();
    }

    public ExpandableViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Context context = getContext();
        setOrientation(VERTICAL);
        int padding = VWFormInputField.dpToPx(context, 16);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(padding, padding, padding, padding);
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeaderClicked();
            }
        });

        mCheckBox = new CheckBox(context);
        // The check box takes neither clicks nor focus, so a tap on it falls through to the header
        // listener, and the tick only follows the expanded state.
        mCheckBox.setClickable(false);
        mCheckBox.setFocusable(false);
        header.addView(mCheckBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        mTitle = new TypefaceTextView(context);
        mTitle.setTypeface(TypeFaceStore.TEXT_BOLD);
        mTitle.setTextColor(getResources().getColor(R.color.h1_color));
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        texts.addView(mTitle);
        mSubtitle = new TypefaceTextView(context);
        mSubtitle.setTextColor(getResources().getColor(R.color.form_label_color));
        mSubtitle.setVisibility(GONE);
        texts.addView(mSubtitle);
        mHint = new TypefaceTextView(context);
        mHint.setTextColor(getResources().getColor(R.color.form_label_color));
        mHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mHint.setVisibility(GONE);
        texts.addView(mHint);
        // Zero width with weight 1 lets the texts take the space left between the check box and
        // the info icon.
        header.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mInfoButton = new ImageView(context);
        mInfoButton.setImageResource(android.R.drawable.ic_dialog_info);
        mInfoButton.setVisibility(GONE);
        int iconSize = VWFormInputField.dpToPx(context, 24);
        header.addView(mInfoButton, new LayoutParams(iconSize, iconSize));

        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mDetailsView = new LinearLayout(context);
        mDetailsView.setOrientation(VERTICAL);
        mDetailsView.setVisibility(GONE);
        addView(mDetailsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void bind(String title, String second) {
        // Delegates with a null hint, which hides the hint line.
        bind(title, second, null);
    }

    /**
     * @param title  section title
     * @param second subtitle under the title, hidden when empty
     * @param hint   explanatory text under the title, hidden when empty
     */
    public void bind(String title, String second, String hint) {
        mTitle.setText(title);
        mSubtitle.setText(second);
        // Empty or null text hides the line, so it adds no height to the header.
        mSubtitle.setVisibility(TextUtils.isEmpty(second) ? GONE : VISIBLE);
        mHint.setText(hint);
        mHint.setVisibility(TextUtils.isEmpty(hint) ? GONE : VISIBLE);
    }

    /**
     * Removes every row from the details container.
     */
    public void deleteDetailLayoutChildViews() {
        mDetailsView.removeAllViews();
    }

    public void addDetailsView(View view) {
        // Rows always fill the width; their height follows their content.
        mDetailsView.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public LinearLayout getDetailsView() {
        return mDetailsView;
    }

    public void setOnToggledListener(OnViewToggled listener) {
        mListener = listener;
    }

    /**
     * Shows an info icon on the header that calls the listener.
     */
    public void setOnInfoClickListener(View.OnClickListener listener) {
        mInfoButton.setOnClickListener(listener);
        // Passing null hides the icon again.
        mInfoButton.setVisibility(listener == null ? GONE : VISIBLE);
    }

    /**
     * With false the header neither collapses nor expands the section.
     */
    public void setIsExpandable(boolean isExpandable) {
        mIsExpandable = isExpandable;
        // Only the check box and the flag change; a section that is already expanded stays open.
        mCheckBox.setVisibility(isExpandable ? VISIBLE : GONE);
    }

    public void expand() {
        // Opens the section without calling the toggle listener, unlike a header tap.
        setExpanded(true);
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    /**
     * Ticks every check box row in the details.
     */
    public void preselectCheckboxes() {
        for (int i = 0; i < mDetailsView.getChildCount(); i++) {
            View child = mDetailsView.getChildAt(i);
            // Only CustomRadioButtonRow children that report isCheckBox are ticked; other rows are
            // left untouched, and the details' visibility is not changed.
            if (child instanceof CustomRadioButtonRow && ((CustomRadioButtonRow) child).isCheckBox()) {
                ((CustomRadioButtonRow) child).setChecked(true);
            }
        }
    }

    private void onHeaderClicked() {
        // A non-expandable section ignores taps entirely, including the listener call.
        if (!mIsExpandable) {
            return;
        }
        setExpanded(!mIsExpanded);
        if (mListener != null) {
            // Called after setExpanded, so a listener that queries isExpanded sees the new state.
            mListener.toggled(mIsExpanded);
        }
    }

    private void setExpanded(boolean expanded) {
        mIsExpanded = expanded;
        // The check box mirrors the expanded state, so collapsing unticks it.
        mCheckBox.setChecked(expanded);
        mDetailsView.setVisibility(expanded ? VISIBLE : GONE);
    }
}
