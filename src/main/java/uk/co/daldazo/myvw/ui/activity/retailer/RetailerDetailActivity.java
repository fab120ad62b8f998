/*
 * Shows one retailer's details in a RetailerDetailsFragment. The retailer object does not travel
 * in the intent: both static starters put it in a static field, and getRetailer hands it back to
 * whatever this activity hosts. Only the car id travels as an intent extra, which getExtras reads
 * and initViewControllers passes to the fragment. Back presses pop fragment back-stack entries
 * until one remains and then finish the activity.
 */
package uk.co.daldazo.myvw.ui.activity.retailer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.fragment.retailer.RetailerDetailsFragment;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

public class RetailerDetailActivity extends VWActivity implements View.OnClickListener {
    private static final String KEY_CAR_ID = "carId";
    /**
     * Static, so it holds the retailer from whichever starter ran last and is shared by every
     * instance. Nothing in this class clears it.
     */
    private static Retailer sRetailer;
    private TextView toolbarText;
    private String carId;

    /**
     * Assigns the static retailer before starting the activity, so the value is already in place
     * when the new activity's content asks for it.
     */
    public static void startActivity(Activity activity, Retailer retailer, String carId) {
        sRetailer = retailer;
        activity.startActivity(new Intent(activity, RetailerDetailActivity.class).putExtra(KEY_CAR_ID, carId));

    }

    /**
     * The caller's onActivityResult later receives requestCode. FindRetailerActivity passes 101
     * and treats RESULT_OK as a completed selection.
     */
    public static void startForResult(Activity activity, Retailer retailer, String carId, int requestCode) {
        sRetailer = retailer;
        activity.startActivityForResult(new Intent(activity, RetailerDetailActivity.class).putExtra(KEY_CAR_ID, carId), requestCode);
    }

    @Override
    public int getLayoutResourceId() {
        // Reuses the retailer picker's layout, so the same container and toolbar ids are found
        // here.
        return R.layout.activity_find_retailer;
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.activity_pull_in_right, R.anim.activity_push_out_left);

        if (DeviceUtils.isTablet()) {
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
        }

        // carId comes from getExtras and is null if the starter passed null.
        addFragment(RetailerDetailsFragment.newInstance(carId), R.id.container, RetailerDetailsFragment.class.getSimpleName());
    }

    public Retailer getRetailer() {
        return sRetailer;
    }

    @Override
    public void getExtras(Intent intent) {
        this.carId = intent.getStringExtra(KEY_CAR_ID);
    }

    @Override
    public void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowCustomEnabled(true);

        toolbar.findViewById(R.id.back).setOnClickListener(this);
        toolbarText = (TextView) findViewById(R.id.title);
        toolbarText.setText(R.string.retailer_details);
    }

    @Override
    public void onBackPressed() {
        // With two or more back-stack entries, back pops the top one. At one or zero entries it
        // finishes the activity instead of popping the last entry.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_pull_in_left, R.anim.activity_push_out_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;

            default:
                break;
        }

    }

}
