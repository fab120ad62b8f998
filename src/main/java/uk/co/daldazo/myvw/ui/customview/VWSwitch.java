/*
 * Wraps a SwitchCompat with a title and an optional subtitle into one view, filled from XML
 * attributes. Toggle events from the inner switch are passed to an OnSwitchCheckedChanged listener
 * along with this wrapper. The initial value from attributes is applied before the wrapper
 * registers as the switch's listener, so no callback fires while the view is being built.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import uk.co.daldazo.myvw.R;

public class VWSwitch extends FrameLayout implements CompoundButton.OnCheckedChangeListener {

    /**
     * Passes the wrapper rather than the inner switch, so the listener can tell which VWSwitch
     * changed.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mListener != null) {
            mListener.onCheckedChanged(VWSwitch.this, isChecked);
        }
    }

    public interface OnSwitchCheckedChanged {
        void onCheckedChanged(VWSwitch view, boolean isChecked);
    }

    private final Context mContext;
    private final AttributeSet mAttrs;
    private TextView mTitle;
    private TextView mSubTitle;
    private SwitchCompat mSwitch;
    private OnSwitchCheckedChanged mListener;

    public VWSwitch(Context context) {
        this(context, null);
    }

    public VWSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VWSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mAttrs = attrs;
        init();
    }

    private void init() {
        // Inflated with no parent and then attached by addView at the end of init.
        View switchView = inflate(mContext, R.layout.vw_switch, null);
        mTitle = (TextView) switchView.findViewById(R.id.switchTitle);
        mSubTitle = (TextView) switchView.findViewById(R.id.switchSubtitle);
        mSwitch = (SwitchCompat) switchView.findViewById(R.id.switchValue);
        if (mAttrs != null) {
            TypedArray a = mContext.obtainStyledAttributes(mAttrs, R.styleable.VWSwitch);
            if (a != null) {
                try {
                    // The indices follow the order of attributes in R.styleable.VWSwitch; the code
                    // reads index 1 as the title, 0 as the subtitle and 2 as the starting value.
                    String title = a.getString(1);
                    String subTitle = a.getString(0);
                    boolean value = a.getBoolean(2, false);

                    setTitle(title);
                    setSubTitle(subTitle);
                    setSwitchValue(value);

                } finally {
                    // Always recycled, even if a setter throws.
                    a.recycle();
                }
            }
        }

        // Registered only after the starting value is set, so setting up from XML does not notify
        // a listener.
        mSwitch.setOnCheckedChangeListener(this);
        addView(switchView);
    }


    public boolean isChecked(){
        return mSwitch.isChecked();
    }

    public void setOnCheckedChangeListener(OnSwitchCheckedChanged listener) {
        mListener = listener;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * A null or empty subtitle hides the row completely, so no blank line is left under the title.
     */
    public void setSubTitle(String subTitle) {
        if (TextUtils.isEmpty(subTitle)) {
            mSubTitle.setVisibility(View.GONE);
            return;
        }
        mSubTitle.setVisibility(View.VISIBLE);
        mSubTitle.setText(subTitle);
    }

    public void setSwitchValue(boolean newValue){
        mSwitch.setChecked(newValue);
    }

    /**
     * When onlyUI is false, the internal listener is removed during the change, so mListener is
     * not told about it. When onlyUI is true, the change goes through the listener as usual.
     */
    public void setSwitchValue(boolean newValue, boolean onlyUI) {
        if(!onlyUI) {
            mSwitch.setOnCheckedChangeListener(null);
            mSwitch.setChecked(newValue);
            mSwitch.setOnCheckedChangeListener(this);
        }
        else
            mSwitch.setChecked(newValue);
    }

    public SwitchCompat getSwitch() {
        return mSwitch;
    }

}
