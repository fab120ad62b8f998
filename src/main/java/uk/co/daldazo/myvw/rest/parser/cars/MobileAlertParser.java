/*
 * Copies the flat fields of one alert JSON object onto a MobileAlert: identifiers, SMS
 * authorisation, notification preferences, contact details, terms acceptance and category.
 */
package uk.co.daldazo.myvw.rest.parser.cars;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.MobileAlert;
import uk.co.daldazo.myvw.rest.parser.JsonParser;

public class MobileAlertParser extends JsonParser<MobileAlert> {

	@Override
	public MobileAlert parse(String response) {
		if (!isParsable(response)) return null;
		MobileAlert mobileAlert = null;
		try {
			JSONObject rawMobileAlert = new JSONObject(response);
			// The alert is created only after the text parses, so malformed JSON returns null. The
			// opt getters below do not throw, so once created the alert is returned, with empty
			// strings for missing text fields and false for missing booleans.
			mobileAlert = new MobileAlert();
			mobileAlert.setId(rawMobileAlert.optString("id"));
			mobileAlert.setUuid(rawMobileAlert.optString("uuid"));
			mobileAlert.setOrderId(rawMobileAlert.optString("orderId"));
			mobileAlert.setCarId(rawMobileAlert.optString("carId"));
			mobileAlert.setSmsAuthCode(rawMobileAlert.optString("smsAuthCode"));
			mobileAlert.setSmsAuthorisedStatus(rawMobileAlert.optString("smsAuthorisedStatus"));
			mobileAlert.setSmsNotifications(rawMobileAlert.optBoolean("smsNotifications"));
			mobileAlert.setEmailNotifications(rawMobileAlert.optBoolean("emailNotifications"));
			mobileAlert.setEmail(rawMobileAlert.optString("email"));
			mobileAlert.setMobile(rawMobileAlert.optString("mobile"));
			mobileAlert.setTermsAndConditions(rawMobileAlert.optBoolean("termsAndConditions"));
			mobileAlert.setCategory(rawMobileAlert.optString("category"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mobileAlert;
	}
}
