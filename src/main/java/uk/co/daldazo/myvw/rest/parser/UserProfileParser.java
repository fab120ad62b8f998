/*
 * Builds a UserProfile from a JSON response by copying top-level account fields and, when present,
 * a nested details object holding address, phone, contact opt-in and household answers. Text
 * fields go through the local optString helper, so an absent or JSON null key becomes null rather
 * than an empty string, while opt-in flags default to false. A parse failure is logged and
 * whatever the builder has collected so far is still built and returned; only input rejected by
 * isParsable yields null.
 */
package uk.co.daldazo.myvw.rest.parser;

import org.json.JSONObject;

import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.util.Log;

public class UserProfileParser extends JsonParser<UserProfile> {
	@Override
	public UserProfile parse(String json) {
		if (!isParsable(json)) {
			return null;
		}

		UserProfile.UserProfileBuilder builder = UserProfile.builder();

		try {
			final JSONObject jsonObj = new JSONObject(json);

			builder.myVWuuid(optString(jsonObj, "uuid")).vwIduuid(optString(jsonObj, "vwidUuid")).title(optString(jsonObj, "title"))
			.email(optString(jsonObj, "email")).firstName(optString(jsonObj, "firstName")).surname(optString(jsonObj, "surname"))
			.retailerId(optString(jsonObj, "retailerId")).signupSource(optString(jsonObj, "signupSource")).status(optString(jsonObj, "status"))
			.dateCreated(optString(jsonObj, "dateCreated"));

			// Without a details object the profile is returned with only the top-level fields set.
			JSONObject details = jsonObj.optJSONObject("details");
			if (details == null) {
				return builder.build();
			}
			
			builder.houseNumber(optString(details, "houseNumber")).street(optString(details, "street")).street2(optString(details, "street2"))
			.city(optString(details, "city")).county(optString(details, "county")).addressType(optString(details, "addressType"))
			.postcode(optString(details, "postcode")).phoneType(optString(details, "phoneType")).phone(optString(details, "phone"))
			.optInEmail(details.optBoolean("optInEmail")).optInPhone(details.optBoolean("optInPhone")).optInText(details.optBoolean("optInText"))
			.optInPost(details.optBoolean("optInPost")).optInThirdParty(details.optBoolean("optInThirdParty")).workPhone(optString(details, "workPhone"))
			.preferredContact(optString(details, "preferredContact")).maritalStatus(optString(details, "maritalStatus"))
			.hasChildren(optString(details, "hasChildren")).numberOfChildren(optString(details, "numberOfChildren"))
			.hasPets(optString(details, "hasPets")).nextPurchase(optString(details, "nextPurchase"))
			.futureCar(optString(details, "futureCar")).futureCarUse(optString(details, "futureCarUse"));
			
		} catch (Exception e) {
			Log.e("Error while parsing json", e);
		}

		return builder.build();
	}
	
	/**
	 * Returns null when the key is missing or holds JSON null; otherwise the value as text, so a
	 * number such as 3 becomes "3".
	 */
	private String optString(JSONObject jsonObject, String name) {
		if (jsonObject.isNull(name)) {
			return null;
		}
		return jsonObject.optString(name);
	}
}
