/*
 * Validation helpers for the app's forms, covering registration and order numbers, car display
 * names, passwords, email, postcodes, phone numbers, names, addresses and car details. Most
 * methods return either a localized error message read from the Context's resources, with null
 * meaning the input passed, or a plain boolean. The field-bound variants also write that message
 * into a VWFormInputField and show or hide its error. The order-number and car-name checks read
 * the stored cars through CarDaoImpl, so their result depends on what is already saved. Checks run
 * in a fixed order and the first failure decides the message, except in
 * validateCarDetailsForAddCar, where the last failing check's message is kept.
 */
package uk.co.daldazo.myvw.ui.utils;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.Car;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.OrderedCar;
import uk.co.daldazo.myvw.model.service.Address;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.Utils;

public class FormValidator {

	/**
	 * Upper bound on the model and derivative lengths in validateCarDetailsForAddCar.
	 */
	public static final int MAX_FIELD_LENGTH = 50;
	public static final int STARTING_YEAR = 1938;
	public static final int MAX_CAR_NAME_LENGTH = 50;
	public static final int MAX_ENGINE_SIZE_LENGTH = 3;
	public static final int MAX_YEARS = 50;
	/**
	 * Length cap that isValidEmail applies on top of the regex.
	 */
	public static final int EMAIL_MAX_LENGHT = 255;
	/**
	 * Letters and digits only, of any length; validateRegistrationNumber rejects empty values and
	 * limits the length separately.
	 */
	private static final String REG_NUMBER_PATTERN = "^[a-zA-Z0-9]*$";
	/**
	 * Zero to ten digits, but empty input is rejected before this is tried, so in effect 1 to 10
	 * digits pass.
	 */
	private static final String ORDER_NUMBER_PATTERN = "^[0-9]{0,10}$";
	private static final String REG_CAR_NAME_PATTERN = "^[a-zA-Z0-9 ,.?!%&()@$-_:;']*$";
	private static final String REG_EMAIL_PATTERN = "[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?";
	public static final String ADDRESS_1_PATTERN = ".{0,60}$";
	/**
	 * The three partial password patterns are tried one at a time so that a specific message can
	 * be shown before the combined PASS_PATTERN check.
	 */
	public static final String PASS_PATTERN_CONTAINS_UPPER_CASE = "^(?=.*[A-Z]).*$";
	public static final String PASS_PATTERN_CONTAINS_NUMBER = "^(?=.*[0-9]).*$";
	public static final String PASS_PATTERN_LENGTH = "^.{8,20}$";
	/**
	 * Needs a digit, a lowercase letter and an uppercase letter, no whitespace, and 8 to 20
	 * characters in all.
	 */
	public static final String PASS_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,20}$";
	public static final String POST_CODE_PATTERN = "^([Gg][Ii][Rr] *[Aa]{2})|((([A-Za-z][0-9]{1,2})|(([A-Za-z][A-Ha-hJ-Yj-y][0-9]{1,2})|(([A-Za-z][0-9][A-Za-z])|([A-Za-z][A-Ha-hJ-Yj-y][0-9]?[A-Za-z])))) *[0-9][A-Za-z]{2}) *$";
	/**
	 * String.matches must match the whole input, so this only caps the length at 50 characters;
	 * '.' does not match line terminators, so multi-line text fails.
	 */
	public static final String FIRST_NAME_PATTERN = ".{0,50}$";
	public static final String LAST_NAME_PATTERN = ".{0,50}$";
	public static final String CITY_PATTERN = ".{0,60}$";
	public static final String HOUSE_NUMBER_PATTERN = ".{0,25}$";
	public static final String COUNTY_PATTERN = ".{0,60}$";
	/**
	 * Either a mobile form (+44 7xxx or 07xxx followed by six digits) or a landline with a
	 * bracketable area code, plus an optional '#' extension of 3 or 4 digits; for example "07123
	 * 456 789" matches the mobile branch.
	 */
	private static final String GENERIC_PHONE_NUMBER_PATTERN = "^((\\+44\\s?7\\d{3}|\\(?07\\d{3}\\)?)\\s?\\d{3}\\s?\\d{3})|(((\\(?0\\d{4}\\)?\\s?\\d{3}\\s?\\d{3})|(\\(?0\\d{3}\\)?\\s?\\d{3}\\s?\\d{4})|(\\(?0\\d{2}\\)?\\s?\\d{4}\\s?\\d{4}))(\\s?\\#(\\d{4}|\\d{3}))?)$";

	/**
	 * Input must not be null, since it is trimmed before any check; for example "AB12CDE" (7
	 * characters) returns null, while "AB12 CDE" returns the invalid message because it reaches 8
	 * characters.
	 */
	public static String validateRegistrationNumber(String input, Context context) {
		String customErrorMessage = null;
		Pattern pattern = Pattern.compile(REG_NUMBER_PATTERN);
		// The matcher runs on the trimmed text, so leading and trailing spaces never fail the
		// pattern.
		Matcher matcher = pattern.matcher(input.trim());

		if (Utils.isNullOrEmpty(input.trim())) {
			customErrorMessage = context.getString(R.string.empty_registration_number);
		} else if (input.trim().length() >= 8) {
			customErrorMessage = context.getString(R.string.invalid_registration_number);
		} else if (!matcher.matches()) {
			customErrorMessage = context.getString(R.string.invalid_registration_number);
		}

		return customErrorMessage;
	}

	/**
	 * Checks emptiness, then the digit format, and only then the database, so the lookup runs only
	 * for a well-formed number.
	 */
	public static String validateOrderNumber(String input, Context context) {
		String customErrorMessage = null;
		Pattern pattern = Pattern.compile(ORDER_NUMBER_PATTERN);
		Matcher matcher = pattern.matcher(input.trim());

		if (Utils.isNullOrEmpty(input.trim())) {
			customErrorMessage = context.getString(R.string.empty_order_number);
		} else if (!matcher.matches()) {
			customErrorMessage = context.getString(R.string.invalid_order_number);
		} else if (isOrderNumberUsed(input)) {
			customErrorMessage = context.getString(R.string.order_number_already_used);
		}

		return customErrorMessage;
	}

	/**
	 * Checks if the given order number is already in use by the list of added cars
	 *
	 * @param orderNumber - order number to validate
	 * @return true when order number is used and false if not
	 */
	public static boolean isOrderNumberUsed(String orderNumber) {
		// The cast through a raw List treats the DAO result as OrderedCar elements without
		// checking them; every stored ordered car is scanned.
		List<OrderedCar> orderedCars = (List<OrderedCar>) (List) CarDaoImpl.getInstance().getCars(OrderedCar.class).proceed();
		for (OrderedCar orderedCar : orderedCars) {
			// An exact, case-sensitive match against the stored order number.
			if (orderedCar.getOrderNumber().equals(orderNumber)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null or empty input gets the "please complete" message; whitespace-only input passes that
	 * first test but is empty after trimming, so it gets invalid_car_name instead.
	 */
	public static String validateDisplayName(String input, Context context) {
		if (Utils.isNullOrEmpty(input)) {
			return context.getString(R.string.please_complete_car_name);
		} else {
			input = input.trim();

			String customErrorMessage = null;
			Pattern pattern = Pattern.compile(REG_CAR_NAME_PATTERN);
			Matcher matcher = pattern.matcher(input);

			// Names longer than 20 characters after trimming are rejected here, before the
			// character pattern and the uniqueness lookup run.
			if (Utils.isNullOrEmpty(input) || input.length() > 20) {
				customErrorMessage = context.getString(R.string.invalid_car_name);
			} else if (!matcher.matches()) {
				customErrorMessage = context.getString(R.string.please_use_only_alphanumberic);
			} else if (!isCarNameUnique(input)) {
				customErrorMessage = context.getString(R.string.car_name_not_unique);
			}

			return customErrorMessage;

		}
	}

	/**
	 * @param carNameInput - the text input view to check for errors
	 * @return true if it's a valid car name or false otherwise.
	 */
	public static boolean isCarNameFieldValid(VWFormInputField carNameInput, Context context) {
		// The field's text is trimmed in place first, so the view shows exactly the value that was
		// validated.
		if (carNameInput.getText() != null) {
			carNameInput.setText(carNameInput.getText().trim());
		}
		String errorMessage = validateDisplayName(carNameInput.getText(), context);
		if (!Utils.isNullOrEmpty(errorMessage)) {
			carNameInput.setError(errorMessage);
			carNameInput.setErrorVisibility(View.VISIBLE);
			return false;
		} else {
			carNameInput.setErrorVisibility(View.GONE);
			return true;
		}
	}

	public static boolean isCarNameUnique(String carName) {
		List<Car> cars = (List<Car>) (List) CarDaoImpl.getInstance().getCars().proceed();

		for (Car car : cars) {
			// The comparison ignores case, so "golf" clashes with an existing car named "Golf".
			if (car.getDisplayName().equalsIgnoreCase(carName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks whether password field is valid or not. Validates length, uppercase chars and digits.
	 *
	 * @param passwordInputField - form input field to be validated
	 * @return true if the password field is valid, and false otherwise
	 */
	public static boolean validatePasswordField(VWFormInputField passwordInputField, Context context) {
		String customErrorMessage = null;

		String password = passwordInputField.getText();
		Pattern patternPass = Pattern.compile(PASS_PATTERN);
		Pattern patternPassLength = Pattern.compile(PASS_PATTERN_LENGTH);
		Pattern patternPassUpperCase = Pattern.compile(PASS_PATTERN_CONTAINS_UPPER_CASE);
		Pattern patternPassNumber = Pattern.compile(PASS_PATTERN_CONTAINS_NUMBER);

		// getText must not return null here, because the matchers are built before the empty
		// check.
		Matcher matcherPass = patternPass.matcher(password);
		Matcher matcherPassLength = patternPassLength.matcher(password);
		Matcher matcherPassUpperCase = patternPassUpperCase.matcher(password);
		Matcher matcherPassNumber = patternPassNumber.matcher(password);

		if (Utils.isNullOrEmpty(passwordInputField.getText())) {
			customErrorMessage = context.getString(R.string.please_choose_a_password);
		} else if (!matcherPassLength.matches()) {
			customErrorMessage = context.getString(R.string.password_must_contain_8_20_chars);
		} else if (!matcherPassUpperCase.matches()) {
			customErrorMessage = context.getString(R.string.password_must_contain_upper_letter);
		} else if (!matcherPassNumber.matches()) {
			customErrorMessage = context.getString(R.string.password_must_contain_number);
		} else if (!matcherPass.matches()) {
			customErrorMessage = context.getString(R.string.please_provide_a_valid_password);
		}

		if (customErrorMessage == null) {
			passwordInputField.setErrorVisibility(View.GONE);
		} else {
			passwordInputField.setError(customErrorMessage);
			passwordInputField.setErrorVisibility(View.VISIBLE);
		}

		return customErrorMessage == null;
	}

	/**
	 * Checks if given email address is valid based on the REG_EMAIL_PATTERN regex. An
	 * empty string or a null object is not considered to be a valid email address.
	 *
	 * @param email input email address as a {@link String} {@link CharSequence}
	 * @return true if email address is valid
	 */
	public static boolean isValidEmail(String email) {
		if (Utils.isNullOrEmpty(email)) return false;
		Pattern pattern = Pattern.compile(REG_EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(email);
		// Both the 255-character cap and a full regex match are required.
		return email.length() <= EMAIL_MAX_LENGHT && matcher.matches();
	}

	/**
	 * Applies the same combined rule as validatePasswordField, without touching any view.
	 */
	public static boolean isPasswordValid(String password) {
		if (Utils.isNullOrEmpty(password)) return false;
		return password.matches(PASS_PATTERN);
	}

	public static boolean isAlphaNumericBoundedStringValid(String string, int minLength, int maxLength) {
		if (Utils.isNullOrEmpty(string)) return false;
		// Builds the regex from the bounds and needs at least one letter or digit; for bounds 0
		// and 25, "12B" passes and "---" fails. Because empty input is rejected first, a minLength
		// of 0 in effect means 1.
		return string.matches("^(?=.*[a-zA-Z0-9]).{" + String.valueOf(minLength) + "," + String.valueOf(maxLength) + "}$");
	}

	public static boolean isValidPostCode(String postCode) {
		if (Utils.isNullOrEmpty(postCode)) return false;
		// The length is capped at 10 before the regex runs; for example "SW1A 1AA" is 8 characters
		// and matches.
		return postCode.length() <= 10 && postCode.matches(FormValidator.POST_CODE_PATTERN);
	}

	/**
	 * Uses the same pattern and 20-character cap as isValidPhoneNumber, so landline formats are
	 * accepted here too.
	 */
	public static boolean isValidMobile(String phoneNumber) {
		if (Utils.isNullOrEmpty(phoneNumber)) return false;
		return phoneNumber.length() <= 20 && phoneNumber.matches(GENERIC_PHONE_NUMBER_PATTERN);
	}

	public static boolean isValidPhoneNumber(String phoneNumber) {
		if (Utils.isNullOrEmpty(phoneNumber)) return false;
		return phoneNumber.length() <= 20 && phoneNumber.matches(GENERIC_PHONE_NUMBER_PATTERN);
	}

	public static boolean isValidSimplePhoneNumber(String phoneNumber) {
		if (Utils.isNullOrEmpty(phoneNumber)) return false;
		// Same pattern as isValidPhoneNumber but with no length cap.
		return phoneNumber.matches(GENERIC_PHONE_NUMBER_PATTERN);
	}

	public static boolean isValidFirstName(String name) {
		if (Utils.isNullOrEmpty(name)) return false;
		return name.matches(FIRST_NAME_PATTERN);
	}

	public static boolean isValidLastName(String lastname) {
		if (Utils.isNullOrEmpty(lastname)) return false;
		return lastname.matches(LAST_NAME_PATTERN);
	}

	/**
	 * @param title: the form title
	 * @return Title is valid and any of the drop down values has been selected
	 */
	public static boolean isValidTitle(String title, Context context) {
		if (Utils.isNullOrEmpty(title)) return false;
		String defaultTitleText = context.getString(R.string.please_select);
		// Rejects the placeholder text, compared ignoring case.
		return !title.equalsIgnoreCase(defaultTitleText);
	}

	/**
	 * Checks if car details are valid by checking the model, derivative, engine size, manufacturing year,
	 * fuel type and transmission.
	 *
	 * @param carDetails - car details to be validated
	 * @return true if the car details are valid or false otherwise
	 */
	public static boolean isValidCarDetails(CarDetails carDetails) {
		if (carDetails == null) return false;

		String brand = carDetails.getModel();
		String model = carDetails.getDerivative();
		Pattern pattern = Pattern.compile(REG_CAR_NAME_PATTERN);

		String engineSize = carDetails.getEngineCapacity();

		boolean isValid = true;
		// With &= each later line still runs after a failure, so every getter is called; the
		// result is true only if all six checks pass.
		isValid &= !Utils.isNullOrEmpty(brand) && pattern.matcher(brand).matches();
		isValid &= !Utils.isNullOrEmpty(model) && pattern.matcher(model).matches();
		isValid &= !Utils.isNullOrEmpty(carDetails.getFuelType());
		isValid &= !Utils.isNullOrEmpty(carDetails.getYear());
		isValid &= !Utils.isNullOrEmpty(carDetails.getTransmission());
		// For example "1.6" passes, while "1.60" fails the 3-character limit even though its value
		// is in range.
		isValid &= !Utils.isNullOrEmpty(engineSize) && engineSize.length() <= 3 && isEngineSizeValid(engineSize);

		return isValid;
	}

	public static boolean isEngineSizeValid(String engineSize) {
		if (Utils.isNullOrEmpty(engineSize)) return false;
		try {
			// Any string that parses and falls in 0.5 to 6 passes, for example "2"; text that does
			// not parse ends up returning false after the catch.
			float engineSizeFloat = Float.parseFloat(engineSize);
			return engineSizeFloat >= 0.5 && engineSizeFloat <= 6;
		} catch (NumberFormatException e) {
			// Do-nothing
		}
		return false;
	}

	public static boolean isValidPersonalDetails(UserProfile userProfile) {
		// The title, first name and surname are all checked with isValidFirstName, which needs
		// them to be non-empty and at most 50 characters; userProfile must not be null.
		return isValidFirstName(userProfile.getTitle()) &&
				isValidFirstName(userProfile.getFirstName()) &&
				isValidFirstName(userProfile.getSurname()) &&
				isValidEmail(userProfile.getEmail()) &&
				isValidPhoneNumber(userProfile.getPhone());
	}

	public static boolean isValidAddress(UserProfile userProfile) {
		return isAlphaNumericBoundedStringValid(userProfile.getHouseNumber(), 0, 25) &&
				isAlphaNumericBoundedStringValid(userProfile.getStreet(), 0, 60) &&
				isAlphaNumericBoundedStringValid(userProfile.getCity(), 0, 60) &&
				isValidPostCode(userProfile.getPostcode());
	}

	public static boolean isValidOSBAddress(Address address) {
		// Applies the same rules as isValidAddress, but to an Address.
		return isAlphaNumericBoundedStringValid(address.getHouseNumber(), 0, 25) &&
				isAlphaNumericBoundedStringValid(address.getStreet(), 0, 60) &&
				isAlphaNumericBoundedStringValid(address.getCity(), 0, 60) &&
				isValidPostCode(address.getPostcode());
	}

	/**
	 * Checks if car details used in the AddCar flow are valid. Returns an error message,
	 * if they are not and NULL otherwise.
	 *
	 * @param carDetails - car details to be validated
	 * @return returns an error message, if the car details are not valid and NULL otherwise
	 */
	public static String validateCarDetailsForAddCar(@NonNull CarDetails carDetails, @NonNull Context context) {

		String errorMessage = null;

		String yearProduction = carDetails.getYear();
		String model = carDetails.getModel();
		String registrationDate = carDetails.getRegistrationDate();
		String derivative = carDetails.getDerivative();
		String engineCapacity = carDetails.getEngineCapacity();
		String fuelType = carDetails.getFuelType();
		String transmissionType = carDetails.getTransmission();

		// Every check below runs, and each failure overwrites errorMessage; with an empty model
		// and an unknown fuel type, the fuel-type message is the one returned.
		boolean isValid = true;

		//year of production field
		if (Utils.isNullOrEmpty(yearProduction)) {
			isValid = false;
			errorMessage = context.getString(R.string.please_complete_year_of_manufacturer);
		} else if (context.getString(R.string.select).equalsIgnoreCase(yearProduction) || !NumberUtils.isDigits(yearProduction)) {
			isValid = false;
			errorMessage = context.getString(R.string.please_provide_year_of_manufacturer);
		}

		//model field
		if (Utils.isNullOrEmpty(model)) {
			isValid = false;
			errorMessage = context.getString(R.string.please_complete_model);
		} else if (model.length() > MAX_FIELD_LENGTH) {
			isValid = false;
			errorMessage = context.getString(R.string.please_provide_model);
		}

		//derivative field
		if (Utils.isNullOrEmpty(derivative)) {
			isValid = false;
			errorMessage = context.getString(R.string.please_complete_derivative);
		} else if (derivative.length() > MAX_FIELD_LENGTH) {
			isValid = false;
			errorMessage = context.getString(R.string.please_provide_derivative);
		}

		//registration date field
		if (Utils.isNullOrEmpty(registrationDate) || !DateUtils.isValidPastDate(registrationDate)) {
			isValid = false;
			errorMessage = context.getString(R.string.please_verify_your_vehicle_details);
		}

		//engine capacity field
		if (Utils.isNullOrEmpty(engineCapacity) || !isEngineSizeValid(engineCapacity)) {
			isValid = false;
			errorMessage = context.getString(R.string.please_verify_your_vehicle_details);
		}

		//fuel type field
		String[] fuelTypeList = context.getResources().getStringArray(R.array.arr_fuel_type_spinner);
		// The fuel type must not be the placeholder and must equal one of the spinner's resource
		// entries exactly, since List.contains uses case-sensitive equals.
		if (Utils.isNullOrEmpty(fuelType) || context.getString(R.string.please_select).equalsIgnoreCase(fuelType) || !Arrays.asList(fuelTypeList).contains(fuelType)) {
			isValid = false;
			errorMessage = context.getString(R.string.please_verify_your_vehicle_details);
		}

		//transmission type field
		String[] transmissionTypeList = context.getResources().getStringArray(R.array.arr_transmission_type_spinner);
		if (Utils.isNullOrEmpty(transmissionType) || context.getString(R.string.please_select).equalsIgnoreCase(transmissionType) || !Arrays.asList(transmissionTypeList).contains(transmissionType)) {
			isValid = false;
			errorMessage = context.getString(R.string.please_verify_your_vehicle_details);
		}

		//return errorMessage or NULL depending on the isValid status
		return isValid ? null : errorMessage;
	}

}
