/*
 * Builds a list of BookedService objects from the "bookedServices" array of a JSON response.
 * Scalar fields, an upper-cased booking status and the optional delivery and collection addresses
 * are copied onto each one. isParsable here accepts every string, so parse always goes on to the
 * JSON step. Malformed JSON and a missing array both yield an empty list.
 */
package uk.co.daldazo.myvw.rest.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.service.BookedService;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Parser to parse the response of the booked services request.
 */
public class BookedServicesParser implements IBaseParser<List<BookedService>> {

    /**
     * Accepts any response, including null, without inspecting it.
     */
    @Override
    public boolean isParsable(String response) {
        return true;
    }

    @Override
    public List<BookedService> parse(String response) {
        if (isParsable(response)) {

            try {
                // Throws JSONException for text that is not a JSON object; the handler below turns
                // that into an empty list.
                JSONObject jsonResponse = new JSONObject(response);
                JSONArray array = jsonResponse.optJSONArray("bookedServices");
                // A missing key or a non-array value gives an empty list rather than null.
                if (array == null) {
                    return new ArrayList<BookedService>();
                }

                List<BookedService> bookedServices = new ArrayList<BookedService>();
                // One reference is reused across iterations, but a fresh BookedService is assigned
                // on each pass, so no two entries share an object.
                BookedService service;
                for (int j = 0; j < array.length(); j++) {
                    JSONObject jsonService = array.optJSONObject(j);
                    service = new BookedService();
                    // Absent keys fall back to org.json defaults: 0 for optInt, "" for optString,
                    // false for optBoolean and NaN for optDouble, so a sparse record yields
                    // default values rather than failing.
                    service.setId(jsonService.optInt("id"));
                    service.setRetailerName(jsonService.optString("retailerName"));
                    service.setCollectionDate(jsonService.optString("collectionDate"));
                    service.setRetailerAddress(jsonService.optString("retailerAddress"));
                    service.setCourtesyLift(jsonService.optBoolean("courtesyLift"));
                    service.setDealerNumber(jsonService.optString("dealerNumber"));
                    service.setRequiresCollection(jsonService.optBoolean("requiresCollection"));
                    service.setHasServicePlan(jsonService.optBoolean("hasServicePlan"));
                    service.setDeliveryDate(jsonService.optString("deliveryDate"));
                    service.setRequiresInsurance(jsonService.optBoolean("requiresInsurance"));
                    service.setCreatedDate(jsonService.optString("createdDate"));
                    service.setWorkOption(jsonService.optString("workOption"));
                    service.setCollectionTime(jsonService.optString("collectionTime"));
                    service.setInspectionId(jsonService.optString("inspectionId"));
                    service.setAdvisorName(jsonService.optString("advisorName"));
                    service.setRetailerId(jsonService.optString("retailerId"));
                    service.setLastUpdated(jsonService.optString("lastUpdated"));
                    service.setEmailAddress(jsonService.optString("emailAddress"));
                    service.setAdvisorPhoneNumber(jsonService.optString("advisorPhoneNumber"));
                    service.setServiceNumber(jsonService.optString("serviceNumber"));
                    service.setCourtesyOption(jsonService.optBoolean("courtesyOption"));
                    service.setRegistrationNumber(jsonService.optString("registrationNumber"));
                    service.setDeliveryTime(jsonService.optString("deliveryTime"));
                    service.setOrderNumber(jsonService.optString("orderNumber"));
                    service.setIsRTCRetailer(jsonService.optBoolean("isRTCRetailer"));
                    service.setRequiresDelivery(jsonService.optBoolean("requiresDelivery"));
                    service.setCollectionOption(jsonService.optString("collectionOption"));
                    service.setClosingTime(jsonService.optString("closingTime"));
                    // Missing coordinates arrive as NaN, not 0, so a check for an absent location
                    // must use Double.isNaN.
                    service.setRetailerLatitude(jsonService.optDouble("retailerLatitude"));
                    service.setRetailerLongitude(jsonService.optDouble("retailerLongitude"));

                    String status = jsonService.optString("bookingStatus");
                    // Normalises the status to upper case in the device's default locale, e.g.
                    // "confirmed" becomes "CONFIRMED". When Utils.isNullOrEmpty reports the value
                    // empty, as for a missing key where optString returns "", null is stored
                    // instead.
                    status = !Utils.isNullOrEmpty(status) ? status.toUpperCase() : null;

                    service.setBookingStatus(status);

                    // The address objects are optional; when one is absent, none of its fields are
                    // set and the BookedService keeps its own defaults for them.
                    JSONObject deliveryAddressObj = jsonService.optJSONObject("deliveryAddress");
                    if (deliveryAddressObj != null) {
                        service.setDeliveryHouseNumber(deliveryAddressObj.optString("houseNumber"));
                        service.setDeliveryAddress1(deliveryAddressObj.optString("address1"));
                        service.setDeliveryAddress2(deliveryAddressObj.optString("address2"));
                        service.setDeliveryCity(deliveryAddressObj.optString("city"));
                        service.setDeliveryCounty(deliveryAddressObj.optString("county"));
                        service.setDeliveryPostcode(deliveryAddressObj.optString("postcode"));
                    }

                    // Same layout as the delivery address, copied into the collection-prefixed
                    // fields.
                    JSONObject collectionAddressObj = jsonService.optJSONObject("collectionAddress");
                    if (collectionAddressObj != null) {
                        service.setCollectionHouseNumber(collectionAddressObj.optString("houseNumber"));
                        service.setCollectionAddress1(collectionAddressObj.optString("address1"));
                        service.setCollectionAddress2(collectionAddressObj.optString("address2"));
                        service.setCollectionCity(collectionAddressObj.optString("city"));
                        service.setCollectionCounty(collectionAddressObj.optString("county"));
                        service.setCollectionPostcode(collectionAddressObj.optString("postcode"));
                    }

                    bookedServices.add(service);
                }

                return bookedServices;
            } catch (JSONException e) {
                // Malformed JSON ends here with an empty list, so callers see the same result as
                // for a response with no bookings.
                e.printStackTrace();
                return new ArrayList<BookedService>();
            }
        }

        return null;
    }
}
