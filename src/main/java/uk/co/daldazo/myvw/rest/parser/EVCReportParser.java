/*
 * Maps an inspection-report JSON response onto an EVCReport: top-level details, an optional
 * report-level media entry, and a list of InspectionItem objects, each with optional tyre data and
 * media. Invalid JSON yields null, because the report is only created after the text parses. A
 * missing item array yields a report whose items were never set.
 */
package uk.co.daldazo.myvw.rest.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.service.EVCMedia;
import uk.co.daldazo.myvw.model.service.EVCReport;
import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.model.service.TyreData;
import uk.co.daldazo.myvw.util.Log;

public class EVCReportParser extends JsonParser<EVCReport> {

    @Override
    public EVCReport parse(String response) {
        if (!isParsable(response)) {
            return null;
        }

        // Stays null unless the JSON constructor succeeds, so a malformed response returns null
        // rather than an empty report.
        EVCReport report = null;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            report = new EVCReport();
            report.setCarId(jsonResponse.optString("carId"));
            report.setBookingId(jsonResponse.optString("bookingId"));
            report.setInspectionId(jsonResponse.optString("inspectionId"));
            report.setClosedDate(jsonResponse.optString("closedDate"));
            report.setMileage(jsonResponse.optInt("mileage"));
            report.setCheckType(jsonResponse.optString("checkType"));
            report.setTechnicianName(jsonResponse.optString("technicianName"));
            report.setAdvisorName(jsonResponse.optString("advisorName"));
            report.setMediaSource(jsonResponse.optString("mediaSource"));

            // The report-level media gets the inspection id as its video id, read back through
            // getInspectionId, so setInspectionId must run before this block. Item-level media
            // below gets no id.
            JSONObject mediaObj = jsonResponse.optJSONObject("media");
            if (mediaObj != null) {
                EVCMedia video = new EVCMedia();
                video.setVideoUrl(mediaObj.optString("mp4"));
                video.setImageUrl(mediaObj.optString("image"));
                video.setThumbnailUrl(mediaObj.optString("thumbnail"));
                video.setVideoId(report.getInspectionId());

                report.setVideo(video);
            }

            JSONArray inspectionArray = jsonResponse.optJSONArray("inspectionItems");
            // Returns early with the header and media filled but setInspectionItems never called,
            // so the report keeps its own default for items.
            if (inspectionArray == null) {
                return report;
            }

            List<InspectionItem> items = new ArrayList<InspectionItem>();
            for (int i = 0; i < inspectionArray.length(); i++) {
                JSONObject inspectionItemObj = inspectionArray.optJSONObject(i);
                InspectionItem item = new InspectionItem();

                // Absent fields take org.json defaults: "" for strings, false for isTyre and NaN
                // for itemPrice.
                item.setFollowUpDate(inspectionItemObj.optString("followUpDate"));
                item.setTyre(inspectionItemObj.optBoolean("isTyre"));
                item.setItemId(inspectionItemObj.optString("itemId"));
                item.setItemPrice(inspectionItemObj.optDouble("itemPrice"));
                item.setOutcomeStatus(inspectionItemObj.optString("outcomeStatus"));
                item.setSeverity(inspectionItemObj.optString("severity"));
                item.setSection(inspectionItemObj.optString("section"));
                item.setSubSection(inspectionItemObj.optString("subSection"));

                // Tyre data is present only for some items; when it is absent, setTyreData is not
                // called. The optInt-read ratings and price read 0 when missing.
                JSONObject tyreDataObj = inspectionItemObj.optJSONObject("tyreData");
                if (tyreDataObj != null) {
                    TyreData tyreData = new TyreData();
                    tyreData.setFuelEfficienyRating(tyreDataObj.optString("fuelEfficienyRating"));
                    tyreData.setNoiseClass(tyreDataObj.optInt("noiseClass"));
                    tyreData.setNoiseRating(tyreDataObj.optInt("noiseRating"));
                    tyreData.setTyrePrice(tyreDataObj.optInt("tyrePrice"));
                    tyreData.setTyreSelected(tyreDataObj.optString("tyreSelected"));
                    tyreData.setTyreTreadInner(tyreDataObj.optString("tyreTreadInner"));
                    tyreData.setTyreTreadMiddle(tyreDataObj.optString("tyreTreadMiddle"));
                    tyreData.setTyreTreadOuter(tyreDataObj.optString("tyreTreadOuter"));
                    tyreData.setWetGripRating(tyreDataObj.optString("wetGripRating"));

                    item.setTyreData(tyreData);
                }

                // Same media mapping as at report level, but without a video id.
                JSONObject itemMediaObj = inspectionItemObj.optJSONObject("media");
                if (itemMediaObj != null) {
                    EVCMedia video = new EVCMedia();
                    video.setVideoUrl(itemMediaObj.optString("mp4"));
                    video.setImageUrl(itemMediaObj.optString("image"));
                    video.setThumbnailUrl(itemMediaObj.optString("thumbnail"));

                    item.setVideo(video);
                }

                item.setExplanation(inspectionItemObj.optString("explanation"));
                items.add(item);
            }

            // Items keep the array order, so index i in the list matches index i in the response.
            report.setInspectionItems(items);
        } catch (JSONException e) {
            // Of the calls in this block, only the JSONObject constructor declares JSONException,
            // so this handler covers malformed text and leaves report null.
            Log.e("Error parsing json response", e);
        }

        return report;
    }
}
