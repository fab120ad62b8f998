/*
 * Loads a user's booked services and maps their booking statuses to what the service tracking
 * screens show. getBookedServices sends an async GET for all cars or for one car, passes the
 * parsed list to a BookedServiceCallBack and saves any non-empty list through
 * ServiceTrackingDaoImpl. The static predicates group ServiceStatus values into upcoming,
 * in-progress and closed sets. getWorkTitle, getFragmentType and getRecentService build on those
 * sets to pick header text, a screen fragment and the one booking to feature. isServiceInPast and
 * getDate parse collection date and time strings in the same two formats, and getRespondByTime
 * derives a rounded deadline from a UTC timestamp.
 */
package uk.co.daldazo.myvw.service.tracking;

import android.content.Context;
import android.util.Pair;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.dao.ServiceTrackingDaoImpl;
import uk.co.daldazo.myvw.enums.ServiceStatus;
import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.service.BookedService;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.BookedServicesParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.service.tracking.ServiceTrackingBaseFragment;
import uk.co.daldazo.myvw.ui.fragment.service.tracking.ServiceTrackingCheckedInFragment;
import uk.co.daldazo.myvw.ui.fragment.service.tracking.ServiceTrackingEVCFullReportFragment;
import uk.co.daldazo.myvw.ui.fragment.service.tracking.ServiceTrackingEVCNoWorkFoundFragment;
import uk.co.daldazo.myvw.ui.fragment.service.tracking.ServiceTrackingServiceInProgressFragment;
import uk.co.daldazo.myvw.ui.fragment.service.tracking.ServiceTrackingUpcomingFragment;
import uk.co.daldazo.myvw.ui.fragment.service.tracking.ServiceTrackingWorkCompleteFragment;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.Utils;

/**
 * The Class ServiceTrackingHelper.
 */
public class ServiceTrackingHelper {

    /**
     * Substrings searched for in a booking's comma-separated work options. The search is
     * case-sensitive.
     */
    private static final String KEY_MOT = "MOT";
    private static final String KEY_SERVICE = "Service";

    /**
     * get Booked Service.
     *
     * @param userId   the user id
     * @param callBack the call back
     */
    public void getBookedServices(String userId, BookedServiceCallBack callBack) {
        // Delegates with a null carId, which selects the endpoint for all of the user's cars.
        getBookedServices(userId, null, callBack);
    }

    /**
     * Get Booked Service for specific car.
     *
     * @param userId   the user id
     * @param carId    the car id
     * @param callBack the call back
     */
    public void getBookedServices(String userId, String carId, final BookedServiceCallBack callBack) {
        // A null user id reports a null error before any callback null check, so callBack must be
        // non-null when userId is null.
        if (userId == null) {
            callBack.onBookedServicesError(null);
            return;
        }

        String _url;
        // A null carId selects the all-cars endpoint; otherwise the list is limited to that one
        // car.
        if (carId == null) {
            _url = String.format(FeedConfig.get("api/user/5.0/users/%s/cars/booked-services"), userId);
        } else {
            _url = String.format(FeedConfig.get("api/user/5.0/users/%s/cars/%s/booked-services"), userId, carId);
        }

        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(null)
                .setParserClass(BookedServicesParser.class)
                .setUrl(_url)
                .setProvider(new DefaultRequestProvider())
                .setMethod(Request.Method.GET)
                .setCallback(new RestResultCallback<List<BookedService>>() {
                    @Override
                    public void onResponse(RestResponse<List<BookedService>> response) {
                        handleBookedServicesResponse(response, callBack);
                    }

                    @Override
                    public void onError(RestResponse response) {
                        // Nothing is reported when the response is null. Only the RestError, not
                        // the status code, reaches the callback.
                        if (callBack != null && response != null) {
                            callBack.onBookedServicesError(response.getError());
                        }
                    }
                });
        RestHelper.getInstance().requestAsync(builder, true);
    }

    private void handleBookedServicesResponse(RestResponse<List<BookedService>> response, BookedServiceCallBack callBack) {
        // The success callback runs first, even with a null or empty list, and the DAO write
        // happens after it.
        List<BookedService> services = response.getData();
        if (callBack != null) {
            callBack.onBookedServicesSuccess(services);
        }

        // Only non-empty lists are passed to saveServices; a null or empty result skips the DAO.
        if (!Utils.isNullOrEmpty(services)) {
            ServiceTrackingDaoImpl.getInstance().saveServices(services);
        }

        // A response can carry both data and an error. Only an error with HTTP 400 is reported,
        // and by then onBookedServicesSuccess has already run, so one request can produce both
        // calls.
        RestError error = response.getError();
        if (error != null && response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            if (callBack != null) {
                callBack.onBookedServicesError(error);
            }
        }
    }

    /**
     * Get the work titles and messages for my booked work. Message and header.
     *
     * @param service Booked Service
     * @param context Android Context
     * @return Pair with message and header
     */
    public static Pair<String, String> getWorkTitle(BookedService service, Context context) {
        // valueOf on the raw booking status throws IllegalArgumentException for an unknown or
        // differently cased value. No toUpperCase is applied here, unlike in getFragmentType and
        // the filters.
        ServiceStatus status = ServiceStatus.valueOf(service.getBookingStatus());
        boolean inProgress = ServiceTrackingHelper.isServiceInProgress(status);
        // Defaults for statuses that no branch below changes. Closed, cancelled and offsite
        // bookings keep this generic title and message.
        int message = R.string.your_service_msg;
        int title = R.string.your_service;
        if (inProgress) {
            if (status == ServiceStatus.CHECKED_IN || status == ServiceStatus.EVC_IN_PROGRESS || status == ServiceStatus.SERVICE_IN_PROGRESS) {
                title = R.string.service_tracking_widget_checked_in;
                message = R.string.my_evc;
            } else if (status == ServiceStatus.AWAITING_AUTHORITY) {
                title = R.string.service_tracking_widget_awaiting_authority;
                message = R.string.my_evc;
            } else if (status == ServiceStatus.EVC_SUBMITTED) {
                title = R.string.service_tracking_widget_awaiting_confirmation;
                message = R.string.my_evc;
            } else if (status == ServiceStatus.NO_WORK_FOUND || status == ServiceStatus.AUTHORITY_CONFIRMED) {
                message = R.string.work_in_progress;
                title = R.string.service_tracking_service_in_progress;
            } else if (status == ServiceStatus.COMPLETE) {
                message = R.string.all_work_complete;
                // For completed work the title depends on the return arrangement. A courtesy lift
                // takes precedence over delivery, and a booking with neither gets the plain
                // complete title.
                if (service.getCourtesyLift()) {
                    title = R.string.service_tracking_widget_complete_courtesy_lift;
                } else if (service.getRequiresDelivery()) {
                    title = R.string.service_tracking_widget_complete_delivery;
                } else {
                    title = R.string.service_tracking_widget_complete;
                }
            } else {
                message = R.string.your_service;
            }
        } else if (ServiceTrackingHelper.isServiceUpcoming(status)) {
            // Upcoming bookings keep the default title, and only the message depends on the work
            // options. A null or empty option string keeps the default message.
            if (!Utils.isNullOrEmpty(service.getWorkOption())) {
                String[] options = service.getWorkOption().split(",");
                // A single option is matched on its own text. "MOT and Service" gives the combined
                // message, "MOT" the MOT message, "Tyres" the booked-work message, and "Service"
                // alone keeps the default service message.
                if (options.length == 1) {
                    if ((options[0].contains(KEY_MOT)) && options[0].contains(KEY_SERVICE)) {
                        message = R.string.your_service_and_mot_msg;
                    } else if (!options[0].contains(KEY_SERVICE)) {
                        message = (options[0].contains(KEY_MOT)) ? R.string.your_mot_msg : R.string.your_booked_work;
                    }
                } else {
                    // With several options the whole string is searched, and one of the four
                    // branches always matches. "MOT,Tyres" gives MOT plus upcoming work,
                    // "MOT,Service" the service-and-MOT message, and "MOT,Service,Work" the
                    // three-part message, because "Work" is found.
                    if (!service.getWorkOption().contains(KEY_MOT) && !service.getWorkOption().contains(KEY_SERVICE)) {
                        message = R.string.your_booked_work;
                    } else if (service.getWorkOption().contains(KEY_MOT) && !service.getWorkOption().contains(KEY_SERVICE)) {
                        message = R.string.your_mot_and_upcoming_work;
                    } else if (!service.getWorkOption().contains(KEY_MOT) && service.getWorkOption().contains(KEY_SERVICE)) {
                        message = R.string.your_service_and_upcoming_work_msg;
                    } else if (service.getWorkOption().contains(KEY_MOT) && service.getWorkOption().contains(KEY_SERVICE)) {
                        if (!service.getWorkOption().contains("Work")) {
                            message = R.string.your_service_and_mot_msg;
                        } else {
                            message = R.string.your_service_mot_and_upcoming_work;
                        }
                    }
                }
            }
        } else {
            message = R.string.your_service;
        }

        // The pair is (message, title), with both resource ids resolved to strings through the
        // given context.
        return new Pair<>(context.getString(message), context.getString(title));
    }

    /**
     * Check is booking time is in past.
     *
     * @param bookedService Booked Service
     * @return boolean true is booking is in past
     */
    public boolean isServiceInPast(BookedService bookedService) {
        // A booking missing its collection date or time is treated as not in the past.
        String date = bookedService.getCollectionDate();
        String timeString = bookedService.getCollectionTime();
        if (Utils.isNullOrEmpty(timeString) || Utils.isNullOrEmpty(date)) {
            return false;
        }
        // Hours use kk (1-24). A dot in the time switches the format to hours.minutes, so "9.30"
        // parses as 09:30 and "14" as 14:00 on the trimmed collection date.
        String format = "yyyy-MM-dd kk";
        if (timeString.contains(".")) {
            format = "yyyy-MM-dd kk.mm";
        }
        Date serviceDate = DateUtils.getStringToDate(date.trim() + " " + timeString, format);
        // The parsed collection moment is compared with the current device time, so the result can
        // change between calls.
        return date == null || serviceDate.before(new Date());
    }

    /**
     * Is service upcoming
     *
     * @param status service status
     * @return true is service is upcoming
     */
    public static boolean isServiceUpcoming(ServiceStatus status) {
        // Four pre-arrival statuses. This set, the eight in-progress statuses and the three closed
        // statuses have no value in common.
        return status == ServiceStatus.OPEN || status == ServiceStatus.SERVICE_BOOKED || status == ServiceStatus.SERVICE_CONFIRMED || status == ServiceStatus.BOOKING_AMENDED;
    }

    /**
     * Is service closed or cancelled or off site
     *
     * @param status service status
     * @return true if is closed or cancelled or off site
     */
    public static boolean isServiceClosedOrCancelled(ServiceStatus status) {
        // None of these three statuses matches a branch in getFragmentType, the in-progress and
        // upcoming parts of getWorkTitle, or the filters used by getRecentService.
        return status == ServiceStatus.CLOSED || status == ServiceStatus.SERVICE_CANCELLED || status == ServiceStatus.OFFSITE;
    }

    /**
     * Is service in progress
     *
     * @param status service status
     * @return true is service is in progress
     */
    public static boolean isServiceInProgress(ServiceStatus status) {
        // Eight statuses from check-in to completion. getWorkTitle, getFragmentType and
        // findClosestInProgressService each branch on subsets of exactly these.
        return status == ServiceStatus.CHECKED_IN || status == ServiceStatus.EVC_IN_PROGRESS ||
                status == ServiceStatus.AWAITING_AUTHORITY || status == ServiceStatus.EVC_SUBMITTED ||
                status == ServiceStatus.NO_WORK_FOUND || status == ServiceStatus.SERVICE_IN_PROGRESS ||
                status == ServiceStatus.AUTHORITY_CONFIRMED || status == ServiceStatus.COMPLETE;
    }

    /**
     * Get the fragment type based on Service Status.
     *
     * @param carId         the car id
     * @param dealerId      the dealer number
     * @param serviceId     Service booking id
     * @param serviceStatus Service Status
     * @param userId        the user id
     * @return String fragment name and instance
     */
    public static Pair<String, VWFragment> getFragmentType(String carId, String dealerId, long serviceId, String serviceStatus, String userId) {
        // Both stay null when no branch matches the status, for example closed, cancelled or
        // offsite, so the method then returns (null, null).
        Class fragmentClass = null;
        ServiceTrackingBaseFragment fragment = null;

        // The status string is upper-cased before valueOf, so mixed-case values map. The original
        // string, not the enum, is what some fragments receive.
        ServiceStatus status = ServiceStatus.valueOf(serviceStatus.toUpperCase());
        if (isServiceUpcoming(status)) {
            fragment = ServiceTrackingUpcomingFragment.newInstance(carId, dealerId, serviceId);
            fragmentClass = ServiceTrackingUpcomingFragment.class;
        } else if (status == ServiceStatus.CHECKED_IN || status == ServiceStatus.SERVICE_IN_PROGRESS || status == ServiceStatus.EVC_IN_PROGRESS) {
            fragment = ServiceTrackingCheckedInFragment.newInstance(carId, serviceId, userId);
            fragmentClass = ServiceTrackingCheckedInFragment.class;
        } else if (status == ServiceStatus.AWAITING_AUTHORITY) {
            fragment = ServiceTrackingEVCFullReportFragment.newInstance(carId, serviceId, userId, false, serviceStatus, dealerId);
            fragmentClass = ServiceTrackingEVCFullReportFragment.class;
        } else if (status == ServiceStatus.AUTHORITY_CONFIRMED || status == ServiceStatus.EVC_SUBMITTED) {
            fragment = ServiceTrackingServiceInProgressFragment.newInstance(carId, dealerId, serviceId, userId, serviceStatus);
            fragmentClass = ServiceTrackingServiceInProgressFragment.class;
        } else if (status == ServiceStatus.NO_WORK_FOUND) {
            fragment = ServiceTrackingEVCNoWorkFoundFragment.newInstance(carId, dealerId, serviceId, userId, true);
            fragmentClass = ServiceTrackingEVCNoWorkFoundFragment.class;
        } else if (status == ServiceStatus.COMPLETE) {
            fragment = ServiceTrackingWorkCompleteFragment.newInstance(carId, dealerId, serviceId, userId);
            fragmentClass = ServiceTrackingWorkCompleteFragment.class;
        }

        String className = null;
        if (fragmentClass != null) {
            // The simple class name is returned with the instance. For example, SERVICE_BOOKED
            // gives ("ServiceTrackingUpcomingFragment", the new fragment).
            className = fragmentClass.getSimpleName();
        }

        return new Pair<>(className, fragment);
    }

    /**
     * Get a recent service
     *
     * @param bookedServices list of services
     * @return Booked Service
     */
    public BookedService getRecentService(List<BookedService> bookedServices) {
        // In-progress bookings take priority, and upcoming ones are considered only when none is
        // in progress. Returns null for a null or empty list, or when no booking falls in either
        // group.
        if (Utils.isNullOrEmpty(bookedServices)) {
            return null;
        }

        List<BookedService> inProgressServices = getSortedInProgressServices(bookedServices);
        if (!Utils.isNullOrEmpty(inProgressServices)) {
            return findClosestInProgressService(inProgressServices);
        } else {
            List<BookedService> services = getSortedUpcomingServices(bookedServices);
            if (!Utils.isNullOrEmpty(services)) {
                // Index 0 holds the earliest collection time because getSortedUpcomingServices
                // sorts in ascending order.
                return services.get(0);
            }
        }
        return null;
    }

    /**
     * Returns the first COMPLETE booking at once. Otherwise it keeps one candidate and walks the
     * list: NO_WORK_FOUND replaces any candidate, and AUTHORITY_CONFIRMED replaces it unless the
     * candidate is NO_WORK_FOUND. EVC_SUBMITTED and AWAITING_AUTHORITY replace it unless it is
     * NO_WORK_FOUND or AUTHORITY_CONFIRMED, and EVC_IN_PROGRESS does the same unless it is also
     * AWAITING_AUTHORITY. For example, [CHECKED_IN, EVC_SUBMITTED, AUTHORITY_CONFIRMED,
     * EVC_IN_PROGRESS] yields the AUTHORITY_CONFIRMED booking, so list order can decide the
     * result.
     */
    private BookedService findClosestInProgressService(List<BookedService> inProgressServices) {
        BookedService recentService = null;
        for (BookedService service : inProgressServices) {
            ServiceStatus status = ServiceStatus.valueOf(service.getBookingStatus());
            // Skips any booking outside the eight in-progress statuses.
            if (!ServiceTrackingHelper.isServiceInProgress(status)) {
                continue;
            }

            if (ServiceStatus.COMPLETE == status) {
                return service;
            } else if (ServiceStatus.NO_WORK_FOUND == status) {
                if (recentService != null) {
                    if (ServiceStatus.COMPLETE.equals(ServiceStatus.valueOf(recentService.getBookingStatus()))) {
                        continue;
                    }
                }
                recentService = service;
            } else if (ServiceStatus.AUTHORITY_CONFIRMED == status) {
                if (recentService != null) {
                    ServiceStatus recentStatus = ServiceStatus.valueOf(recentService.getBookingStatus());
                    if (!ServiceStatus.COMPLETE.equals(recentStatus) && !ServiceStatus.NO_WORK_FOUND.equals(recentStatus)) {
                        recentService = service;
                    }
                } else {
                    recentService = service;
                }
            } else if (ServiceStatus.EVC_SUBMITTED == status) {
                if (recentService != null) {
                    ServiceStatus recentStatus = ServiceStatus.valueOf(recentService.getBookingStatus());
                    if (!ServiceStatus.COMPLETE.equals(recentStatus) && !ServiceStatus.NO_WORK_FOUND.equals(recentStatus)
                            && !ServiceStatus.AUTHORITY_CONFIRMED.equals(recentStatus)) {
                        recentService = service;
                    }
                } else {
                    recentService = service;
                }
            } else if (ServiceStatus.AWAITING_AUTHORITY == status) {
                if (recentService != null) {
                    ServiceStatus recentStatus = ServiceStatus.valueOf(recentService.getBookingStatus());
                    if (!ServiceStatus.COMPLETE.equals(recentStatus) && !ServiceStatus.NO_WORK_FOUND.equals(recentStatus)
                            && !ServiceStatus.AUTHORITY_CONFIRMED.equals(recentStatus)) {
                        recentService = service;
                    }
                } else {
                    recentService = service;
                }
            } else if (ServiceStatus.EVC_IN_PROGRESS == status) {
                if (recentService != null) {
                    ServiceStatus recentStatus = ServiceStatus.valueOf(recentService.getBookingStatus());
                    if (!ServiceStatus.COMPLETE.equals(recentStatus) && !ServiceStatus.NO_WORK_FOUND.equals(recentStatus) &&
                            !ServiceStatus.AUTHORITY_CONFIRMED.equals(recentStatus) && !ServiceStatus.AWAITING_AUTHORITY.equals(recentStatus)) {
                        recentService = service;
                    }
                } else {
                    recentService = service;
                }
            } else if (ServiceStatus.CHECKED_IN == status || ServiceStatus.SERVICE_IN_PROGRESS == status) {
                // Checked-in and service-in-progress bookings only fill an empty slot, so the
                // first of them is kept and they never displace another status.
                if (recentService != null) {
                    continue;
                }
                recentService = service;
            }
        }
        return recentService;
    }

    /**
     * Get a in closest list of in progress services.
     *
     * @param bookedServices services
     * @return sorted in progress services
     */
    public List<BookedService> getSortedInProgressServices(List<BookedService> bookedServices) {
        // Filters only and keeps the input order, which findClosestInProgressService relies on
        // when statuses tie. Each booking status must be non-null because it is upper-cased before
        // valueOf.
        List<BookedService> services = (List<BookedService>) Utils.filter(bookedServices, new Utils.IPredicate<BookedService>() {
            @Override
            public boolean apply(BookedService bookedService) {
                ServiceStatus status = ServiceStatus.valueOf(bookedService.getBookingStatus().toUpperCase());
                return ServiceTrackingHelper.isServiceInProgress(status);
            }
        });
        return services;
    }

    /**
     * Get a closest sorted list of Upcoming services.
     *
     * @param bookedServices service list
     * @return sorted Upcoming services
     */
    public List<BookedService> getSortedUpcomingServices(List<BookedService> bookedServices) {
        // Keeps only the four upcoming statuses, then sorts that filtered list in place, earliest
        // collection first.
        List<BookedService> services = (List<BookedService>) Utils.filter(bookedServices, new Utils.IPredicate<BookedService>() {
            @Override
            public boolean apply(BookedService bookedService) {
                ServiceStatus status = ServiceStatus.valueOf(bookedService.getBookingStatus().toUpperCase());
                return ServiceTrackingHelper.isServiceUpcoming(status);
            }
        });
        // Bookings missing a date or time get 0 from getDate and sort before every dated booking.
        // Collections.sort is stable, so equal times keep their input order.
        Collections.sort(services, new Comparator<BookedService>() {
            @Override
            public int compare(BookedService lhs, BookedService rhs) {
                long lhsDate = getDate(lhs.getCollectionDate(), lhs.getCollectionTime());
                long rhsDate = getDate(rhs.getCollectionDate(), rhs.getCollectionTime());
                // Compares the longs directly instead of casting their difference to int.
                if (lhsDate < rhsDate) {
                    return -1;
                } else if (lhsDate == rhsDate) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        return services;
    }

    /**
     * Convert a date and time string of supplied format to milliseconds.
     *
     * @param date          date to convert
     * @param timeString    time to convert
     * @return milliseconds
     */
    public long getDate(String date, String timeString) {
        // Returns 0 when either part is null or empty. Parsing follows isServiceInPast: "10.15"
        // gives 10:15 and "10" gives 10:00 on the collection date, as epoch milliseconds.
        if (Utils.isNullOrEmpty(timeString) || Utils.isNullOrEmpty(date)) {
            return 0;
        }
        String format = "yyyy-MM-dd kk";
        if (timeString.contains(".")) {
            format = "yyyy-MM-dd kk.mm";
        }
        Date collectionDate = DateUtils.getStringToDate(date.trim() + " " + timeString, format);
        return collectionDate.getTime();
    }

    /**
     * Adds 90 minutes to the given UTC time and rounds it to the nearest quarter hour.
     *
     * @param utcDateTimeString the utc date time string
     * @return String formatted time
     */
    public static String getRespondByTime(String utcDateTimeString) {
        // A null or empty input returns null.
        if (Utils.isNullOrEmpty(utcDateTimeString)) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        // The input must be UTC in the exact pattern ending in a literal Z. The calendar holds
        // that instant in the default time zone of Calendar.getInstance(), and the hour and minute
        // fields below are read in that zone.
        cal.setTime(DateUtils.getStringToDateWithTimeZome(utcDateTimeString, "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC")));
        cal.add(Calendar.MINUTE, 90);

        // Rounds to the nearest quarter hour: a remainder of 7 or less goes down and 8 or more
        // goes up. For example, 11:37 becomes 11:30, 11:38 becomes 11:45 and 11:53 becomes 12:00.
        int mod = cal.get(Calendar.MINUTE) % 15;
        cal.add(Calendar.MINUTE, mod < 8 ? -mod : (15 - mod));
        String dateFormat = "hh:mm a";
        // Calendar.HOUR is the 12-hour field (0-11). Hours 10 and 11 keep the two-digit hh, while
        // earlier hours drop the leading zero, e.g. 9:45 AM but 10:45 AM. Noon and midnight read
        // as hour 0 and so also take h.
        if (cal.get(Calendar.HOUR) < 10) {
            dateFormat = "h:mm a";
        }
        return DateUtils.getFormattedDate(cal.getTime(), dateFormat);
    }
}
