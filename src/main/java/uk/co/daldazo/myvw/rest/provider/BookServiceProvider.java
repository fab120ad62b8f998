/*
 * Builds the JSON body of a service booking from a BookServiceDataHolder. It covers car and
 * retailer details, service plan and warranty flags, customer details, chosen work and notes, the
 * convenience option with collection and delivery addresses, and the loan answers. init fills
 * parent and getPayload serialises it, giving an empty byte array if init has not run. org.json's
 * put drops a key whose value is Java null, so fields that must always appear are written as
 * JSONObject.NULL. Every exception is caught, so a failure part-way leaves only the keys put
 * before it.
 */
package uk.co.daldazo.myvw.rest.provider;

import android.text.TextUtils;

import java.util.Date;

import org.json.JSONObject;

import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.CurrentCar;
import uk.co.daldazo.myvw.model.cars.ServicePlan;
import uk.co.daldazo.myvw.model.service.Address;
import uk.co.daldazo.myvw.model.service.ConvenienceOption;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.Log;

public class BookServiceProvider extends VWProvider<BookServiceDataHolder> {
	private JSONObject parent;

	@Override
	public void init(BookServiceDataHolder dataHolder) {
		parent = new JSONObject();

		try {
			CurrentCar currentCar = dataHolder.getCar();
			CarDetails carDetails = currentCar.getCarDetails();

			parent.put("dealerNumber", currentCar.getRetailer().getDealerNo());
			parent.put("registrationNumber",
					carDetails.getRegistrationNumber());
			parent.put("derivative", carDetails.getDerivative());
			parent.put("fuelType", carDetails.getFuelType());
			parent.put("transmission", carDetails.getTransmission());
			parent.put("model", carDetails.getModel());
			parent.put("year", carDetails.getYear());
			parent.put("engineCapacity", carDetails.getEngineCapacity());
			parent.put("engineNumber", carDetails.getEngineNumber());
			parent.put("mileage", dataHolder.getApproximateMillage());
			parent.put("vehicleIdentificationNumber", carDetails.getVin());
			// DateUtils parses the stored registration date string to a Date, and it is re-emitted
			// in yyyy-MM-dd form.
			Date registrationDate = DateUtils.getFormattedDate(carDetails
					.getRegistrationDate());
			parent.put(
					"registrationDate",
					DateUtils.getFormattedDate(registrationDate,
							"yyyy-MM-dd"));
			// hasServicePlan depends on whether the DAO finds a stored plan for this car's id, not
			// on the data holder.
			ServicePlan plan = CarDaoImpl.getInstance().getServicePlanByCarId(
					currentCar.getId()).proceed();
			parent.put("hasServicePlan", plan != null);
			parent.put("requiresDOB", false);
			parent.put("hasWarranty", dataHolder.isHaveExtendedWarranty());
			String leasedCompanyName = dataHolder.getLeasedCompanyName();
			// isLeased follows the lease company name: null or "" sends false, and any other name
			// sends true. A null name also omits the leaseCompany key entirely.
			parent.put("isLeased", !TextUtils.isEmpty(leasedCompanyName));
			parent.put("leaseCompany", leasedCompanyName);

			UserProfile userProfile = dataHolder.getUserProfile();
			parent.put("phoneNumber", userProfile.getPhone());
			parent.put("title", userProfile.getTitle());
			parent.put("firstName", userProfile.getFirstName());
			parent.put("lastName", userProfile.getSurname());
			parent.put("emailAddress", userProfile.getEmail());
			parent.put("workOption", dataHolder.getSelectedWorks(dataHolder.getWorkOptions()));

			parent.put("otherChecks", dataHolder.getOtherChecksNote());
			parent.put("additionalInformation", BookServiceDataHolder.getInstance().getAdditionalComments());

			ConvenienceOption selectedConvenienceOption = dataHolder.getSelectedConvenienceOption();
			parent.put("collection",
					selectedConvenienceOption.isRequiresCollection());
			parent.put("collectionOption", selectedConvenienceOption.getId());
			parent.put("collectionOptionPrice", selectedConvenienceOption.getPrice());
			parent.put(
					"collectionDate",
					DateUtils.getFormattedDate(dataHolder.getSelectedDate(),
							"yyyy-MM-dd"));
			parent.put("collectionTime", dataHolder.getSelectedTime());

			// When collection is required, the address the user entered wins, and the profile's
			// address is the fallback when none was entered.
			if (selectedConvenienceOption.isRequiresCollection()) {
				Address collectionAddress = dataHolder.getCollectionAddress();
				if(collectionAddress==null){
					parent.put("collectionPostcode",userProfile.getPostcode());
					parent.put("collectionHouseNumber", userProfile.getHouseNumber());
					parent.put("collectionAddress1", userProfile.getStreet());
					parent.put("collectionAddress2", userProfile.getStreet2());
					parent.put("collectionCity", userProfile.getCity());
					parent.put("collectionCounty", userProfile.getCounty());

				} else {
					parent.put("collectionPostcode", collectionAddress.getPostcode());
					parent.put("collectionHouseNumber", collectionAddress.getHouseNumber());
					parent.put("collectionAddress1", collectionAddress.getStreet());
					parent.put("collectionAddress2", collectionAddress.getStreet2());
					parent.put("collectionCity",collectionAddress.getCity());
					parent.put("collectionCounty", collectionAddress.getCounty());
				}

			} else {
				// Without collection the six address keys are still sent, explicitly null, so the
				// body keeps the same shape either way.
				parent.put("collectionPostcode", JSONObject.NULL);
				parent.put("collectionHouseNumber", JSONObject.NULL);
				parent.put("collectionAddress1", JSONObject.NULL);
				parent.put("collectionAddress2", JSONObject.NULL);
				parent.put("collectionCity",JSONObject.NULL);
				parent.put("collectionCounty", JSONObject.NULL);
			}

			parent.put("delivery",
					selectedConvenienceOption.isRequiresDelivery());
			// Delivery mirrors collection: the entered return address is used when present,
			// otherwise the profile address. All six keys are null when delivery is not required.
			Address returnAddress = dataHolder.getReturnAddress();

			if (selectedConvenienceOption.isRequiresDelivery()) {
				if(returnAddress == null){
					parent.put("deliveryPostcode", userProfile.getPostcode());
					parent.put("deliveryHouseNumber", userProfile.getHouseNumber());
					parent.put("deliveryAddress1", userProfile.getStreet());
					parent.put("deliveryAddress2", userProfile.getStreet2());
					parent.put("deliveryCity", userProfile.getCity());
					parent.put("deliveryCounty", userProfile.getCounty());

				} else {
					parent.put("deliveryPostcode", returnAddress.getPostcode());
					parent.put("deliveryHouseNumber", returnAddress.getHouseNumber());
					parent.put("deliveryAddress1", returnAddress.getStreet());
					parent.put("deliveryAddress2", returnAddress.getStreet2());
					parent.put("deliveryCity", returnAddress.getCity());
					parent.put("deliveryCounty"	, returnAddress.getCounty());
				}
			} else {
				parent.put("deliveryPostcode", JSONObject.NULL);
				parent.put("deliveryHouseNumber", JSONObject.NULL);
				parent.put("deliveryAddress1", JSONObject.NULL);
				parent.put("deliveryAddress2", JSONObject.NULL);
				parent.put("deliveryCity", JSONObject.NULL);
				parent.put("deliveryCounty", JSONObject.NULL);
			}
			// Constant values: orderNumber null, editMode false and personalDetailsPopulated true,
			// whatever the data holder holds.
			parent.put("orderNumber", JSONObject.NULL);
			parent.put("editMode", false);

			parent.put("personalDetailsPopulated", true);
			parent.put("pc", JSONObject.NULL);
			parent.put("pc_dym", JSONObject.NULL);
			parent.put("registrationLookupError", JSONObject.NULL);
			parent.put("registrationLookupErrorMessage", JSONObject.NULL);
			parent.put("dob",DateUtils.getFormattedDate(dataHolder.getDob(), "yyyy-MM-dd"));
			parent.put("dateToValidateAgainst", JSONObject.NULL);
			parent.put("loanLicenseType", dataHolder.getLoadLicenseType());
			parent.put("loanLicenseAge", dataHolder.getLoanLicenseAge());
			// -1 marks an unanswered count and is sent as JSON null, so 0 points goes out as 0 but
			// -1 as null. loanClaims below follows the same rule.
			parent.put("loanPoints", dataHolder.getLoanLicensePoints()==-1 ? JSONObject.NULL : dataHolder.getLoanLicensePoints());
			parent.put("loanDisqualification", dataHolder.isLoanDisqualification());
			parent.put("loanClaims", dataHolder.getLoanClaims() ==-1 ? JSONObject.NULL : dataHolder.getLoanClaims());


		} catch (Exception e) {
			Log.e("Error while creating json", e);
		}
	}

	@Override
	public byte[] getPayload() {
		byte[] payload = new byte[0];
		if (parent != null) {
			// Serialised with the platform default charset.
			payload = parent.toString().getBytes();
		}
		return payload;
	}
}
