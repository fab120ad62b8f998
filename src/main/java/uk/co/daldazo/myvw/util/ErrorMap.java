/*
 * Turns server error codes from a list of RestError objects into user-facing text taken from
 * string resources. Each map getter builds a new HashMap from code strings to string resource ids
 * for one screen or flow. Callers pass one of those maps, with the errors from a response, to
 * getErrorMessage, which returns the first match, or to getAllErrorMessage, which returns every
 * match. Login codes go through getLoginErrorMessage, which first tries to read a
 * remaining-attempts count from the code and then falls back to the authentication map. The class
 * holds no state between calls.
 */
package uk.co.daldazo.myvw.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.StringRes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.RestError;

public class ErrorMap {

    /**
     * The class has only static members, so this private constructor stops anyone from creating an
     * instance.
     */
    private ErrorMap() {
        // Private constructor to hide implicit public one
    }

    /**
     * Two different codes, order.not.found and ordernumber.not.found, map to the same
     * car_order_not_found text, so the user sees one message for either.
     */
    public static Map<String, Integer> getOrderedCarLookupMap(){
        Map<String, Integer> map = new HashMap<>();
        map.put("car.ordered.ordernumber.associated.with.another.user", R.string.car_ordered_ordernumber_associated_with_another_user);
        map.put("car.ordered.order.not.found", R.string.car_order_not_found);
        map.put("car.ordered.ordernumber.not.found", R.string.car_order_not_found);
        map.put("car.ordered.displayName.nullable", R.string.car_ordered_displayName_nullable);
        map.put("car.ordered.displayName.maxSize.exceeded", R.string.car_ordered_displayName_maxSize_exceeded);
        map.put("car.ordered.displayName.not.unique", R.string.car_ordered_displayName_not_unique);

        return map;
    }

    /**
     * Codes for a registration that is too short, too long or not found, and the default not-found
     * code, all map to car_not_found.
     */
    public static Map<String, Integer> getRegistrationLookupMap() {
        Map<String, Integer> map = new HashMap<>();
        map.put("car.reg.commercial.vehicle", R.string.commercial_vehicle_error);
        map.put("car.not.found", R.string.car_not_found);
        map.put("default.not.found.message", R.string.car_not_found);
        map.put("car.reg.not.vw.vehicle", R.string.reg_not_vw_vehicle);
        map.put("car.details.registrationNumber.size.toosmall", R.string.car_not_found);
        map.put("car.details.registrationNumber.size.toobig", R.string.car_not_found);
        return map;
    }

    /**
     * This map overlaps the registration map, but it uses a different commercial-vehicle message
     * and adds order, VIN and display-name codes. Several of those codes share one generic
     * resource, so they read the same to the user.
     */
    public static Map<String, Integer> getCarMigrationErrorMap() {
        Map<String, Integer> map = new HashMap<>();
        map.put("car.reg.commercial.vehicle", R.string.migration_commercial_vehicle_error);
        map.put("car.not.found", R.string.car_not_found);
        map.put("default.not.found.message", R.string.car_not_found);
        map.put("car.reg.not.vw.vehicle", R.string.reg_not_vw_vehicle);
        map.put("car.details.registrationNumber.size.toosmall", R.string.car_not_found);
        map.put("car.details.registrationNumber.size.toobig", R.string.car_not_found);
        map.put("car.reg.search.error", R.string.service_tracking_evc_response_manheim_error);
        map.put("not.an.ordered.car", R.string.registration_number_already_added);
        map.put("car.ordered.ordernumber.not.found", R.string.service_tracking_evc_response_manheim_error);
        map.put("car.ordered.wrong.delivery.status", R.string.service_tracking_evc_response_manheim_error);
        map.put("car.displayName.unique", R.string.service_tracking_evc_response_manheim_error);
        map.put("car.details.vin.unique", R.string.registration_number_already_added);
        map.put("car.ordered.no.vin.or.registration", R.string.car_not_found);
        return map;
    }

    public static Map<String, Integer> getBookingDateOptionsMap() {
        Map<String, Integer> map = new HashMap<>();
        map.put("bookingFlowCommand.collectionOption.convenienceOption.date.not.available",
                R.string.bookingflowcommand_collectionoption_convenienceoption_date_not_available);
        map.put("bookingFlowCommand.collectionOption.collectionTime.not.available",
                R.string.bookingflowcommand_collectionoption_collectiontime_not_available);
        map.put("bookingFlowCommand.collectionOption.date.not.available",
                R.string.bookingflowcommand_collectionoption_date_not_available);
        // The validator code for an invalid collection date maps to the same text as
        // collectionOption.date.not.available.
        map.put("bookingCommand.collectionDate.validator.invalid",
                R.string.bookingflowcommand_collectionoption_date_not_available);
        map.put("booking.collectionDate.unavailable",
                R.string.booking_collectionDate_unavailable);
        // The same postcode validator code also appears in the personal-details map with the same
        // resource, so either map gives the same text.
        map.put("bookingCommand.postcode.validator.invalid",
                R.string.bookingCommand_postcode_format_not_valid);
        return map;
    }

    public static Map<String, Integer> getBookingCarDetailsMap() {
        Map<String, Integer> map = new HashMap<>();
        map.put("bookingCommand.leaseCompany.validator.invalid",
                R.string.bookingCommand_leaseCompany_validator_invalid);
        map.put("bookingCommand.engineCapacity.validator.invalid",
                R.string.bookingCommand_engineCapacity_validator_invalid);
        return map;
    }

    public static Map<String, Integer> getBookingPersonalDetailsMap() {
        Map<String, Integer> map = new HashMap<>();
        map.put("bookingCommand.phoneNumber.matches.invalid",
                R.string.bookingCommand_phoneNumber_matches_invalid);
        map.put("bookingCommand.postcode.format.not.valid",
                R.string.bookingCommand_postcode_format_not_valid);
        map.put("bookingCommand.postcode.validator.invalid",
                R.string.bookingCommand_postcode_format_not_valid);
        map.put("bookingCommand.address1.matches.invalid",
                R.string.bookingCommand_address_not_valid);
        map.put("bookingCommand.city.matches.invalid",
                R.string.bookingCommand_address_not_valid);
        map.put("bookingCommand.county.matches.invalid",
                R.string.bookingCommand_address_not_valid);
        return map;
    }

    public static Map<String, Integer> getBookingWorkSelectionMap() {
        Map<String, Integer> map = new HashMap<>();
        map.put("requiredWork.fuelType.not.inList",
                R.string.requiredWork_fuelType_not_inList);
        return map;
    }

    public static Map<String, Integer> getBookingLoanMap() {
        Map<String, Integer> map = new HashMap<>();
        map.put("bookingCommand.loanLicenseType.validator.invalid",
                R.string.bookingCommand_loanLicenseType_validator_invalid);
        map.put("bookingCommand.loanLicenseAge.validator.invalid",
                R.string.bookingCommand_loanLicenseAge_validator_invalid);
        map.put("bookingCommand.loanPoints.validator.invalid",
                R.string.bookingCommand_loanPoints_validator_invalid);
        map.put("bookingCommand.loanDisqualification.validator.invalid",
                R.string.bookingCommand_loanDisqualification_validator_invalid);
        map.put("bookingCommand.loanClaims.validator.invalid",
                R.string.bookingCommand_loanClaims_validator_invalid);
        return map;
    }

    public static Map<String, Integer> getBookingRetailerMap() {
        Map<String, Integer> map = new HashMap<>();
        map.put("bookingCarCommand.dealerNumber.retailer.not.found",
                R.string.bookingCarCommand_dealerNumber_retailer_not_found);
        return map;
    }

    public static Map<String, Integer> getBookingGeneralErrorMap() {
        Map<String, Integer> map = new HashMap<>();
        map.put("booking.rcms.internal.server.error",
                R.string.booking_rcms_internal_server_error);
        map.put("booking.availability.manheim.down",
                R.string.booking_availability_manheim_down);
        return map;
    }

    public static Map<String, Integer> getAuthenticationErrorMap() {
        Map<String, Integer> map = new HashMap<>();
        map.put("user.login.badcredentials", R.string.user_login_badcredentials);
        map.put("user.login.accountlocked", R.string.user_login_accountlocked);
        map.put("changeEmailCommand.newEmail.alreadyExists", R.string.email_taken_by_another_user);
        map.put("authentication.change.password.reused.last-x-passwords", R.string.authentication_change_password_reused_last_x_passwords);
        return map;
    }

    /**
     * Passes -1 to mean there is no default, so this overload returns null when no code matches.
     */
    public static String getErrorMessage(Context context, Map<String, Integer> errorMap, List<RestError> errors) {
        return getErrorMessage(context, errorMap, errors, -1);
    }

    public static String getErrorMessage(Context context, Map<String, Integer> errorMap, List<RestError> errors, @StringRes int defaultMessage) {
        // Errors are checked in list order and the first code found in the map wins. For example,
        // [unknown.code, car.not.found] with the registration map gives the car_not_found text.
        // The list must not be null.
        for (RestError error : errors) {
            if (errorMap.containsKey(error.getCode())) {
                return context.getString(errorMap.get(error.getCode()));
            }
        }

        // An empty list, or a list with no matching code, gives the default text. If the default
        // is the -1 sentinel, the result is null.
        return defaultMessage == -1 ? null : context.getString(defaultMessage);
    }

    /**
     * Collects the text for every matching code in list order and joins them with newlines. If no
     * code matches, it returns an empty string, not null. Two codes that share a resource, such as
     * the two postcode codes, put the same line in twice.
     */
    public static String getAllErrorMessage(Context context, Map<String, Integer> errorMap, List<RestError> errors) {
        StringBuilder result = new StringBuilder();

        for (RestError error : errors) {
            if (errorMap.containsKey(error.getCode())) {
                String message = context.getString(errorMap.get(error.getCode()));
                // isNullOrEmpty also drops text that is only whitespace or the literal word null.
                if (!Utils.isNullOrEmpty(message)) {
                    // A newline is added only before the second and later messages, so there is no
                    // newline at the start or end.
                    if (result.length() > 0) {
                        result.append("\n");
                    }
                    result.append(message);
                }
            }
        }
        return result.toString();
    }

    /**
     * Only a non-empty code that starts with user.login.attemptsleft is handled here. Any other
     * code, or a null one, returns null.
     */
    public static String getLoginAttemptsError(Context context, String errorCode) {
        if (!TextUtils.isEmpty(errorCode) && errorCode.startsWith("user.login.attemptsleft")) {
            // Only the last character is read as the count. For example, user.login.attemptsleft.2
            // gives 2.
            String attemptsString = errorCode.substring(errorCode.length() - 1);
            try {
                // If the last character is not a digit, a NumberFormatException is thrown, logged
                // in the catch below, and the method returns null.
                int attempts = Integer.parseInt(attemptsString);
                // getQuantityString chooses the plural form for the count, and String.format puts
                // the same count into that form's placeholder.
                return String.format(context.getResources()
                                .getQuantityString(R.plurals.user_login_attemptsleft, attempts),
                        attempts);
            } catch (NumberFormatException ex) {
                Log.e("Invalid login attempt number from server", ex);
            }
        }
        return null;
    }

    /**
     * The attempts-left message takes priority. The authentication map is checked only when that
     * message is null or empty.
     */
    public static String getLoginErrorMessage(Context context, String errorCode) {
        String message = ErrorMap.getLoginAttemptsError(context, errorCode);

        if (Utils.isNullOrEmpty(message)) {
            // A new map is built on each call. An unknown code, or a null one, gives a null resId.
            Integer resId = ErrorMap.getAuthenticationErrorMap().get(errorCode);
            // The -1 check treats -1 as "no message", as getErrorMessage does, so both a missing
            // code and -1 give null.
            message = resId != null && resId != -1 ? context.getString(resId) : null;
        }
        return message;
    }
}
