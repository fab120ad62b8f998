/*
 * Fetches the inspection (EVC) report for one booked service and counts its items by severity.
 * fetchEVCReport formats the user, car and service ids into the inspection endpoint and sends an
 * async GET that EVCReportParser parses. It then hands either the parsed report or the error
 * response to an EVCReportResultCallBack, and does nothing when that callback is null.
 * getInspectionWithNumbers is a static tally over a report that has already been fetched.
 */
package uk.co.daldazo.myvw.service.tracking;

import android.util.Pair;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.enums.Severity;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.EVCReportParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.ui.activity.VWActivity;

/**
 * The Class ServiceInspectionHelper.
 */
public class ServiceInspectionHelper {

    /**
     * Fetch EVC report.
     *
     * @param vwActivity the VW activity
     * @param userId     the user id
     * @param carId      the car id
     * @param serviceId  the booking id
     * @param callBack   the call back
     */
    public void fetchEVCReport(final VWActivity vwActivity, String userId, String carId, long serviceId, final EVCReportResultCallBack callBack) {
        String endPoint = FeedConfig.get("api/user/5.0/users/%s/cars/%s/booked-services/inspection/%s");
        // serviceId is a long, so %s prints it in decimal. For example, user u1, car c9 and
        // service 42 give .../users/u1/cars/c9/booked-services/inspection/42.
        String url = String.format(endPoint, userId, carId, serviceId);
        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(vwActivity)
                .setParserClass(EVCReportParser.class)
                .setUrl(url)
                .setProvider(new DefaultRequestProvider())
                .setMethod(Request.Method.GET)
                .setCallback(new RestResultCallback<EVCReport>() {
                    @Override
                    public void onResponse(RestResponse<EVCReport> response) {
                        // getData() is passed on without a null check, so the callback can receive
                        // a null report.
                        handleEVCResult(response.getData(), callBack);
                    }

                    @Override
                    public void onError(RestResponse response) {
                        if (callBack != null) {
                            // The callback gets the whole RestResponse here, whereas the
                            // booked-services callback gets only its RestError.
                            callBack.onEVCReportError(response);
                        }
                    }
                });
        RestHelper.getInstance().requestAsync(builder, true);
    }

    private void handleEVCResult(EVCReport report, EVCReportResultCallBack callBack) {
        if (callBack != null) {
            callBack.onEVCReportSuccess(report);
        }
    }

    /**
     * Gets the report items for each inspection severity.
     *
     * @param report the EVC report
     * @return First value of pair contains the severity and the second the number of items of that severity
     */
    public static List<Pair<String, Integer>> getInspectionWithNumbers(EVCReport report) {
        // Stays null when the item list is null or empty, so callers get null rather than three
        // zero counts.
        List<Pair<String, Integer>> deviationWithNumber = null;
        if (report.getInspectionItems() != null && !report.getInspectionItems().isEmpty()) {
            deviationWithNumber = new ArrayList<>();
            int urgent = 0;
            int advisory = 0;
            int healthy = 0;
            for (InspectionItem item : report.getInspectionItems()) {
                // Matching ignores case and compares against each Severity's toString. An item
                // whose severity is null or matches none of the three is not counted.
                if (Severity.URGENT.toString().equalsIgnoreCase(item.getSeverity())) {
                    urgent++;
                } else if (Severity.ADVISORY.toString().equalsIgnoreCase(item.getSeverity())) {
                    advisory++;
                } else if (Severity.HEALTHY.toString().equalsIgnoreCase(item.getSeverity())) {
                    healthy++;
                }
            }
            // Pairs are added in the fixed order URGENT, ADVISORY, HEALTHY, keyed by enum name(),
            // and zero counts are kept. For example, two urgent items and one healthy item give
            // (URGENT,2), (ADVISORY,0), (HEALTHY,1).
            deviationWithNumber.add(new Pair<>(Severity.URGENT.name(), urgent));
            deviationWithNumber.add(new Pair<>(Severity.ADVISORY.name(), advisory));
            deviationWithNumber.add(new Pair<>(Severity.HEALTHY.name(), healthy));
        }
        return deviationWithNumber;
    }


}
