/*
 * A row view that inflates a fixed layout and, once bindData runs, shows either a checkbox or a
 * radio button labelled with a title, plus an optional hint, a formatted price and an info icon.
 * Checked changes and info clicks are passed to one RadioButtonRowListener along with the row's
 * title, price or additional info. setIsCheckBox must be called before bindData, because bindData
 * reads it to choose the button. setChecked and isWorkSelected need bindData to have run first,
 * since the button field is null until then.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.service.booking.CustomRowData;
import uk.co.daldazo.myvw.ui.utils.TypeFaceStore;
import uk.co.daldazo.myvw.util.Utils;

public class CustomRadioButtonRow extends RelativeLayout {

    private String title;
    private String hint;
    private double price;
    private int id;
    private boolean isCheckBox;
    private CompoundButton checkBox;
    private String additionalInfo;
    private ImageView infoButton;
    private TextView priceText;
    private TextView hintText;
    private RadioButtonRowListener mListener;
    private CustomRowData rowData;

    /**
     * Title and price are read when the event fires, not when the row is bound, so a row zeroed at
     * the end of bindData reports 0. If no listener is set, the change is dropped.
     */
    CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (mListener != null) {
                mListener.onCheckedChanged(compoundButton, getTitle(), getPrice(), isChecked);
            }
        }
    };

    public CustomRadioButtonRow(Context context) {
        this(context, null);
    }

    public CustomRadioButtonRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor chains here, so the layout is inflated exactly once whichever constructor
     * is used.
     */
    public CustomRadioButtonRow(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(final Context context){

        // The layout is attached to this row, so the findViewById calls below search its children.
        inflate(context, R.layout.custom_radio_button_row, this);

        infoButton = findViewById(R.id.info_button);
        priceText = findViewById(R.id.price_text);
        hintText = findViewById(R.id.button_hint);

    }

    public void bindData(int id, String title, String hint, String additionalInfo,
                         double price, CustomRowData rowData) {

        this.title = title;
        this.hint = hint;
        this.price = price;
        this.id = id;
        this.additionalInfo = additionalInfo;
        this.rowData = rowData;
        // The repair price disclaimer gets the emissions service action note in front of it
        if( TextUtils.equals(this.hint, "Prices shown apply to certain models.\u00a0Please refer to terms and conditions for full details.")) {
            String annotationStr = "\nIf your vehicle is affected by the N0x emissions issue, you can book your vehicle in for an emissions service action.\n\n";
            this.hint = annotationStr + this.hint;
        }

        // The choice depends on isCheckBox at call time, so calling setIsCheckBox after bindData
        // has no effect on this row.
        if (isCheckBox()) {
            checkBox = findViewById(R.id.check_box);
        } else {
            checkBox = findViewById(R.id.radio_button);
        }

        checkBox.setText(title);
        checkBox.setVisibility(VISIBLE);
        // Binding again replaces the previous change listener rather than adding a second one.
        checkBox.setOnCheckedChangeListener(listener);

        Typeface typeFace = TypeFaceStore.getInstance().getCustomTypeFace(getContext(), "fonts/VWText-Regular.otf");
        float textSize = getResources().getDimension(R.dimen.text_size_h4);
        checkBox.setTypeface(typeFace);
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);

        // A null or empty hint, or the literal text "null", hides the hint and frees its space.
        if (!TextUtils.isEmpty(this.hint) && !this.hint.equals("null")) {
            hintText.setText(this.hint);
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
        }

        // A price of 0 or below, for example 0.0, hides the price text but keeps its space.
        if (price > 0) {
            priceText.setText(Utils.getFormattedDecimalPrice(price));
        } else {
            priceText.setVisibility(View.INVISIBLE);
        }

        // The click handler is attached only when there is info to show; otherwise the icon stays
        // in place but invisible.
        if (!TextUtils.isEmpty(additionalInfo) && !additionalInfo.equals("null")) {
            infoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onInfoClicked(view, getTitle(), getAdditionalInfo());
                    }
                }
            });
        } else {
            infoButton.setVisibility(View.INVISIBLE);
        }
        // A title containing any of these three strings is treated as free. For example, a row
        // bound at 49.99 then reports 0 to the listener, and GONE here overrides the INVISIBLE set
        // above.
        if(title.contains(getResources().getString(R.string.no_service)) ||
                title.contains(getResources().getString(R.string.no_routine_work)) ||
                title.contains(getResources().getString(R.string.no_unplanned_maintenance))) {
            this.price=0;
            priceText.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);
        }
    }

    public void setRadioButtonRowListener(RadioButtonRowListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Returns the same bound id as getSelectedId.
     */
    public int getServiceId() {
        return id;
    }

    public void setChecked(boolean checked){
        checkBox.setChecked(checked);
    }

    public interface RadioButtonRowListener {
        void onCheckedChanged(CompoundButton buttonView, String title, double price, boolean ischecked);
        void onInfoClicked(View view, String title, String additionalInfo);
    }

    public String getTitle() {
        return title;
    }

    public double getPrice(){
        return price;
    }

    public boolean isCheckBox() {
        return isCheckBox;
    }

    public void setIsCheckBox(boolean isCheckBox) {
        this.isCheckBox = isCheckBox;
    }

    public int getSelectedId() {
        return id;
    }

    public boolean isWorkSelected() {
        return checkBox.isChecked();
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * Overrides whatever visibility bindData chose, so call it after bindData.
     */
    public void setPriceVisibility(int visibility){
        priceText.setVisibility(visibility);
    }

    public void setInfoButtonVisibility(int visibility){
        infoButton.setVisibility(visibility);
    }

    public CustomRowData getRowData() {
        return rowData;
    }
}
