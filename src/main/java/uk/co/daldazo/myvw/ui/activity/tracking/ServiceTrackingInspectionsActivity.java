/*
 * Hosts the EVC inspection flow in one container and picks the first screen from the
 * "_inspectionSubmitted" extra: the detail fragment once a response was sent, otherwise the
 * response fragment. Hosted fragments share state through this activity: the EVCReport holder, the
 * modified flag that makes closing ask for confirmation, and the title and action bar toggles.
 * Back pops one fragment step until only the first remains, then closes the screen the same way
 * cancel does.
 */
package uk.co.daldazo.myvw.ui.activity.tracking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.service.tracking.ServiceTrackingEVCResponseFragment;
import uk.co.daldazo.myvw.ui.fragment.service.tracking.ServiceTrackingInspectionsDetailFragment;

/**
 * Hosts the EVC inspection screens: the response flow (approve / defer items, review, send)
 * or, once the response was submitted, the details of one inspection item.
 */
public class ServiceTrackingInspectionsActivity extends VWActivity implements View.OnClickListener {

    private String carId;
    private long serviceId;
    private String inspectionId;
    /**
     * Chooses both the first fragment and the toolbar title.
     */
    private boolean inspectionSubmitted;

    private EVCReport evcReport;
    /**
     * While true, closing asks for confirmation.
     */
    private boolean inspectionItemsModified;

    private TextView titleTextview;
    private View backButton;
    private TextView cancelButton;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_service_tracking;
    }

    @Override
    public void getExtras(Intent intent) {
        carId = intent.getStringExtra("_carId");
        // 0 when the extra is missing.
        serviceId = intent.getLongExtra("_serviceId", 0);
        inspectionId = intent.getStringExtra("_inspectionId");
        inspectionSubmitted = intent.getBooleanExtra("_inspectionSubmitted", false);
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.activity_pull_in_right, R.anim.activity_push_out_left);
        // The first fragment goes on the back stack too, so a count of 1 means only it is shown,
        // and onBackPressed depends on this.
        if (savedInstanceState == null) {
            VWFragment fragment = inspectionSubmitted
                    ? ServiceTrackingInspectionsDetailFragment.newInstance(carId, serviceId, inspectionId)
                    : ServiceTrackingEVCResponseFragment.newInstance(carId, serviceId, inspectionId);
            // The tag names both the fragment and its back stack entry.
            addFragment(fragment, R.id.content, fragment.getClass().getSimpleName(), true);
        }
    }

    @Override
    public void initToolBar() {
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        // titleTextview must be assigned before changeTitle, which uses it without a null check.
        titleTextview = (TextView) toolBar.findViewById(R.id.title);
        changeTitle(getString(inspectionSubmitted ? R.string.your_service : R.string.evc_response));
        toolBar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        backButton = toolBar.findViewById(R.id.back);
        backButton.setOnClickListener(this);
        cancelButton = (TextView) toolBar.findViewById(R.id.cancel);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(this);
        // Starts with back visible and cancel hidden until updateActionBar(true) is called.
        updateActionBar(false);
    }

    public void changeTitle(String title) {
        titleTextview.setText(title);
    }

    /**
     * @param isResponseStep true on the EVC response step (cancel closes the flow),
     *                       false on the following steps (back goes one step back)
     */
    public void updateActionBar(boolean isResponseStep) {
        // Exactly one of back and cancel is visible at a time.
        backButton.setVisibility(isResponseStep ? View.GONE : View.VISIBLE);
        cancelButton.setVisibility(isResponseStep ? View.VISIBLE : View.GONE);
    }

    /**
     * Null until setEvcReport is called; the activity only holds the report for its fragments.
     */
    public EVCReport getEvcReport() {
        return evcReport;
    }

    public void setEvcReport(EVCReport evcReport) {
        this.evcReport = evcReport;
    }

    public void setInspectionItemsModified(boolean inspectionItemsModified) {
        this.inspectionItemsModified = inspectionItemsModified;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.cancel:
                closeInspections();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // For example, after one further step the count is 2, so back pops to the first step. At a
        // count of 1, popping would leave the container empty, so the flow closes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            closeInspections();
        }
    }

    /**
     * Closes the screen, asking first when the user has responded to items without sending them.
     */
    private void closeInspections() {
        // With no unsent responses the screen closes without asking.
        if (!inspectionItemsModified) {
            finish();
            return;
        }

        // OK finishes the screen; Cancel leaves it open.
        CustomDialogFragment dialog = CustomDialogFragment.create(getString(R.string.are_you_sure), null,
                getString(android.R.string.ok), getString(R.string.cancel));
        dialog.setDialogListener(new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositiveButtonClick() {
                finish();
            }

            @Override
            public void onNegativeButtonClick() {
            }
        });
        dialog.show(getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
    }

    @Override
    public void finish() {
        super.finish();
        // Reverse of the pull-in transition used on opening.
        overridePendingTransition(R.anim.activity_pull_in_left, R.anim.activity_push_out_right);
    }
}
