package uk.co.daldazo.myvw.service.tracking;

import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.rest.RestResponse;

/**
 * The Interface EVCReportResultCallBack.
 */
public interface EVCReportResultCallBack {

    /**
     * On EVC report success.
     *
     * @param evcReport the EVC report
     */
    void onEVCReportSuccess(EVCReport evcReport);

    /**
     * On EVC report error.
     *
     * @param response the rest response
     */
    void onEVCReportError(RestResponse response);
}
