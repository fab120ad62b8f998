package uk.co.daldazo.myvw.service.tracking;

import java.util.List;

import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.service.BookedService;

/**
 * The Interface BookedServiceCallBack.
 */
public interface BookedServiceCallBack {

    /**
     * On booked services success.
     *
     * @param bookedServices      the booked services
     */
    void onBookedServicesSuccess(List<BookedService> bookedServices);

    /**
     * On booked services error.
     *
     * @param error RestError
     */
    void onBookedServicesError(RestError error);

}
