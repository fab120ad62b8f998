/*
 * Collects the customer's title, first and last name, email and phone for one step of the service
 * booking flow run by BookServiceActivity. initViewControllers inflates the form from a ViewStub,
 * sets input filters, then fills the fields from the UserProfile kept in BookServiceDataHolder.
 * When the activity's next button fires, either directly or through the email keyboard's done
 * action, onNextButtonTapped validates every field. It writes the trimmed values into the profile
 * and stores it back in the holder only when all fields pass. Validation reads the chosen title by
 * spinner position from mTitlesArray, so that array must always match the spinner's adapter.
 */
package uk.co.daldazo.myvw.ui.fragment.service.booking;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.ui.activity.booking.BookServiceActivity;
import uk.co.daldazo.myvw.ui.customview.VWFormInputField;
import uk.co.daldazo.myvw.ui.customview.VWFormSpinner;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.utils.FormValidator;
import uk.co.daldazo.myvw.util.Utils;

public class BookServicePersonalDetailsFragment extends VWFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    private VWFormSpinner mTitleSpinner;
    private VWFormInputField mFirstNameInputField;
    private VWFormInputField mLastNameInputField;
    private VWFormInputField emailInputField;
    private VWFormInputField phoneInputField;
    private ViewStub personalDetailsViewStub;
    private View personalDetailsView;
    /**
     * Profile read from the shared holder; it may be null until a successful validation creates
     * one.
     */
    private UserProfile userProfile;
    /**
     * Backing array of the title spinner's adapter; it is replaced together with the adapter so
     * that spinner positions keep indexing it correctly.
     */
    private String[] mTitlesArray;

    private BookServiceActivity mActivity;

    public static BookServicePersonalDetailsFragment newInstance() {
        return new BookServicePersonalDetailsFragment();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_book_service_personal_details;
    }

    @Override
    public void initViewControllers(final View view, Bundle savedInstanceState) {
        VWAnalyticsTrackers.getInstance().trackState("service-booking/personal-details", "service-booking");
        // Assumes the host is BookServiceActivity; onEditorAction later uses it to advance the
        // flow.
        mActivity = (BookServiceActivity) getActivity();
        personalDetailsViewStub = (ViewStub) view.findViewById(R.id.personal_details_stub);
        // Inflation must come before bindUserProfile, because that method writes into the fields
        // this call looks up.
        inflatePersonalDetails(personalDetailsViewStub);
        userProfile = BookServiceDataHolder.getInstance().getUserProfile();
        bindUserProfile();
    }

    private void bindUserProfile(){
        // With no stored profile the fields stay empty and the spinner keeps the full title list.
        if(userProfile == null) { return; }

        phoneInputField.setText(userProfile.getPhone());
        emailInputField.setText(userProfile.getEmail());
        mLastNameInputField.setText(userProfile.getSurname());
        mFirstNameInputField.setText(userProfile.getFirstName());
        String title = userProfile.getTitle();

        // Only when a title is stored is the first list entry dropped and the adapter rebuilt, so
        // a four-entry resource list then shows three; the selection then moves to the
        // case-insensitive match, or stays at its default if none matches.
        if(!Utils.isNullOrEmpty(title)) {
            mTitlesArray = getTrimmedArray(mTitlesArray);
            final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), R.layout.vw_spinner_item, mTitlesArray);
            adapter.setDropDownViewResource(R.layout.vw_spinner_dropdown_item);
            mTitleSpinner.setAdapter(adapter);
            for (int i = 0; i < mTitlesArray.length; i++) {
                // The loop does not stop at a match, so if two entries match, the later one is
                // selected.
                if (title.equalsIgnoreCase(mTitlesArray[i])) {
                    mTitleSpinner.setSelection(i);
                }
            }
        }
    }

    private void inflatePersonalDetails(ViewStub personalDetailsViewStub) {
        personalDetailsView = personalDetailsViewStub.inflate();

        mTitleSpinner = (VWFormSpinner) personalDetailsView.findViewById(R.id.title_spinner);
        mTitlesArray = getResources().getStringArray(R.array.registration_titles);
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), R.layout.vw_spinner_item, mTitlesArray);
        adapter.setDropDownViewResource(R.layout.vw_spinner_dropdown_item);
        mTitleSpinner.setAdapter(adapter);

        mFirstNameInputField = (VWFormInputField) personalDetailsView.findViewById(R.id.first_name);
        mLastNameInputField = (VWFormInputField) personalDetailsView.findViewById(R.id.last_name);
        emailInputField = (VWFormInputField) personalDetailsView.findViewById(R.id.email);
        phoneInputField = (VWFormInputField) personalDetailsView.findViewById(R.id.home_phone);

        // One filter array instance is shared by both name fields, capping each at 50 characters.
        InputFilter[] textFilter = {
                new InputFilter.LengthFilter(50),
                Utils.getInputFilterRestrictedNumbers(true)
        };
        mFirstNameInputField.getEditText().setFilters(textFilter);
        mLastNameInputField.getEditText().setFilters(textFilter);

        InputFilter[] emailFilter = {
                new InputFilter.LengthFilter(FormValidator.EMAIL_MAX_LENGHT)
        };
        emailInputField.getEditText().setFilters(emailFilter);

        InputFilter[] phoneFilter = {
                new InputFilter.LengthFilter(20)
        };
        phoneInputField.getEditText().setFilters(phoneFilter);

        // Email is the last field, so its keyboard action routes to onEditorAction to advance the
        // booking.
        emailInputField.getEditText().setOnEditorActionListener(this);

        emailInputField.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Returns a copy without the first element, e.g. five entries become four, with source indices
     * 1..4 moved to 0..3; an empty input gives a negative size and throws
     * NegativeArraySizeException.
     */
    private String[] getTrimmedArray(String[] titlesArray){
        String[] trimmedArray = new String[titlesArray.length - 1];
        System.arraycopy(titlesArray,1,trimmedArray,0,trimmedArray.length);
        return  trimmedArray;
    }

    private boolean isValidPersonalDetails() {
        // Position lookup relies on mTitlesArray matching the adapter currently set on the
        // spinner.
        String title = mTitlesArray[mTitleSpinner.getSpinner().getSelectedItemPosition()];
        String firstName = mFirstNameInputField.getText().trim();
        String lastName = mLastNameInputField.getText().trim();
        String email = emailInputField.getText().trim();
        String homePhone = phoneInputField.getText().trim();


        // All fields are checked even after a failure, so every error shows at once; focus is
        // requested for first name, phone, then email, and the last of these that fails keeps
        // focus.
        boolean isValid = true;
        if(!FormValidator.isValidTitle(title, getContext())) {
            mTitleSpinner.setError(getString(R.string.please_select_title));
            mTitleSpinner.getLabelView().setTextColor(getResources().getColor(R.color.red));
            ((TextView)mTitleSpinner.getSpinner().getSelectedView()).setTextColor(getResources().getColor(R.color.red));
            isValid = false;
        } else {
            // The title error is cleared with setError(null), while the other fields hide their
            // error view instead.
            mTitleSpinner.setError(null);
        }
        if(!FormValidator.isValidFirstName(firstName)) {
            if(Utils.isNullOrEmpty(firstName))
                mFirstNameInputField.setError(String.format(getString(R.string.please_complete_formatted), mFirstNameInputField.getLabel().toLowerCase()));
            else
                mFirstNameInputField.setError(getString(R.string.please_enter_valid_name));

            mFirstNameInputField.setErrorVisibility(View.VISIBLE);
            mFirstNameInputField.getEditText().requestFocus();
            isValid = false;
        } else {
            mFirstNameInputField.setErrorVisibility(View.GONE);
        }

        // The last name uses the same validation rule and messages as the first name.
        if(!FormValidator.isValidFirstName(lastName)) {
            if(Utils.isNullOrEmpty(lastName))
                mLastNameInputField.setError(String.format(getString(R.string.please_complete_formatted), mLastNameInputField.getLabel().toLowerCase()));
            else
                mLastNameInputField.setError(getString(R.string.please_enter_valid_name));

            // Unlike the other fields, a failing last name does not take focus.
            mLastNameInputField.setErrorVisibility(View.VISIBLE);
            isValid = false;
        } else {
            mLastNameInputField.setErrorVisibility(View.GONE);
        }
        if(!FormValidator.isValidPhoneNumber(homePhone)) {
            if (Utils.isNullOrEmpty(homePhone))
                phoneInputField.setError(getString(R.string.please_complete_home_number));
            else
                phoneInputField.setError(getString(R.string.please_enter_valid_phone));

            phoneInputField.setErrorVisibility(View.VISIBLE);
            phoneInputField.getEditText().requestFocus();
            isValid = false;
        } else {
            phoneInputField.setErrorVisibility(View.GONE);
        }

        if(!FormValidator.isValidEmail(email)) {
            if (Utils.isNullOrEmpty(email))
                emailInputField.setError(String.format(getString(R.string.please_complete_formatted), emailInputField.getLabel().toLowerCase()));
            else
                emailInputField.setError(getString(R.string.please_enter_valid_email_address));

            emailInputField.setErrorVisibility(View.VISIBLE);
            emailInputField.getEditText().requestFocus();
            isValid = false;
        } else {
            emailInputField.setErrorVisibility(View.GONE);
        }

        // The profile is changed only when every field passes, creating one if none was loaded, so
        // a failed attempt leaves stored data untouched.
        if(isValid) {
            if(userProfile == null) { userProfile = new UserProfile(); }
            userProfile.setTitle(title);
            userProfile.setFirstName(firstName);
            userProfile.setSurname(lastName);
            userProfile.setEmail(email);
            userProfile.setPhone(homePhone);
        }

        return isValid;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done, next and go all trigger the activity's next button; returning true consumes the
        // action, while any other action returns false and gets default handling.
        if(actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_GO) {
            mActivity.nextButtonTapped();
            return true;
        }
        return false;
    }

    /**
     * The profile is written to the shared holder only on success, so later booking steps read
     * validated values.
     */
    @Override
    public boolean onNextButtonTapped() {
        boolean isValid = isValidPersonalDetails();
        if(isValid) { BookServiceDataHolder.getInstance().setUserProfile(userProfile); }
        return isValid;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
