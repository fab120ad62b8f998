/*
 * Drives a six-step service booking wizard inside one activity. Each step swaps a fragment into
 * R.id.content and keeps the toolbar title, the indicator, the footer text and the Next button in
 * step with currentOSBStepType. Next taps go through nextButtonTapped, which first asks the
 * visible fragment to accept the step through onNextButtonTapped. The move from appointment to
 * personal details is made only by presentPersonalDetails, and onBackPressed rolls the same UI
 * state back one step. The step is saved across recreation, and booking data is shared through the
 * BookServiceDataHolder singleton, which is cleared when the activity is destroyed.
 */
package uk.co.daldazo.myvw.ui.activity.booking;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.customview.VWIndicator;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.fragment.service.booking.BookServiceAppointmentFragment;
import uk.co.daldazo.myvw.ui.fragment.service.booking.BookServiceCarDetailsFragment;
import uk.co.daldazo.myvw.ui.fragment.service.booking.BookServiceConfirmationFragment;
import uk.co.daldazo.myvw.ui.fragment.service.booking.BookServicePersonalDetailsFragment;
import uk.co.daldazo.myvw.ui.fragment.service.booking.BookServiceRetailerDetailsFragment;
import uk.co.daldazo.myvw.ui.fragment.service.booking.BookServiceWorkSelectionFragment;
import uk.co.daldazo.myvw.ui.widget.TypefaceTextView;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

public class BookServiceActivity extends VWActivity implements View.OnClickListener {
	/**
	 * Intent extra key for a boolean flag read in getExtras; when the extra is absent the flag is
	 * false.
	 */
	public static final String KEY_CUSTOM_RETAILER = "custom_retailer";
	/**
	 * Bundle key under which the current step enum is saved in onSaveInstanceState and read back
	 * in initViewControllers.
	 */
	private static final String KEY_OSB_STEP_TYPE = "osb_step_type";
	/**
	 * Six-position step indicator in the toolbar; index 0 is VEHICLE and index 5 is SUMMARY, in
	 * the same order as OSBStepType.
	 */
	public VWIndicator formIndicator;
	public BookServiceDataHolder mBookServiceDataHolder;
	private View backButton;
	/**
	 * Step currently shown; null until the first call to nextButtonTapped adds the car details
	 * page. It decides which fragment tag nextButtonTapped looks up and which step onBackPressed
	 * rolls back to.
	 */
	private OSBStepType currentOSBStepType;
	private Button mFooterNextStepButton;
	private ImageView mFooterTickImage;
	private TypefaceTextView mFooterTextView;
	/**
	 * Set from the "_carId" extra; getExtras throws if it is null or empty.
	 */
	private String carId = null;
	private boolean mUsesCustomRetailer;
	/**
	 * Filled by the profile query callback; if it is already set when the result comes back, only
	 * the date of birth is copied into it.
	 */
	private UserProfile mUserProfile;

	@Override
	public void initViewControllers(Bundle savedInstanceState) {
		// On tablets only, the window takes the dialog layout parameters built by Utils.
		if (DeviceUtils.isTablet()) {
			Window window = this.getWindow();

			window.setAttributes(Utils.getDialogLayoutParams(this));
		}

		overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.activity_stand_still);
		mBookServiceDataHolder = BookServiceDataHolder.getInstance();
		// The profile arrives through a callback; a null result leaves both mUserProfile and the
		// data holder unchanged.
		UserProfileDaoImpl.getInstance().getUserProfile(new QueryResultCallback<UserProfile>() {

			@Override
			public void onQueryDone(UserProfile result) {
				if (result == null) {
					return;
				}

				// When mUserProfile already exists, only its date of birth is replaced, so other
				// fields already set on it are kept; that same object is then handed to the data
				// holder.
				if (mUserProfile == null) {
					mUserProfile = result;
				} else {
					mUserProfile.setDateOfBirth(result.getDateOfBirth());
				}
				BookServiceDataHolder.getInstance().setUserProfile(mUserProfile);
			}
		});

		// Restores the step saved in onSaveInstanceState; on a fresh start it stays null.
		if (savedInstanceState != null) {
			currentOSBStepType = (OSBStepType) savedInstanceState.getSerializable(KEY_OSB_STEP_TYPE);
		}

		RelativeLayout footer = (RelativeLayout) findViewById(R.id.service_booking_footer);
		mFooterTickImage = (ImageView) footer.findViewById(R.id.tick_image);
		mFooterTextView = (TypefaceTextView) footer.findViewById(R.id.text_view);
		mFooterNextStepButton = (Button) footer.findViewById(R.id.next_button);
		mFooterNextStepButton.setOnClickListener(this);
		// The Next button starts disabled; nextButtonTapped enables it again for the first page.
		setNextButton(false);

		// The car details fragment is looked up by its tag to tell a fresh start from a
		// recreation. If it is absent, nextButtonTapped runs with the step still null and adds it
		// as the first page.
		String tag = BookServiceCarDetailsFragment.class.getSimpleName();
		VWFragment lastFragment = (VWFragment) getSupportFragmentManager().findFragmentByTag(tag);
		if (lastFragment == null) {
			nextButtonTapped();
		}
	}

	/***
	 * OSB's toolbar is different from the standard toolbar
	 * so has a different layout and does not use the standard
	 * toolbar behaviour.
	 */
	@Override
	public void initToolBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setToolBarTitle(getString(R.string.book_service));
		toolbar.setContentInsetsAbsolute(0, 0);

		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			// Disable toggle of back arrow and logo on ActionBar
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		backButton = toolbar.findViewById(R.id.back);
		backButton.setOnClickListener(this);

		View cancel = toolbar.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);

		formIndicator = (VWIndicator) toolbar.findViewById(R.id.formIndicator);
		// Six positions, one for each OSBStepType value.
		formIndicator.setIndicatorCount(6, true);
		formIndicator.setVisibility(View.VISIBLE);

		// Reads the step restored in initViewControllers. When it is VEHICLE, the indicator, first
		// position and vehicle title are set here, because nextButtonTapped is skipped once the
		// car details fragment already exists.
		if (currentOSBStepType == OSBStepType.VEHICLE) {
			showIndicator(true);
			setCurrentIndicator(0);
			setToolBarTitle(getString(R.string.osb_vehicle_details));
		}
	}

	public void setToolBarTitle(String title) {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView textView = (TextView) toolbar.findViewById(R.id.title);
		textView.setText(title);
	}

	/**
	 * Visibility and listener change together: hiding clears the click listener, showing sets this
	 * activity as the listener again.
	 */
	public void setBackButtonVisibility(final boolean shouldBeVisible) {
		if (shouldBeVisible) {
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(this);
		} else {
			backButton.setVisibility(View.GONE);
			backButton.setOnClickListener(null);
		}
	}

	@Override
	public void finish() {
		// The transition override comes after super.finish, so the exit slides out to the bottom
		// while the screen below stands still.
		super.finish();
		overridePendingTransition(R.anim.activity_stand_still, R.anim.fragment_slide_out_bottom);
	}

	@Override
	public void getExtras(Intent intent) {
		carId = intent.getStringExtra("_carId");
		mUsesCustomRetailer = intent.getBooleanExtra(KEY_CUSTOM_RETAILER, false);

		// TextUtils.isEmpty treats both null and an empty string as missing, so either case throws
		// IllegalArgumentException.
		if (TextUtils.isEmpty(carId)) {
			throw new IllegalArgumentException("Car Id cannot be null");
		}
	}

	public boolean usesCustomRetailer() {
		return mUsesCustomRetailer;
	}

	@Override
	public void onClick(View view) {
		// The keyboard is hidden before any toolbar or footer action runs.
		DeviceUtils.hideKeyboard(this);
		int id = view.getId();
		if (id == R.id.cancel) {
			confirmCancelDialog();
		} else if (id == R.id.back) {
			onBackPressed();
		} else if (id == R.id.next_button) {
			nextButtonTapped();
		}
	}

	/**
	 * Advances the wizard one step. With no step yet, it only adds the car details page. Otherwise
	 * the current page's fragment is found by tag and must return true from onNextButtonTapped
	 * before the next page is added. APPOINTMENT and SUMMARY have no branch below, so from those
	 * steps a true result adds no page; from APPOINTMENT the next page comes through
	 * presentPersonalDetails.
	 */
	public void nextButtonTapped() {
		FragmentManager manager = getSupportFragmentManager();
		String currentViewTag = "";
		// Next is disabled before the step changes, so setNextButton still sizes the button for
		// the old step; within this method only the first page and SUMMARY enable it again.
		setNextButton(false);

		// First call: there is no fragment to validate, so the car details page is added with no
		// animation and Next is enabled at once.
		if (currentOSBStepType == null) {
			// Car Details
			addFragment(BookServiceCarDetailsFragment.newInstance(), R.id.content, BookServiceCarDetailsFragment.class.getSimpleName(), true, 0, 0);
			setFooterText(getString(R.string.osb_text_step_1), getString(R.string.osb_step_1));
			setNextButton(true);
			currentOSBStepType = OSBStepType.VEHICLE;
			return;
		} else if (currentOSBStepType == OSBStepType.VEHICLE) {
			currentViewTag = BookServiceCarDetailsFragment.class.getSimpleName();
		} else if (currentOSBStepType == OSBStepType.RETAILER) {
			currentViewTag = BookServiceRetailerDetailsFragment.class.getSimpleName();
		} else if (currentOSBStepType == OSBStepType.SERVICES) {
			currentViewTag = BookServiceWorkSelectionFragment.class.getSimpleName();
		} else if (currentOSBStepType == OSBStepType.APPOINTMENT) {
			currentViewTag = BookServiceAppointmentFragment.class.getSimpleName();
		} else if (currentOSBStepType == OSBStepType.PERSONAL) {
			currentViewTag = BookServicePersonalDetailsFragment.class.getSimpleName();
		} else if (currentOSBStepType == OSBStepType.SUMMARY) {
			currentViewTag = BookServiceConfirmationFragment.class.getSimpleName();
		}

		// Each page is added under its class's simple name, so the tag chosen above finds the
		// fragment for currentOSBStepType.
		VWFragment currentFragment = (VWFragment) manager.findFragmentByTag(currentViewTag);

		// The fragment vetoes the move by returning false; the Next button is then left in the
		// disabled state set at the start of this method.
		if (!currentFragment.onNextButtonTapped()) {
			return;
		}

		// Each branch adds the next page with slide-in animations, then moves indicator, title,
		// footer and currentOSBStepType forward together. Position 4 is skipped here because
		// PERSONAL is entered through presentPersonalDetails.
		if (currentOSBStepType == OSBStepType.VEHICLE) {
			// Retailer Details
			addFragment(BookServiceRetailerDetailsFragment.newInstance(),
					R.id.content, BookServiceRetailerDetailsFragment.class.getSimpleName(), true, R.anim.activity_pull_in_right, R.anim.activity_push_out_right);
			setCurrentIndicator(1);
			setToolBarTitle(getString(R.string.osb_retailer));
			setFooterText(getString(R.string.osb_text_step_2), getString(R.string.osb_step_2));
			currentOSBStepType = OSBStepType.RETAILER;
		} else if (currentOSBStepType == OSBStepType.RETAILER) {
			// Work Selection
			addFragment(BookServiceWorkSelectionFragment.newInstance(),
					R.id.content, BookServiceWorkSelectionFragment.class.getSimpleName(), true, R.anim.activity_pull_in_right, R.anim.activity_push_out_right);
			setCurrentIndicator(2);
			setToolBarTitle(getString(R.string.osb_services));
			setFooterText(getString(R.string.osb_text_step_3), getString(R.string.osb_step_3));
			currentOSBStepType = OSBStepType.SERVICES;
		} else if (currentOSBStepType == OSBStepType.SERVICES) {
			// Appointment
			addFragment(BookServiceAppointmentFragment.newInstance(),
					R.id.content, BookServiceAppointmentFragment.class.getSimpleName(), true, R.anim.activity_pull_in_right, R.anim.activity_push_out_right);
			setCurrentIndicator(3);
			setToolBarTitle(getString(R.string.osb_appointment));
			setFooterText(getString(R.string.osb_text_step_4), getString(R.string.osb_step_4));
			currentOSBStepType = OSBStepType.APPOINTMENT;
		} else if (currentOSBStepType == OSBStepType.PERSONAL) {
			// OSB Confirmation
			addFragment(BookServiceConfirmationFragment.newInstance(),
					R.id.content, BookServiceConfirmationFragment.class.getSimpleName(), true, R.anim.activity_pull_in_right, R.anim.activity_push_out_right);
			setCurrentIndicator(5);
			setToolBarTitle(getString(R.string.osb_summary));
			setFooterText(getString(R.string.osb_text_step_6), getString(R.string.osb_step_6));
			currentOSBStepType = OSBStepType.SUMMARY;
		}

		showIndicator(true);

		// Only the summary page gets an enabled Next button here; with the step now SUMMARY,
		// setNextButton also stretches it to full width and hides the tick and footer text.
		if (currentOSBStepType == OSBStepType.SUMMARY) {
			setNextButton(true);
		}
		setBackButtonVisibility(true);
	}

	/**
	 * Moves from APPOINTMENT to PERSONAL at indicator position 4 and does nothing from any other
	 * step. Unlike nextButtonTapped, it asks no fragment to validate and enables Next immediately.
	 */
	public void presentPersonalDetails() {
		if (currentOSBStepType == OSBStepType.APPOINTMENT) {
			addFragment(BookServicePersonalDetailsFragment.newInstance(),
					R.id.content, BookServicePersonalDetailsFragment.class.getSimpleName(), true, R.anim.activity_pull_in_right, R.anim.activity_push_out_right);
			setCurrentIndicator(4);
			setToolBarTitle(getString(R.string.osb_personal_details));
			setFooterText(getString(R.string.osb_text_step_5), getString(R.string.osb_step_5));
			showIndicator(true);
			setNextButton(true);

			setBackButtonVisibility(true);
			currentOSBStepType = OSBStepType.PERSONAL;
		}
	}

	/**
	 * Enabled shows the blue background and both the tick and the text; disabled shows gray and
	 * hides only the tick, leaving the text as it was.
	 */
	public void setNextButton(final boolean isEnabled) {
		mFooterNextStepButton.setEnabled(isEnabled);
		if (isEnabled) {
			mFooterNextStepButton.setBackgroundColor(getResources().getColor(R.color.blue_selector));
			mFooterTickImage.setVisibility(View.VISIBLE);
			mFooterTextView.setVisibility(View.VISIBLE);
		} else {
			mFooterNextStepButton.setBackgroundColor(getResources().getColor(R.color.text_color_gray));
			mFooterTickImage.setVisibility(View.GONE);
		}

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mFooterNextStepButton.getLayoutParams();
		// SUMMARY overrides the branch above: the tick and text are hidden and the button fills
		// the footer width.
		if (currentOSBStepType == OSBStepType.SUMMARY) {
			mFooterTickImage.setVisibility(View.GONE);
			mFooterTextView.setVisibility(View.GONE);
			layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		} else {
			// Other steps use 120 dp converted to pixels and rounded; at density 2.0 that is 120 *
			// 2.0 + 0.5 = 240.5, truncated to 240 px.
			layoutParams.width = (int) (120 * getResources().getDisplayMetrics().density + 0.5f);
		}

		mFooterNextStepButton.setLayoutParams(layoutParams);
	}

	public void setFooterText(final String text, final String buttonText) {
		mFooterTextView.setText(text);
		mFooterNextStepButton.setText(buttonText);
	}

	public void showIndicator(final boolean isVisible) {
		formIndicator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public void setIndicatorCount(final int count) {
		formIndicator.setIndicatorCount(count, false);
	}

	public void setCurrentIndicator(final int index) {
		setCurrentIndicator(null, index);
	}

	/**
	 * Does nothing while formIndicator is still null, before initToolBar has set it. A view that
	 * is not visible is first made visible through setIndicatorVisiblity. With a state, that state
	 * is applied at the index; without one, the index-only overload is called with true.
	 */
	public void setCurrentIndicator(final VWIndicator.State state, final int index) {
		if (formIndicator != null) {
			if (formIndicator.getVisibility() != View.VISIBLE) {
				formIndicator.setIndicatorVisiblity(View.VISIBLE);
			}
			if (state != null) {
				formIndicator.setCurrentIndicator(state, index);
			} else {
				formIndicator.setCurrentIndicator(index, true);
			}
		}
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.activity_book_service;
	}

	public String getCarId() {
		return carId;
	}

	public void setCarId(String carId) {
		this.carId = carId;
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
	}

	/**
	 * Shows a dialog which asks the user to confirm cancelling the booking
	 * process
	 */
	private void confirmCancelDialog() {
		// Ignored while isLoading() is true, so no dialog appears then.
		if (isLoading()) {
			return;
		}

		final CustomDialogFragment dialog =
				CustomDialogFragment.create(getString(R.string.cancel_booking_title),
						getString(R.string.cancel_booking_confirm_message),
						getString(R.string.confirm_cancel), getString(R.string.cancel));

		// Confirm closes the whole activity through finish, which also runs the slide-out
		// transition; the other button only dismisses the dialog.
		dialog.setDialogListener(new CustomDialogFragment.DialogListener() {

			@Override
			public void onPositiveButtonClick() {
				finish();
			}

			@Override
			public void onNegativeButtonClick() {
				dialog.dismiss();
			}
		});

		dialog.show(getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the step enum so initViewControllers can restore it; before the first page is
		// added the step is stored as null.
		outState.putSerializable(KEY_OSB_STEP_TYPE, currentOSBStepType);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// free up booking service data
		BookServiceDataHolder.clearDataHolder();
	}

	@Override
	public void onBackPressed() {
		// Rolls the indicator, title, footer and currentOSBStepType back one step before
		// super.onBackPressed runs; from VEHICLE or null nothing changes here.
		if (currentOSBStepType == OSBStepType.RETAILER) {
			setCurrentIndicator(0);
			setToolBarTitle(getString(R.string.osb_vehicle_details));
			setFooterText(getString(R.string.osb_text_step_1), getString(R.string.osb_step_1));
			currentOSBStepType = OSBStepType.VEHICLE;
		} else if (currentOSBStepType == OSBStepType.SERVICES) {
			setCurrentIndicator(1);
			setToolBarTitle(getString(R.string.osb_retailer));
			setFooterText(getString(R.string.osb_text_step_2), getString(R.string.osb_step_2));
			currentOSBStepType = OSBStepType.RETAILER;
		} else if (currentOSBStepType == OSBStepType.APPOINTMENT) {
			setCurrentIndicator(2);
			setToolBarTitle(getString(R.string.osb_services));
			setFooterText(getString(R.string.osb_text_step_3), getString(R.string.osb_step_3));
			currentOSBStepType = OSBStepType.SERVICES;
		} else if (currentOSBStepType == OSBStepType.PERSONAL) {
			setCurrentIndicator(3);
			setToolBarTitle(getString(R.string.osb_appointment));
			setFooterText(getString(R.string.osb_text_step_4), getString(R.string.osb_step_4));
			currentOSBStepType = OSBStepType.APPOINTMENT;
		} else if (currentOSBStepType == OSBStepType.SUMMARY) {
			setCurrentIndicator(4);
			setToolBarTitle(getString(R.string.osb_personal_details));
			setFooterText(getString(R.string.osb_text_step_5), getString(R.string.osb_step_5));
			currentOSBStepType = OSBStepType.PERSONAL;
		}
		// Next is re-enabled on every back press, whatever the step.
		setNextButton(true);

		super.onBackPressed();
	}

	/**
	 * Enum that represents the steps a user has to complete when a booking a
	 * service. Each step corresponds to a page that a user see's.
	 *
	 */
	public enum OSBStepType {VEHICLE, RETAILER, SERVICES, APPOINTMENT, PERSONAL, SUMMARY}
}
