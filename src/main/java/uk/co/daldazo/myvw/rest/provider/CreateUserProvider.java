/*
 * Builds the body that registers a current car for the app user. It holds the user id from
 * AppConfig, the display name, status CURRENT, the purchase type, the retailer's dealer number and
 * a nested carDetails object. getPayload returns an empty byte array before init.
 */
package uk.co.daldazo.myvw.rest.provider;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.enums.CarTypes;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.CurrentCar;
import uk.co.daldazo.myvw.util.Log;

public class CreateUserProvider extends VWProvider<CurrentCar> {
	private JSONObject parent;

	@Override
	public void init(CurrentCar currentCar) {
		parent = new JSONObject();
		
		try {
			CarDetails carDetails = currentCar.getCarDetails();
			parent.put("userId",
					AppConfig.getInstance().getMyVWUuid());
			parent.put("displayName", carDetails.getDisplayName());
			parent.put("carStatus",
					CarTypes.CURRENT.name());
			parent.put("purchaseType", currentCar.getPurchaseType());
			
			// The one dealer number fills both suppliedByRetailer and servicedByRetailer; with no
			// retailer both keys are left out.
			if (currentCar.getRetailer() != null) {
				JSONObject retailerObject = new JSONObject();
				parent.put("suppliedByRetailer", currentCar.getRetailer().getDealerNo());
				parent.put("servicedByRetailer", currentCar.getRetailer().getDealerNo());
			}
			
			JSONObject jsonCarDetails = new JSONObject();
			jsonCarDetails.put("registrationNumber",
					carDetails.getRegistrationNumber());
			jsonCarDetails.put("model", carDetails.getModel());
			// derivative, fuelType and transmission are sent as JSON null when missing. Other null
			// fields, such as vin, are dropped by put and absent from the body.
			jsonCarDetails
					.put("derivative",
							carDetails.getDerivative() != null ? carDetails
									.getDerivative() : JSONObject.NULL);
			jsonCarDetails.put("registrationDate",
					carDetails.getRegistrationDate());
			jsonCarDetails
					.put("fuelType",
							carDetails.getFuelType() != null ? carDetails
									.getFuelType() : JSONObject.NULL);
			jsonCarDetails.put("vin", carDetails.getVin());
			jsonCarDetails.put("year", carDetails.getYear());
			jsonCarDetails.put("engineCapacity",
					carDetails.getEngineCapacity());
			jsonCarDetails.put("transmission", carDetails.getTransmission() != null ? carDetails.getTransmission(): JSONObject.NULL);
			parent.put("carDetails", jsonCarDetails);

		} catch (JSONException e) {
			Log.e("Error while creating json", e);
		}
	}

	@Override
	public byte[] getPayload() {
		byte[] payload = new byte[0];
		if (parent != null) {
			payload = parent.toString().getBytes();
		}
		return payload;
	}
	
}
