/*
 * Fills a two-column grid with one icon-and-label cell for each retailer department, using the
 * string and icon resources of the department's type. Every constructor fixes the column count
 * through init. setUpViewWithServiceIds appends cells without removing earlier ones, so calling it
 * twice shows each department twice.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.enums.DepartmentTypes;
import uk.co.daldazo.myvw.model.cars.RetailerDepartment;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Retailer Service Widget that holds the logic to display the services available at
 * a retailer.
 */
public class RetailerServiceWidget extends GridLayout {

    public RetailerServiceWidget(Context context) {
        super(context);
        init();
    }

    public RetailerServiceWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RetailerServiceWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setUpViewWithServiceIds(List<RetailerDepartment> serviceIds) {
        if (Utils.isNullOrEmpty(serviceIds))
            return;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // One tint colour, applied to every icon.
        int iconColor = getResources().getColor(R.color.h1_color);

        for (int i = 0; i < serviceIds.size(); i++) {

            // Maps the department's type id to the enum that supplies the label and icon
            // resources.
            DepartmentTypes serviceId = DepartmentTypes.getService(serviceIds.get(i).getDepartmentTypeId());

            View serviceItem = inflater.inflate(R.layout.retailer_service_item, null, false);
            TextView text = serviceItem.findViewById(R.id.retailer_service_item_text);
            ImageView icon = serviceItem.findViewById(R.id.retailer_service_item_image);

            String serviceTitle = serviceIds.get(i).getName();
            // A label resource of 0 means none is defined, so the department's own name is kept.
            if (serviceId.getStringRes() != 0) {
                serviceTitle = getContext().getString(serviceId.getStringRes());
            }
            text.setText(serviceTitle);
            icon.setImageResource(serviceId.getDrawableRes());
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

            // Width 0 with weight 1 in both specs splits each row evenly between the two columns,
            // so a third department starts a second row in the left half. Each cell also gets a
            // 4dp bottom margin.
            LayoutParams params = new LayoutParams();
            params.height = LayoutParams.WRAP_CONTENT;
            params.width = 0;
            params.columnSpec = GridLayout.spec(UNDEFINED, 1f);
            params.rowSpec = GridLayout.spec(UNDEFINED, 1f);
            params.setMargins(0, 0, 0, DeviceUtils.dpToPx(getContext(), 4f));

            serviceItem.setLayoutParams(params);
            addView(serviceItem);
            params.setGravity(Gravity.CENTER_VERTICAL);
        }

        invalidate();
    }

    private void init() {
        setColumnCount(2);
    }
}
