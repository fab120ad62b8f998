/*
 * Builds a vertical address form in code and moves values between it and the model types.
 * bindValues fills the fields from separate strings or from a UserProfile, getAddress copies them
 * into a new Address, and validateFields checks the required ones and shows inline errors. init
 * runs from every constructor and creates all six fields, so the getters and setters work as soon
 * as the widget exists. The same length limits cap typing through input filters and set the upper
 * bound in validation.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.service.Address;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.ui.utils.FormValidator;

/**
 * Address form of six {@link VWFormInputField}s: house number, address lines 1 and 2, town, county
 * and postcode.
 */
public class AddressFormWidget extends LinearLayout {

    /**
     * Maximum character counts. Each one is used both as the field's input filter and as the upper
     * bound checked in validateFields.
     */
    private static final int HOUSE_NO_MAX_LENGTH = 25;
    private static final int ADDRESS_MAX_LENGTH = 60;
    private static final int POST_CODE_MAX_LENGTH = 10;

    private VWFormInputField mHouseNoField;
    private VWFormInputField mAddress1Field;
    private VWFormInputField mAddress2Field;
    private VWFormInputField mTownField;
    private VWFormInputField mCountyField;
    private VWFormInputField mPostCodeField;

    public AddressFormWidget(Context context) {
        super(context);
        init();
    }

    public AddressFormWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddressFormWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // Fields are added in display order, top to bottom.
        mHouseNoField = addField(R.string.address_house_number, HOUSE_NO_MAX_LENGTH);
        mAddress1Field = addField(R.string.address_line_1, ADDRESS_MAX_LENGTH);
        mAddress2Field = addField(R.string.address_line_2, ADDRESS_MAX_LENGTH);
        mTownField = addField(R.string.address_town, ADDRESS_MAX_LENGTH);
        mCountyField = addField(R.string.address_county, ADDRESS_MAX_LENGTH);
        mPostCodeField = addField(R.string.post_code, POST_CODE_MAX_LENGTH);
        // Runs after addField, so it replaces the word-capitalising input type with all-capitals
        // for the postcode.
        mPostCodeField.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    }

    private VWFormInputField addField(int labelResId, int maxLength) {
        VWFormInputField field = new VWFormInputField(getContext());
        field.setLabel(getContext().getString(labelResId));
        field.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // The length filter stops input beyond the limit, including text set through setText.
        field.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A 12dp gap below every field, converted to pixels for the screen's density.
        params.bottomMargin = VWFormInputField.dpToPx(getContext(), 12);
        addView(field, params);
        return field;
    }

    /**
     * Fills the fields with the address of the user profile.
     */
    public void bindValues(UserProfile userProfile) {
        // A null profile leaves whatever the fields already hold.
        if (userProfile == null) {
            return;
        }
        bindValues(userProfile.getHouseNumber(), userProfile.getStreet(), userProfile.getStreet2(),
                userProfile.getCity(), userProfile.getCounty(), userProfile.getPostcode());
    }

    public void bindValues(String houseNo, String address1, String address2, String town, String county, String postCode) {
        setHouseNo(houseNo);
        setAddress1(address1);
        setAddress2(address2);
        setTown(town);
        setCounty(county);
        setPostCode(postCode);
    }

    /**
     * @return a new Address holding the entered values
     */
    public Address getAddress() {
        // Builds a fresh Address on each call, so later edits to the form do not change it.
        Address address = new Address();
        address.setHouseNumber(getHouseNo());
        address.setStreet(getAddress1());
        address.setStreet2(getAddress2());
        address.setCity(getTown());
        address.setCounty(getCounty());
        address.setPostcode(getPostCode());
        return address;
    }

    /**
     * Validates the required fields (house number, address line 1, town, postcode) and shows their errors.
     *
     * @param houseNoOptional true if an empty house number is accepted
     * @return true if every field is valid
     */
    public boolean validateFields(boolean houseNoOptional) {
        boolean isValid = true;
        // With the optional flag, a blank or whitespace-only house number counts as valid and its
        // error is cleared. Any non-blank value is still checked.
        if (houseNoOptional && getHouseNo().trim().isEmpty()) {
            mHouseNoField.setErrorVisibility(GONE);
        } else {
            // Uses &= rather than && so every field is validated and shows its own error, even
            // after an earlier one has failed.
            isValid &= validateField(mHouseNoField, FormValidator.isAlphaNumericBoundedStringValid(getHouseNo(), 0, HOUSE_NO_MAX_LENGTH));
        }
        isValid &= validateField(mAddress1Field, FormValidator.isAlphaNumericBoundedStringValid(getAddress1(), 0, ADDRESS_MAX_LENGTH));
        isValid &= validateField(mTownField, FormValidator.isAlphaNumericBoundedStringValid(getTown(), 0, ADDRESS_MAX_LENGTH));
        isValid &= validateField(mPostCodeField, FormValidator.isValidPostCode(getPostCode()));
        return isValid;
    }

    private boolean validateField(VWFormInputField field, boolean isValid) {
        if (isValid) {
            field.setErrorVisibility(GONE);
            return true;
        }
        String label = field.getLabel().toLowerCase();
        // The message depends on the trimmed text: blank gives the please-complete text, otherwise
        // the please-enter-valid text, each formatted with the lowercased label. For example, an
        // empty town field gets the complete message with its label in lower case.
        int messageResId = field.getText().trim().isEmpty() ? R.string.please_complete_formatted : R.string.please_enter_valid_formatted;
        field.setError(getContext().getString(messageResId, label));
        field.setErrorVisibility(VISIBLE);
        return false;
    }

    public String getHouseNo() {
        return mHouseNoField.getText();
    }

    public String getAddress1() {
        return mAddress1Field.getText();
    }

    public String getAddress2() {
        return mAddress2Field.getText();
    }

    public String getTown() {
        return mTownField.getText();
    }

    public String getCounty() {
        return mCountyField.getText();
    }

    public String getPostCode() {
        return mPostCodeField.getText();
    }

    public void setHouseNo(String houseNo) {
        mHouseNoField.setText(houseNo);
    }

    public void setAddress1(String address1) {
        mAddress1Field.setText(address1);
    }

    public void setAddress2(String address2) {
        mAddress2Field.setText(address2);
    }

    public void setTown(String town) {
        mTownField.setText(town);
    }

    public void setCounty(String county) {
        mCountyField.setText(county);
    }

    public void setPostCode(String postCode) {
        mPostCodeField.setText(postCode);
    }

    /**
     * Only these three fields are exposed directly. The others are reached through their text
     * getters and setters.
     */
    public VWFormInputField getHouseNoField() {
        return mHouseNoField;
    }

    public VWFormInputField getAddress1Field() {
        return mAddress1Field;
    }

    public VWFormInputField getPostCodeField() {
        return mPostCodeField;
    }
}
