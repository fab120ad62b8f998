/*
 * Convenience option group item that adds a LoanCarWidget below the standard content. The widget
 * is shown only while the item is checked, and its validation decides isValid.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;

public class ConvenienceOptionsLoanItem extends ConvenienceOptionsGroupedItem {

    /**
     * This field has no initializer, so the value that init assigns during the superclass
     * constructor is not overwritten afterwards.
     */
    private LoanCarWidget mLoanWidget;

    public ConvenienceOptionsLoanItem(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();
        setOrientation(VERTICAL);
        mLoanWidget = new LoanCarWidget(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mLoanWidget.setLayoutParams(params);
        addView(mLoanWidget);
        mLoanWidget.setVisibility(GONE);
    }

    @Override
    protected void onOptionCheckChanged(boolean isChecked) {
        super.onOptionCheckChanged(isChecked);
        mLoanWidget.setVisibility(isChecked ? VISIBLE : GONE);
    }

    @Override
    public boolean isValid() {
        return mLoanWidget.validateWidget();
    }
}
