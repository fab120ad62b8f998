/*
 * Builds a horizontal row holding one bold blue text view with the platform call icon, and makes
 * the whole row clickable. bind stores the activity and the number and sets the label, while
 * setPageName stores the analytics page name. A tap then logs an event and hands the number to
 * Utils.showCallConfirmationDialog.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.utils.TypeFaceStore;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.Utils;

/**
 * "Call" button showing a phone number. A tap asks for confirmation and then dials the number.
 */
public class CallButtonWidget extends LinearLayout implements View.OnClickListener {

    private TypefaceTextView mCallText;
    private FragmentActivity mActivity;
    private String mPhoneNumber;
    private String mPageName;

    public CallButtonWidget(Context context) {
        super(context);
        init();
    }

    public CallButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CallButtonWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Context context = getContext();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The 8dp value is used both for the row's vertical padding and for the gap between icon
        // and text.
        int padding = VWFormInputField.dpToPx(context, 8);
        setPadding(0, padding, 0, padding);

        mCallText = new TypefaceTextView(context);
        mCallText.setTypeface(TypeFaceStore.TEXT_BOLD);
        mCallText.setTextColor(getResources().getColor(R.color.text_color_blue));
        mCallText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mCallText.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_call, 0, 0, 0);
        mCallText.setCompoundDrawablePadding(padding);
        mCallText.setGravity(Gravity.CENTER_VERTICAL);
        addView(mCallText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The listener is on the row, not the text, so a tap anywhere in the widget counts.
        setOnClickListener(this);
    }

    /**
     * Shows the phone number; a tap will call it from the given activity.
     */
    public void bind(FragmentActivity activity, String phoneNumber) {
        mActivity = activity;
        mPhoneNumber = phoneNumber;
        // The label is the localised call word, a space, then the number as given.
        mCallText.setText(getContext().getString(R.string.call) + " " + phoneNumber);
    }

    /**
     * Sets the analytics page name reported with the tap.
     */
    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    @Override
    public void onClick(View v) {
        // Taps before bind, or with a null or empty number, do nothing and log nothing.
        if (mActivity == null || Utils.isNullOrEmpty(mPhoneNumber)) {
            return;
        }
        // The page name is sent as stored, which is null if setPageName was never called.
        VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsCallRetailerButtonTapped", mPageName, "1");
        // The activity given to bind must be a VWActivity, since it is cast here.
        Utils.showCallConfirmationDialog(mPhoneNumber, (VWActivity) mActivity);
    }
}
