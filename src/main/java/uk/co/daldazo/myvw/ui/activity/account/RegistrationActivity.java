/*
 * Hosts registration, shown with dialog layout params on tablets and with the toolbar close button
 * removed. It slides in from the bottom and slides out on finish, and a back press reports
 * REG_FAIL to the caller.
 */
package uk.co.daldazo.myvw.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

public class RegistrationActivity extends VWActivity {

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_registration;
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.activity_stand_still);

        if (DeviceUtils.isTablet()) {
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
        }
    }

    @Override
    public void initToolBar() {
        super.initToolBar();
        ImageView closeButton = (ImageView) findViewById(R.id.close);
        // GONE also frees the space the button would take.
        closeButton.setVisibility(View.GONE);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fragment_slide_out_bottom);
    }

    @Override
    public void onBackPressed() {
        // Sets the REG_FAIL result before finishing, so the calling activity sees the back press
        // as a failed registration.
        Intent intent = new Intent();
        setResult(VWResultCode.REG_FAIL.getCode(), intent);
        finish();
        super.onBackPressed();
    }


}
