/*
 * Vertical single-choice group of CustomRadioButtonRow children, built from convenience options or
 * from services. Every row reports to one shared listener, which unchecks the other rows, records
 * the checked row's id, data, title and price, and forwards the event to the outer
 * CheckedChangeListener. The bind methods preset the selected id and data before any row is
 * checked: the first option, or the last service. setChecked and getSelectedIndex work by child
 * position and cast every child to CustomRadioButtonRow.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.service.ConvenienceOption;
import uk.co.daldazo.myvw.service.booking.CustomRowData;
import uk.co.daldazo.myvw.service.booking.Service;
import uk.co.daldazo.myvw.util.Utils;

public class CustomRadioButtonGroup extends LinearLayout {

    /**
     * These selected-row fields change only through the shared row listener, the bind methods or
     * the setters.
     */
    private CheckedChangeListener checkedChangeListener;
    private int selectedId;
    private String selectedTitle;
    private double selectedPrice;
    private CustomRowData selectedData;

    public interface CheckedChangeListener {
        void onCheckedChanged(String title, double price, boolean isChecked);
        void onInfoClicked(View view, String title, String message);
    }

    public CustomRadioButtonGroup(Context context) {
        this(context, null, 0);
    }

    public CustomRadioButtonGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomRadioButtonGroup(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        setOrientation(VERTICAL);
    }

    /**
     * Each call appends rows to any that are already there. Rows stay transparent so the parent
     * item's background shows through.
     */
    public void bindConvenienceOptions(List<ConvenienceOption> convenienceOptions) {
        if (Utils.isNullOrEmpty(convenienceOptions)) {
            return;
        }

        for (ConvenienceOption convenienceOption : convenienceOptions) {
            CustomRadioButtonRow row = new CustomRadioButtonRow(getContext());
            row.setBackgroundColor(Color.TRANSPARENT);
            row.setIsCheckBox(false);
            row.bindData(convenienceOption.getId(), convenienceOption.getSubHeading(), null,
                    convenienceOption.getAdditionalInformation(),
                    convenienceOption.getPrice(), convenienceOption);
            row.setRadioButtonRowListener(radioButtonRowListener);
            addView(row);
        }
        // The first option becomes the default selection, and the empty check above guarantees
        // get(0) exists.
        selectedId = convenienceOptions.get(0).getId();
        selectedData = convenienceOptions.get(0);
    }

    /**
     * Rows are matched by title. For example, with rows A, B and C, checking B unchecks A and C
     * and stores B's id, data, title and price. An uncheck event matches neither branch, so
     * selectedPrice resets to 0 while the id, data and title keep their last values.
     */
    CustomRadioButtonRow.RadioButtonRowListener radioButtonRowListener = new CustomRadioButtonRow.RadioButtonRowListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, String title, double price, boolean isChecked) {
            CustomRadioButtonRow row;
            double priceValue = 0.0;
            for (int index = 0; index < getChildCount(); index++) {
                row = (CustomRadioButtonRow) getChildAt(index);
                if (!title.equals(row.getTitle()) && isChecked) {
                    row.setChecked(false);
                } else if (title.equals(row.getTitle()) && isChecked) {
                    selectedId = row.getSelectedId();
                    selectedData = row.getRowData();
                    selectedTitle = row.getTitle();
                    priceValue = price;
                }
            }
            if (checkedChangeListener != null) {
                // The outer listener is notified before selectedPrice is updated, so reading
                // getSelectedPrice inside it returns the previous value.
                checkedChangeListener.onCheckedChanged(title, price, isChecked);
            }
            selectedPrice = priceValue;
        }

        @Override
        public void onInfoClicked(View view, String title, String message) {
            if (checkedChangeListener != null) {
                checkedChangeListener.onInfoClicked(view, title, message);
            }
        }
    };

    /**
     * Rows whose id is -1 hide their price and info button, and isConvenienceOption hides the
     * price on every row. The last service becomes the default selection.
     */
    public void bindServices(List<Service> services, boolean isConvenienceOption) {
        if (Utils.isNullOrEmpty(services)) {
            return;
        }

        for (Service service : services) {
            CustomRadioButtonRow row = new CustomRadioButtonRow(getContext());
            row.setBackgroundColor(getResources().getColor(R.color.daisy_white));
            row.setIsCheckBox(false);
            row.bindData(service.getId(), service.getName(), service.getPeriodicityDescription(),
                    service.getAdditionalInformation(), service.getPrice(), service);
            row.setRadioButtonRowListener(radioButtonRowListener);
            if (service.getId() == -1) {
                row.setPriceVisibility(GONE);
                row.setInfoButtonVisibility(GONE);
            }
            if (isConvenienceOption) {
                row.setPriceVisibility(GONE);
            }
            addView(row);
        }
        selectedId = services.get(services.size() - 1).getId();
        selectedData = services.get(services.size() - 1);
    }

    public void setCheckedChangeListener(CheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    /**
     * A position outside 0..childCount-1 leaves every row unchecked.
     */
    public void setChecked(int position) {
        for (int index = 0; index < getChildCount(); index++) {
            CustomRadioButtonRow row = (CustomRadioButtonRow) getChildAt(index);
            row.setChecked(index == position);
        }
    }

    /**
     * The answer comes from each row's own isWorkSelected state, not from the stored fields, and
     * is -1 when no row reports selected.
     */
    public int getSelectedIndex() {
        for (int index = 0; index < getChildCount(); index++) {
            CustomRadioButtonRow row = (CustomRadioButtonRow) getChildAt(index);
            if (row.isWorkSelected()) {
                return index;
            }
        }
        return -1;
    }

    /**
     * This method will return the selected id of the service
     * @return the id
     */
    public int getSelectedId() {
        return this.selectedId;
    }

    /**
     * Set Selected Id
     * @param selectedId selected service id.
     */
    public void setSelectedId(int selectedId) {
        // Only the stored value changes, and no row's checked state is touched.
        this.selectedId = selectedId;
    }

    /**
     * This will return the selected title of service
     * @return the string value.
     */
    public String getSelectedTitle() {
        return this.selectedTitle;
    }

    /**
     * set the selected Title
     * @param selectedTitle selected service title.
     */
    public void setSelectedTitle(String selectedTitle) {
        this.selectedTitle = selectedTitle;
    }

    /**
     * Selected service Price
     * @return Price
     */
    public double getSelectedPrice() {
        return this.selectedPrice;
    }

    /**
     * set Selected service price
     * @param selectedPrice selected service price.
     */
    public void setSelectedPrice(double selectedPrice) {
        this.selectedPrice = selectedPrice;
    }

    /**
     * ConvenienceOptionsGroupedItem casts this to ConvenienceOption, which holds when the group
     * was bound through bindConvenienceOptions.
     */
    public CustomRowData getSelectedRowData() {
        return this.selectedData;
    }
}
