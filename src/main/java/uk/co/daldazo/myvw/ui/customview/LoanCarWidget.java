/*
 * Collects the driver details needed for a loan car: date of birth, licence type, years the
 * licence has been held, penalty points, disqualification and claims. Construction inflates the
 * form and pre-fills the birth date from the user profile. When the shared BookServiceDataHolder
 * already holds a birth date, construction restores every field from it instead. The birth date is
 * chosen through a date dialog and checked against an eighteen-year cutoff both when it is picked
 * and in validate. validateWidget must pass before the form writes its values back to the holder,
 * which is where the next construction reads them from.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.Utils;

public class LoanCarWidget extends FrameLayout {

    /**
     * Years subtracted from today to build the birth-date cutoff mEighteenYearsAgo.
     */
    private final int MAX_YEARS_OLD = 18;
    private Context mContext;

    private VWFormSpinner mLicenceTypeSpinner, mLicenceHeldForSpinner, mDisqualifiedSpinner;
    private VWFormInputField mDateOfBirthField, mPointsField, mClaimsField;
    private ArrayAdapter<CharSequence> mLicenseHeldForAdapter, mLicenseTypeAdapter, mDisqualifiedAdapter;

    /**
     * mEighteenYearsAgo is the latest birth date accepted; mPickedDOB is the current choice, shown
     * in the field and saved to the holder on success.
     */
    private Date mEighteenYearsAgo, mPickedDOB;
    private BookServiceDataHolder mHolder;
    /**
     * Year counts in the same order as the held-for spinner labels: the value at a spinner
     * position is what gets stored, and restore searches this array to find the position again.
     */
    private int[] mLicenseHeldForValues;


    public LoanCarWidget(Context context) {
        super(context);
        init();
    }

    public LoanCarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoanCarWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoanCarWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {

        mContext = getContext();
        inflate(mContext, R.layout.snippet_loan_car, this);

        mHolder = BookServiceDataHolder.getInstance();
        mDateOfBirthField = (VWFormInputField) findViewById(R.id.courtesy_car_dob);
        mLicenceTypeSpinner = (VWFormSpinner) findViewById(R.id.courtesy_car_licence_type);
        mLicenceHeldForSpinner = (VWFormSpinner) findViewById(R.id.courtesy_car_licence_held_for);
        mPointsField = (VWFormInputField) findViewById(R.id.courtesy_car_points);
        mDisqualifiedSpinner = (VWFormSpinner) findViewById(R.id.courtesy_car_disqualified);
        mClaimsField = (VWFormInputField) findViewById(R.id.courtesy_car_claims);
        UserProfile userProfile = BookServiceDataHolder.getInstance().getUserProfile();
        // Defaults to now so the field and dialog have a date even when the profile has none or it
        // fails to parse; a date of today then fails the age check in validate.
        mPickedDOB = new Date();

        if (!Utils.isNullOrEmpty(userProfile.getDateOfBirth())) {
            Date dob = DateUtils.getFormattedDate(userProfile.getDateOfBirth());
            if (dob != null) {
                mPickedDOB = dob;
            }
        }
        setDateOfBirthField(mPickedDOB);

        EditText editText = mDateOfBirthField.getEditText();
        // Not focusable, so a tap opens the date dialog instead of the keyboard, and the text is
        // only set through setDateOfBirthField.
        editText.setFocusable(false);
        editText.setClickable(true);
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDateOfRegistrationClick();
            }
        });
        // Limits points and claims to at most two characters before validateWidget parses them
        // with Integer.parseInt.
        mPointsField.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        mClaimsField.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        Resources res = getResources();
        String[] licenseTypeValues = res.getStringArray(R.array.courtesy_car_license_type);
        String[] licenseHeldForKeys = res.getStringArray(R.array.courtes_car_license_held_for);
        String[] disqualifiedKeys = res.getStringArray(R.array.yes_no);
        mLicenseHeldForValues = res.getIntArray(R.array.courtesy_car_license_held_for_values);

        mLicenseTypeAdapter = getArrayAdapter(licenseTypeValues);
        mLicenseHeldForAdapter = getArrayAdapter(licenseHeldForKeys);
        mDisqualifiedAdapter = getArrayAdapter(disqualifiedKeys);
        mLicenceTypeSpinner.setAdapter(mLicenseTypeAdapter);
        mLicenceHeldForSpinner.setAdapter(mLicenseHeldForAdapter);
        mDisqualifiedSpinner.setAdapter(mDisqualifiedAdapter);

        // Latest date of birth accepted for a driver of at least eighteen
        Calendar eighteenAgo = Calendar.getInstance();
        eighteenAgo.setTime(new Date());
        // The hour, minute and second are zeroed, then eighteen years are taken off and one day
        // added. A birth date on the same calendar day eighteen years back is therefore before the
        // cutoff and accepted, while one a day later is after it and rejected.
        eighteenAgo.set(Calendar.HOUR, 0);
        eighteenAgo.set(Calendar.MINUTE, 0);
        eighteenAgo.set(Calendar.SECOND, 0);
        eighteenAgo.add(Calendar.YEAR, -MAX_YEARS_OLD);
        eighteenAgo.add(Calendar.DAY_OF_YEAR, 1);

        mEighteenYearsAgo = eighteenAgo.getTime();

        // A stored birth date means the form was filled before; it overrides the profile date and
        // restores the other fields too.
        if (mHolder.getDob() != null) {
            mPickedDOB = mHolder.getDob();
            setDateOfBirthField(mPickedDOB);
            mPointsField.setText("" + mHolder.getLoanLicensePoints());
            mClaimsField.setText("" + mHolder.getLoanClaims());

            boolean isDisqualified = mContext.getString(R.string.yes).equals(mHolder.isLoanDisqualification());
            // Position 1 is chosen only when the stored text equals the yes string, otherwise
            // position 0.
            mDisqualifiedSpinner.setSelection(isDisqualified ? 1 : 0);

            int heldYears = mHolder.getLoanLicenseAge();
            // Finds the stored year count in mLicenseHeldForValues; with no match the spinner
            // keeps its default position. Example: values {0, 1, 3} and a stored 3 select position
            // 2.
            for (int i = 0; i < mLicenseHeldForValues.length; i++) {
                if (heldYears == mLicenseHeldForValues[i]) {
                    mLicenceHeldForSpinner.setSelection(i);
                    break;
                }
            }

            String type = mHolder.getLoadLicenseType();
            // Matches the stored type against the spinner labels, since validateWidget stores the
            // selected label text itself.
            for (int i = 0; i < licenseTypeValues.length; i++) {
                if (type.equals(licenseTypeValues[i])) {
                    mLicenceTypeSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Uses one layout for the closed spinner and another for its drop-down rows.
     */
    private ArrayAdapter<CharSequence> getArrayAdapter(String[] data) {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mContext, R.layout.vw_spinner_item, data);
        adapter.setDropDownViewResource(R.layout.vw_spinner_dropdown_item);
        return adapter;
    }


    /**
     * Opens a date picker starting at the current birth date, limited to dates between a fixed
     * lower bound and now.
     */
    private void onDateOfRegistrationClick() {
        Calendar calendar = Calendar.getInstance();

        if (mPickedDOB != null) {
            calendar.setTime(mPickedDOB);
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                picked.set(Calendar.YEAR, year);
                picked.set(Calendar.MONTH, monthOfYear);
                picked.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                mPickedDOB = picked.getTime();

                // The age check runs on each pick so the error shows at once, but the date is
                // stored and displayed even when it fails; validate repeats the check.
                if (mPickedDOB.after(mEighteenYearsAgo)) {
                    mDateOfBirthField.setError(mContext.getString(R.string.you_must_be_eighteen_years_age));
                    mDateOfBirthField.setErrorVisibility(View.VISIBLE);
                } else {
                    mDateOfBirthField.setErrorVisibility(View.GONE);
                }

                setDateOfBirthField(mPickedDOB);

            }
        }, year, month, day);

        // The same calendar is reused for the lower bound, after its year, month and day were
        // already read for the dialog's starting date.
        calendar.set(Calendar.YEAR, 1938);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());

        dialog.show();
    }


    /**
     * The quoted %s passes through SimpleDateFormat as literal text, so a date on the 3rd first
     * becomes 3%s followed by the month and year. String.format then replaces %s with the suffix
     * DateUtils returns for 3.
     */
    public void setDateOfBirthField(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);


        int _dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        String format = "d'%s' MMMM yyyy";
        String value = new SimpleDateFormat(format).format(date);

        String formatter = DateUtils.getDayOfMonthSuffix(_dayOfMonth);
        String formattedDate = String.format(value, formatter);

        mDateOfBirthField.setText(formattedDate);
    }

    /**
     * Writes the form into the holder only after validate passes, so a failed call leaves the
     * holder unchanged.
     */
    public boolean validateWidget() {

        if (!validate()) {
            return false;
        }

        boolean isDisqualified = mDisqualifiedSpinner.getSelectedItem().toString().equalsIgnoreCase(mContext.getString(R.string.yes));
        int heldIdx = mLicenceHeldForSpinner.getSpinner().getSelectedItemPosition();
        // The spinner position indexes mLicenseHeldForValues directly, so the label and value
        // arrays must match in length and order.
        int licensHeldYearsAmount = mLicenseHeldForValues[heldIdx];
        String licenceType = mLicenceTypeSpinner.getSelectedItem().toString();

        mHolder.setLoanClaims(Integer.parseInt(mClaimsField.getText()));
        mHolder.setLoanDisqualification((isDisqualified ? mContext.getString(R.string.yes) : mContext.getString(R.string.no)));
        mHolder.setLoadLicenseType(licenceType);
        mHolder.setLoanLicenseAge(licensHeldYearsAmount);
        mHolder.setLoanLicensePoints(Integer.parseInt(mPointsField.getText()));
        mHolder.setDob(mPickedDOB);
        return true;
    }


    /**
     * Checks every field without stopping at the first failure, so all errors show together; the
     * licence type and disqualified spinners are not checked.
     */
    private boolean validate() {
        boolean isValid = true;

        if (mPickedDOB == null || mPickedDOB.after(mEighteenYearsAgo)) {
            isValid = false;
            mDateOfBirthField.setError(mContext.getString(R.string.you_must_be_eighteen_years_age));
            mDateOfBirthField.setErrorVisibility(View.VISIBLE);
        } else {
            mDateOfBirthField.setErrorVisibility(View.GONE);
        }

        // The held-for spinner counts as unanswered while its selected label equals the
        // please-select text.
        if (mLicenceHeldForSpinner.getSelectedItem().toString().equals(mContext.getString(R.string.please_select))) {
            isValid = false;
            mLicenceHeldForSpinner.setError(mContext.getString(R.string.please_complete));
        } else {
            mLicenceHeldForSpinner.setError(null);
        }

        if (Utils.isNullOrEmpty(mPointsField.getText())) {
            isValid = false;
            mPointsField.setError(mContext.getString(R.string.please_complete));
            mPointsField.setErrorVisibility(View.VISIBLE);
        } else {
            mPointsField.setErrorVisibility(View.GONE);
        }

        if (Utils.isNullOrEmpty(mClaimsField.getText())) {
            isValid = false;
            mClaimsField.setError(mContext.getString(R.string.please_complete));
            mClaimsField.setErrorVisibility(View.VISIBLE);
        } else {
            mClaimsField.setErrorVisibility(View.GONE);
        }
        return isValid;
    }

}
