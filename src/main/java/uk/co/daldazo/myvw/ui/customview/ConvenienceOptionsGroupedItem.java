/*
 * A selectable row for one group of convenience options: a header radio button with a hint, a
 * price and an info button, above a nested CustomRadioButtonGroup that lists the options when
 * there are two or more. bind fills the header from the list, using the sub-heading for a single
 * option and a "from" lowest price for several, and it builds and pre-checks the child rows.
 * Checking the header radio or tapping the row marks it checked, shows the children if any exist
 * and whitens the background. It then reports the chosen option, which is the child group's
 * selected row or the sole option, with tagIndex to the OnCheckedChangeListener. Subclasses hook
 * in through init, onOptionCheckChanged and isValid.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.service.ConvenienceOption;
import uk.co.daldazo.myvw.ui.activity.InformationActivity;
import uk.co.daldazo.myvw.ui.utils.TypeFaceStore;
import uk.co.daldazo.myvw.util.Utils;

public class ConvenienceOptionsGroupedItem extends LinearLayout implements View.OnClickListener {

    private Context mContext;
    private TextView priceText;
    private TextView hintText;
    private RadioButton radioButton;
    private CustomRadioButtonGroup childOptions;
    private List<ConvenienceOption> convenienceOptions;
    /**
     * Set only when the bound list has exactly one entry. It feeds the info button and is the
     * option reported when there are no child rows.
     */
    private ConvenienceOption convenienceOption;
    private ImageView infoButton;
    private boolean isChecked;
    private OnCheckedChangeListener listener;
    /**
     * Stays -1 until setTagIndex is called, and it is passed back in every listener callback so a
     * parent can tell items apart.
     */
    int tagIndex = -1;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioButton checkBox, ConvenienceOption convenienceOption, int tagIndex);
    }

    public ConvenienceOptionsGroupedItem(Context context) {
        this(context, null, 0);
    }

    public ConvenienceOptionsGroupedItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * In the layout editor, a minimum height keeps the empty item visible in the preview.
     */
    public ConvenienceOptionsGroupedItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.HORIZONTAL);
        if (isInEditMode()) {
            setMinimumHeight(100);
        }
        mContext = context;
        init();
    }

    /**
     * This is protected and called from the constructor, so an override runs before the subclass
     * constructor body. It must call super first, because the child lookups happen here.
     */
    protected void init() {
        inflate(getContext(), R.layout.convenience_option_group, this);

        infoButton = (ImageView) findViewById(R.id.info_button);
        infoButton.setOnClickListener(this);
        setOnClickListener(this);
        priceText = (TextView) findViewById(R.id.price_text);
        hintText = (TextView) findViewById(R.id.button_hint);
        radioButton = (RadioButton) findViewById(R.id.check_box);

        childOptions = (CustomRadioButtonGroup) findViewById(R.id.child_convenience_options);
        // The child group starts transparent and hidden, and it only appears once the item is
        // selected.
        childOptions.setBackgroundColor(Color.TRANSPARENT);
        childOptions.setVisibility(GONE);
    }

    /**
     * A negative catSelectedIndex means the group is not selected. For example, three options with
     * index -1 leave the header unchecked, show no hint and show "from" the lowest price. They
     * also build three child rows with row 0 checked, but the group stays hidden.
     */
    public void bind(String title, List<ConvenienceOption> convenienceOptions, int catSelectedIndex) {

        this.convenienceOptions = convenienceOptions;

        if (convenienceOptions == null || convenienceOptions.size() < 1) {
            return;
        }
        String hintText = null;
        boolean selectedStatus = catSelectedIndex >= 0;
        if (convenienceOptions.size() == 1) {
            this.convenienceOption = convenienceOptions.get(0);
            hintText = this.convenienceOption.getSubHeading();
        }

        boolean showOptionsSize = convenienceOptions.size() > 1;
        bindHeaderOption(title, hintText, getLowestPrice(convenienceOptions), showOptionsSize, selectedStatus);

        // A negative index is clamped to 0, so a multi-option group always has one child row
        // checked.
        int catIndex = catSelectedIndex < 0 ? 0 : catSelectedIndex;
        if (convenienceOptions.size() >= 2) {
            bindChildConvenienceOptions(convenienceOptions, catIndex);
        }

        // Children are shown here, after binding, because the header was pre-checked before any
        // child rows existed and so hid them.
        if (catSelectedIndex >= 0 && convenienceOptions.size() >= 2) {
            childOptions.setVisibility(VISIBLE);
        }
    }

    /**
     * The list is known to be non-empty. For example, prices 12.5, 0 and 30 give 0, and a price of
     * 0 then hides the header price text.
     */
    private double getLowestPrice(List<ConvenienceOption> convenienceOption) {
        return Collections.min(convenienceOption, new Comparator<ConvenienceOption>() {
            @Override
            public int compare(ConvenienceOption o1, ConvenienceOption o2) {
                return Double.compare(o1.getPrice(), o2.getPrice());
            }
        }).getPrice();
    }


    /**
     * The listener is attached before the rows are built, so every row's info clicks reach it.
     */
    private void bindChildConvenienceOptions(List<ConvenienceOption> convenienceOptions, int catSelectedIndex) {
        childOptions.setCheckedChangeListener(convenienceOptionChangeListener);
        childOptions.bindConvenienceOptions(convenienceOptions);
        childOptions.setChecked(catSelectedIndex);
    }


    private CompoundButton.OnCheckedChangeListener onOptionSelectedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onOptionCheckChanged(isChecked);
        }
    };
    /**
     * Selection changes are not handled here, because the chosen child is read later through
     * getSelectedRowData or getSelectedId. Info clicks open InformationActivity with the key_title
     * and key_message extras.
     */
    private CustomRadioButtonGroup.CheckedChangeListener convenienceOptionChangeListener = new CustomRadioButtonGroup.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(String title, double price, boolean isChecked) {

        }

        @Override
        public void onInfoClicked(View view, String title, String message) {
            Intent intent = new Intent(mContext, InformationActivity.class)
                    .putExtra("key_title", title)
                    .putExtra("key_message", message);
            mContext.startActivity(intent);
        }
    };

    /**
     * The second if settles the background: white when checked and daisy_white when unchecked. The
     * listener is called only on checking, so unchecking reports nothing.
     */
    protected void onOptionCheckChanged(boolean isChecked) {
        setChecked(isChecked);
        if (isChecked && childOptions.getChildCount() > 0) {
            childOptions.setVisibility(VISIBLE);
            setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            childOptions.setVisibility(GONE);
            setBackgroundColor(getResources().getColor(R.color.daisy_white));
        }

        if (isChecked) {
            setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            setBackgroundColor(getResources().getColor(R.color.daisy_white));
        }

        if (listener != null && isChecked) {
            // Two or more children mirrors bind's threshold for building child rows, and otherwise
            // the single option is reported.
            ConvenienceOption option = (childOptions.getChildCount() >= 2) ?
                    (ConvenienceOption) childOptions.getSelectedRowData() :
                    this.convenienceOption;
            listener.onCheckedChanged(radioButton, option, getTagIndex());
        }
    }

    /**
     * The radio is only ever checked here, never unchecked. Its listener is registered first, so a
     * pre-selected header already runs onOptionCheckChanged.
     */
    private void bindHeaderOption(String header, String hint, double price, boolean showPriceLowest, boolean selected) {
        radioButton.setText(header);
        radioButton.setVisibility(VISIBLE);
        Typeface customTypeFace = TypeFaceStore.getInstance().getCustomTypeFace(this.getContext(), "fonts/VWHead-Bold.otf");
        float textSize = getResources().getDimension(R.dimen.text_size_h4);
        radioButton.setTypeface(customTypeFace);
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        radioButton.setOnCheckedChangeListener(onOptionSelectedListener);
        if (selected) {
            radioButton.setChecked(true);
        }

        if (Utils.isNullOrEmpty(hint)) {
            hintText.setVisibility(GONE);
        } else {
            hintText.setText(hint);
            hintText.setVisibility(VISIBLE);
        }

        if (price > 0) {
            String heading = Utils.getFormattedDecimalPrice(price);
            // With several options the info button is hidden and the price is pinned to the right
            // edge. This assumes the price text sits in a RelativeLayout.
            if (showPriceLowest) {
                priceText.setText("from " + heading);
                infoButton.setVisibility(GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) priceText.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                priceText.setLayoutParams(lp);
            } else {
                priceText.setText(heading);
                infoButton.setVisibility(VISIBLE);
            }
        } else {
            // A price of zero or below hides the price text entirely.
            priceText.setVisibility(GONE);
        }
    }

    /**
     * The base item has nothing to validate, and the loan subclass overrides this.
     */
    public boolean isValid() {
        return true;
    }

    public void setTagIndex(int tagIndex) {
        this.tagIndex = tagIndex;
    }

    public int getTagIndex() {
        return tagIndex;
    }

    public void setListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public OnCheckedChangeListener getListener() {
        return listener;
    }

    /**
     * The info button uses the single bound option. bindHeaderOption shows it only for a single
     * option with a positive price.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.info_button) {
            convenienceOptionChangeListener.onInfoClicked(v,
                    convenienceOption.getName(), convenienceOption.getAdditionalInformation());
        } else if (v instanceof ConvenienceOptionsGroupedItem) {
            // If the radio was unchecked, this also fires onOptionSelectedListener, so the
            // listener can be called from both paths. The background always ends white.
            setChecked(true);
            if (childOptions.getChildCount() > 0) {
                childOptions.setVisibility(VISIBLE);
                setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                childOptions.setVisibility(GONE);
                setBackgroundColor(getResources().getColor(R.color.daisy_white));
            }

            setBackgroundColor(getResources().getColor(R.color.white));

            if (listener != null) {
                ConvenienceOption option = (childOptions.getChildCount() >= 2) ?
                        (ConvenienceOption) childOptions.getSelectedRowData() :
                        this.convenienceOption;
                listener.onCheckedChanged(radioButton, option, getTagIndex());
            }
        }
    }


    /**
     * bind must have run with a non-empty list. With two or more options this returns the child
     * group's stored id, and otherwise the sole option's id.
     */
    public int getSelectedConvenienceOptionId() {
        int id;
        if (convenienceOptions.size() >= 2) {
            id = childOptions.getSelectedId();
        } else {
            id = convenienceOption.getId();
        }
        return id;
    }

    /**
     * The flag is mirrored to the radio button, and a change of its state also fires
     * onOptionSelectedListener.
     */
    public void setChecked(boolean state) {
        this.isChecked = state;
        if (radioButton != null) {
            radioButton.setChecked(state);
        }
    }

    public boolean isChecked() {
        return this.isChecked;
    }

    public CustomRadioButtonGroup getChildOptions() {
        return childOptions;
    }
}
