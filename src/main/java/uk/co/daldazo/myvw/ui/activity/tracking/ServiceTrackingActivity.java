/*
 * Hosts the service-tracking flow for one car and service. getExtras reads the car, service,
 * dealer and user ids plus a service status. On first creation only, initViewControllers asks
 * ServiceTrackingHelper which tagged fragment fits those values and adds it. Hosted fragments use
 * the public methods to retitle the toolbar, show or step through a three-position indicator, and
 * share an EVCReport. When the inspection screen reports an already submitted response, this
 * activity passes that on and closes.
 */
package uk.co.daldazo.myvw.ui.activity.tracking;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.service.tracking.ServiceTrackingHelper;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.customview.VWIndicator;

public class ServiceTrackingActivity extends VWActivity implements View.OnClickListener {
    /**
     * Despite its name, this is used as a request code; onActivityResult matches requestCode
     * against it.
     */
    public static final int RESULT_CODE_INSPECTION_ACTIVITY = 910;
    private String carId;
    private long serviceId;
    private String dealerId;
    private Toolbar toolBar;
    private TextView titleTextview;
    private VWIndicator formIndicator;
    private String userId;

    private String serviceStatus;
    /**
     * Set and read only through setEvcReport and getEvcReport, so fragments of the flow can share
     * one report. It lives in memory only and is not written to the instance state here.
     */
    private EVCReport evcReport;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_service_tracking;
    }

    @Override
    public void initViewControllers(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.activity_pull_in_right, R.anim.activity_push_out_left);
        // After recreation the fragment manager restores the earlier fragment, so adding again on
        // a non-null bundle would stack a duplicate.
        if (savedInstanceState == null) {
            Pair<String, ? extends Fragment> pair = ServiceTrackingHelper.getFragmentType(carId, dealerId, serviceId,
                                                                                serviceStatus, userId);
            Fragment fragment = pair.second;
            String fragmentTag = pair.first;
            // If the helper returns no fragment, nothing is added and the content area stays
            // empty.
            if(fragment != null) {
                addFragment(fragment, R.id.content, fragmentTag, true);
            }
        }
    }

    @Override
    public void initToolBar() {
        toolBar = (Toolbar) findViewById(R.id.toolbar);
        titleTextview = (TextView) toolBar.findViewById(R.id.title);
        // changeTitle needs titleTextview, which is assigned just above. A fragment calling
        // changeTitle before initToolBar has run would find it null.
        changeTitle(getString(R.string.your_service));
        toolBar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        toolBar.findViewById(R.id.back).setOnClickListener(this);
        toolBar.findViewById(R.id.cancel).setVisibility(View.GONE);

        formIndicator = (VWIndicator) toolBar.findViewById(R.id.formIndicator);
        // The indicator has three positions and is shown by default; fragments hide it with
        // showIndicator(false).
        formIndicator.setIndicatorCount(3, false);
        formIndicator.setVisibility(View.VISIBLE);

    }

    public void changeTitle(String string) {
        titleTextview.setText(string);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void getExtras(Intent intent) {
        // With no extras bundle every field keeps its default, null or 0, and the helper receives
        // those values.
        if (intent.getExtras() != null) {
            carId = intent.getStringExtra("_carId");
            // serviceId falls back to 0 when the extra is absent.
            serviceId = intent.getLongExtra("_serviceId", 0);
            dealerId = intent.getStringExtra("_dealerId");
            userId = intent.getStringExtra("_userId");
            serviceStatus = intent.getStringExtra("_key_Service_status");
        }
    }

    public void showIndicator(boolean isVisible) {
        formIndicator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setCurrentIndicator(int index) {
        setCurrentIndicator(null, index);
    }

    public void setCurrentIndicator(VWIndicator.State state, int index) {
        // Moving to a step also reveals the indicator when it is currently hidden.
        if(formIndicator != null && formIndicator.getVisibility() != View.VISIBLE) {
            formIndicator.setIndicatorVisiblity(View.VISIBLE);
        }

        // With a state, that state is applied at index; without one, the (index, true) overload is
        // used, as setCurrentIndicator(int) does.
        if(state != null){
            formIndicator.setCurrentIndicator(state, index);
        } else {
            formIndicator.setCurrentIndicator(index, true);
        }
    }

    public EVCReport getEvcReport() {
        return evcReport;
    }

    public void setEvcReport(EVCReport evcReport) {
        this.evcReport = evcReport;
    }

    @Override
    public void onBackPressed() {
        // Same rule as the retailer detail screen: pop while more than one entry remains,
        // otherwise close the activity.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; only the flag in data matters. A null data, for example after
        // the user backs out, counts as not submitted and keeps this screen open.
        if (requestCode == RESULT_CODE_INSPECTION_ACTIVITY) {
            boolean hasSubmitted = data != null && data.getBooleanExtra("EVC_RESPONSE_ALREADY_SUBMITTED",
                                                                        false);
            if (hasSubmitted) {
                Intent intent = new Intent();
                // The outgoing key differs from the incoming "EVC_RESPONSE_ALREADY_SUBMITTED";
                // this activity's caller reads "EVC_SUBMITTED_ALREADY".
                intent.putExtra("EVC_SUBMITTED_ALREADY", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

}
