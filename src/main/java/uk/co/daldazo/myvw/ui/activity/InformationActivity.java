/*
 * Shows a title and message passed as extras, with a close button. When a phone number is given,
 * it also shows a call button that asks for confirmation through Utils.showCallConfirmationDialog.
 */
package uk.co.daldazo.myvw.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Information (tooltip) screen: a title and a message, and optionally a phone number to call.
 */
public class InformationActivity extends VWActivity implements View.OnClickListener {

    /**
     * Extra keys filled by VWActivity.showInformationActivity; the phone number is put only when
     * it is not null.
     */
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_MESSAGE = "key_message";
    public static final String KEY_PHONE_NUMBER = "key_phone_number";

    private String mTitle;
    private String mMessage;
    private String mPhoneNumber;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_information;
    }

    @Override
    public void getExtras(Intent intent) {
        mTitle = intent.getStringExtra(KEY_TITLE);
        mMessage = intent.getStringExtra(KEY_MESSAGE);
        mPhoneNumber = intent.getStringExtra(KEY_PHONE_NUMBER);
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        // Slides in from the bottom; finish() reverses it.
        overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.activity_stand_still);

        // Tablets show the screen in a dialog-sized window.
        if (DeviceUtils.isTablet()) {
            getWindow().setAttributes(Utils.getDialogLayoutParams(this));
        }

        ((TextView) findViewById(R.id.information_title)).setText(mTitle);
        ((TextView) findViewById(R.id.information_message)).setText(mMessage);
        findViewById(R.id.information_close).setOnClickListener(this);

        View callButton = findViewById(R.id.information_call);
        // A null or empty number hides the call button and gives it no listener, so the call case
        // in onClick is reached only when a number is present.
        if (Utils.isNullOrEmpty(mPhoneNumber)) {
            callButton.setVisibility(View.GONE);
        } else {
            callButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.information_close:
                finish();
                break;
            case R.id.information_call:
                Utils.showCallConfirmationDialog(mPhoneNumber, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        // The transition is set after super.finish so the slide out replaces the default closing
        // animation.
        super.finish();
        overridePendingTransition(R.anim.activity_stand_still, R.anim.fragment_slide_out_bottom);
    }
}
