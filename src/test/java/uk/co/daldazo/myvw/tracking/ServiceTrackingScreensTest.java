/*
 * Checks ServiceTrackingHelper.getFragmentType against an expected screen for each service status,
 * matched by fragment class name. Also checks that ServicePlan.isServicePlanExpired still returns
 * false on the plan's end date.
 */
package uk.co.daldazo.myvw.tracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import uk.co.daldazo.myvw.enums.ServiceStatus;
import uk.co.daldazo.myvw.model.cars.ServicePlan;
import uk.co.daldazo.myvw.service.tracking.ServiceTrackingHelper;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The status-to-screen rule of the service tracking screen ({@link ServiceTrackingHelper#getFragmentType}),
 * and the upcoming screen's rule that a service plan is shown until its end date.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTrackingScreensTest {

    @Test
    public void eachStatusHasItsScreen() {
        // Any status not put in this map expects null, so a status without a screen must yield no
        // fragment.
        Map<ServiceStatus, String> screens = new HashMap<>();
        for (ServiceStatus status : new ServiceStatus[]{ServiceStatus.OPEN, ServiceStatus.SERVICE_BOOKED, ServiceStatus.SERVICE_CONFIRMED,
                ServiceStatus.BOOKING_AMENDED}) {
            screens.put(status, "ServiceTrackingUpcomingFragment");
        }
        screens.put(ServiceStatus.CHECKED_IN, "ServiceTrackingCheckedInFragment");
        screens.put(ServiceStatus.EVC_IN_PROGRESS, "ServiceTrackingCheckedInFragment");
        screens.put(ServiceStatus.SERVICE_IN_PROGRESS, "ServiceTrackingCheckedInFragment");
        screens.put(ServiceStatus.AWAITING_AUTHORITY, "ServiceTrackingEVCFullReportFragment");
        screens.put(ServiceStatus.EVC_SUBMITTED, "ServiceTrackingServiceInProgressFragment");
        screens.put(ServiceStatus.AUTHORITY_CONFIRMED, "ServiceTrackingServiceInProgressFragment");
        screens.put(ServiceStatus.NO_WORK_FOUND, "ServiceTrackingEVCNoWorkFoundFragment");
        screens.put(ServiceStatus.COMPLETE, "ServiceTrackingWorkCompleteFragment");

        // Looping over every enum value means a newly added status fails until it is mapped or
        // yields null.
        for (ServiceStatus status : ServiceStatus.values()) {
            // Only the fragment, the pair's second element, is compared; the other arguments are
            // fixed sample values.
            VWFragment fragment = ServiceTrackingHelper.getFragmentType("c-golf", "01234", 1L, status.toString(), "u-owner").second;
            assertEquals(status.toString(), screens.get(status), fragment == null ? null : fragment.getClass().getSimpleName());
        }
    }

    @Test
    public void aServicePlanEndingThisMonthHasNotExpiredOnItsLastDay() {
        ServicePlan plan = new ServicePlan();
        plan.setStartDate("2020-01-01");
        // Today's date in the default time zone, formatted like the start date, makes the current
        // day the plan's last day.
        plan.setEndDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

        assertFalse(plan.isServicePlanExpired());
    }
}
