/*
 * Pairs two switches so that at most one of them is on, like a yes/no choice with a title and an
 * error line. Each toggle goes through onCheckedChanged, which sets the other switch to the
 * opposite value and then stores POSITIVE or NEGATIVE. Before the user touches either switch the
 * state is UNSELECTED, set in init, and showError shows or hides the error text.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import uk.co.daldazo.myvw.R;

public class VWSwitchExclusive extends FrameLayout implements CompoundButton.OnCheckedChangeListener {

    /**
     * Example: checking positive sets negative to false. If negative was on, its own callback
     * tries to set positive to true, which it already is, so the chain stops. Once either switch
     * has been touched, exactly one is on and the state follows the positive switch.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView.equals(mSwitchPositive))
            mSwitchNegative.setChecked(!isChecked);
        if(buttonView.equals(mSwitchNegative))
            mSwitchPositive.setChecked(!isChecked);
        if(mSwitchPositive.isChecked())
            mSwitchState =  SwitchExclusiveState.POSITIVE;
        else
            mSwitchState =  SwitchExclusiveState.NEGATIVE;
    }

    public interface OnSwitchCheckedChanged {
        void onCheckedChanged(VWSwitchExclusive view, boolean isChecked);
    }

    public enum  SwitchExclusiveState {
        UNSELECTED, POSITIVE, NEGATIVE
    }

    private final Context mContext;
    private final AttributeSet mAttrs;
    private TextView mTitle;
    private TextView mError;
    private SwitchCompat mSwitchPositive;
    private SwitchCompat mSwitchNegative;
    /**
     * Set to UNSELECTED only when attributes are present; built without attributes, it stays null
     * until the first toggle.
     */
    private SwitchExclusiveState mSwitchState;

    public VWSwitchExclusive(Context context) {
        this(context, null);
    }

    public VWSwitchExclusive(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VWSwitchExclusive(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mAttrs = attrs;
        init();
    }

    private void init() {
        View switchView = inflate(mContext, R.layout.vw_switch_exclusive, null);
        mTitle = (TextView) switchView.findViewById(R.id.switchTitle);
        mError = (TextView) switchView.findViewById(R.id.switchError);
        mSwitchPositive = (SwitchCompat) switchView.findViewById(R.id.switchValuePositive);
        mSwitchNegative = (SwitchCompat) switchView.findViewById(R.id.switchValueNegative);
        if (mAttrs != null) {
            TypedArray a = mContext.obtainStyledAttributes(mAttrs, R.styleable.VWSwitchExclusive);
            if (a != null) {
                try {
                    String title = a.getString(1);
                    String error = a.getString(0);
                    a.getBoolean(2, false);

                    // Both switches start off and the error starts hidden, which matches the
                    // UNSELECTED state.
                    mTitle.setText(title);
                    mError.setText(error);
                    showError(false);
                    mSwitchPositive.setChecked(false);
                    mSwitchNegative.setChecked(false);
                    mSwitchState =  SwitchExclusiveState.UNSELECTED;
                } finally {
                    a.recycle();
                }
            }
        }

        // Attached after the switches are reset, so the reset does not run onCheckedChanged.
        mSwitchPositive.setOnCheckedChangeListener(this);
        mSwitchNegative.setOnCheckedChangeListener(this);
        addView(switchView);
    }

    public void showError(Boolean show){
        if(show){
            mError.setVisibility(View.VISIBLE);
        } else {
            mError.setVisibility(View.GONE);
        }
    }

    /**
     * Returns UNSELECTED until the user first toggles a switch, then POSITIVE or NEGATIVE.
     */
    public SwitchExclusiveState switchState(){
        return mSwitchState;
    }
}
