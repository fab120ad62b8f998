/*
 * Shows an editable collection or return address for a service booking and writes the result back
 * into the shared BookServiceDataHolder singleton. getExtras reads which address type is being
 * edited. initToolBar then sets the title and calls initializeAddressWidget, which fills the form
 * from the address the holder has stored; both depend on addressType having been read first.
 * Tapping Done runs saveAddress, which validates the form, stores the address and may also copy a
 * collection address to the return address. It then finishes with RESULT_OK, carrying the address
 * type so the caller knows which address changed.
 */
package uk.co.daldazo.myvw.ui.activity.booking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.model.service.Address;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.customview.AddressFormWidget;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

public class OSBAddressDetailsActivity extends VWActivity implements View.OnClickListener {

    public enum OSBAddressType {
        COLLECTION,
        RETURN
    }

    /**
     * Intent extra keys. The address type is required, since every later branch calls equals on
     * addressType; the switch flag defaults to false when absent.
     */
    public static final String KEY_ADDRESS_TYPE = "_keyAddressType";
    public static final String KEY_DISPLAY_RETURN_ADDRESS_SWITCH = "_keyDisplayReturnAddressSwitch";

    private OSBAddressType addressType;
    private Boolean displayReturnAddressSwitch;

    private Address mAddress;

    private AddressFormWidget addressFormWidget;

    @Override
    public void getExtras(Intent extras) {
        super.getExtras(extras);

        addressType = (OSBAddressType) extras.getSerializableExtra(KEY_ADDRESS_TYPE);
        displayReturnAddressSwitch = extras.getBooleanExtra(KEY_DISPLAY_RETURN_ADDRESS_SWITCH, false);

        // Each address type reports its own analytics screen name; RETURN is tracked as the
        // delivery-address screen.
        if (addressType.equals(OSBAddressType.COLLECTION)) {
            VWAnalyticsTrackers.getInstance().trackState("service-booking/collection-address", "service-booking");
        } else if (addressType.equals(OSBAddressType.RETURN)) {
            VWAnalyticsTrackers.getInstance().trackState("service-booking/delivery-address", "service-booking");
        }
    }

    @Override
    public void initViewControllers(Bundle saveInstanceState) {
        // The screen slides in from the bottom, and finish plays the matching slide-out so entry
        // and exit mirror each other. On tablets the window is resized to dialog-style layout
        // params.
        overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.activity_stand_still);

        if (DeviceUtils.isTablet()) {
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
        }
    }

    /* (non-Javadoc)
    * @see uk.co.daldazo.myvw.ui.activity.VWActivity#getLayoutResourceId()
    */
    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_osb_address_details;
    }

    @Override
    public void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        TextView doneView = (TextView) toolbar.findViewById(R.id.done);
        doneView.setText(R.string.done);
        doneView.setOnClickListener(this);
        View backView = toolbar.findViewById(R.id.cancel);
        backView.setVisibility(View.GONE);
        // The title follows the address type. The widget is set up from here because it also needs
        // addressType, which getExtras has already filled.
        if (addressType.equals(OSBAddressType.COLLECTION)) {
            ((TextView) findViewById(R.id.title)).setText(getString(R.string.collection_address));
        } else if (addressType.equals(OSBAddressType.RETURN)) {
            ((TextView) findViewById(R.id.title)).setText(getString(R.string.return_address));
        }

        initializeAddressWidget();
    }

    private void initializeAddressWidget() {
        SwitchCompat returnAddressSwitch = (SwitchCompat) this.findViewById(R.id.return_address_switch);
        // The same-return-address switch is only offered when editing the collection address and
        // the caller asked for it; it is always hidden for RETURN.
        if (addressType.equals(OSBAddressType.COLLECTION)) {
            if (displayReturnAddressSwitch) {
                returnAddressSwitch.setVisibility(View.VISIBLE);
            } else {
                returnAddressSwitch.setVisibility(View.GONE);
            }

            mAddress = BookServiceDataHolder.getInstance().getCollectionAddress();
        } else if (addressType.equals(OSBAddressType.RETURN)) {
            returnAddressSwitch.setVisibility(View.GONE);
            mAddress = BookServiceDataHolder.getInstance().getReturnAddress();
        }

        addressFormWidget = (AddressFormWidget) this.findViewById(R.id.address_form);
        // Both tooltips use the collection-address text, whichever address type is being edited.
        addressFormWidget.getPostCodeField().setTooltipBody(getString(R.string.osb_collection_address_tooltip));
        addressFormWidget.getAddress1Field().setTooltipBody(getString(R.string.osb_collection_address_tooltip));

        // Prefills the form field by field from the stored address, so reopening the screen shows
        // the last saved values.
        addressFormWidget.setHouseNo(mAddress.getHouseNumber());
        addressFormWidget.setAddress1(mAddress.getStreet());
        addressFormWidget.setAddress2(mAddress.getStreet2());
        addressFormWidget.setTown(mAddress.getCity());
        addressFormWidget.setCounty(mAddress.getCounty());
        addressFormWidget.setPostCode(mAddress.getPostcode());

    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.done) {
            saveAddress();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fragment_slide_out_bottom);
    }

    private void saveAddress() {
        // If validation fails, nothing is stored, no result is set and the screen stays open.
        if (!addressFormWidget.validateFields(false)) {
            return;
        }

        mAddress = addressFormWidget.getAddress();

        if (addressType.equals(OSBAddressType.COLLECTION)) {
            BookServiceDataHolder.getInstance().setCollectionAddress(mAddress);

            // With the switch checked, the same Address object is stored as both the collection
            // and the return address. For example, changing the collection postcode also changes
            // the return postcode.
            SwitchCompat returnAddressSwitch = (SwitchCompat) this.findViewById(R.id.return_address_switch);
            if (returnAddressSwitch.isChecked()) {
                BookServiceDataHolder.getInstance().setReturnAddress(mAddress);
            }
        } else if (addressType.equals(OSBAddressType.RETURN)) {
            BookServiceDataHolder.getInstance().setReturnAddress(mAddress);
        }

        // The result intent holds only the address type, not the address itself, so the caller
        // reads the new value from BookServiceDataHolder.
        DeviceUtils.hideKeyboard(this);

        Intent intent = new Intent();
        intent.putExtra(KEY_ADDRESS_TYPE, addressType);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
