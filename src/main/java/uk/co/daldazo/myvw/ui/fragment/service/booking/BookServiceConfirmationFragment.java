/*
 * Renders the last step of a service booking from the selections held in the BookServiceDataHolder
 * singleton, then posts the booking when the host activity's next button is tapped. Binding runs
 * in a fixed order: bindWorkSelection resets totalPrice and may set hasUnpricedItem,
 * bindDateAndOptions adds the convenience option price, and bindEstimatedPrice reads both. A 200
 * response sets the activity result and leads through a thank-you dialog and an optional
 * app-rating dialog to the car dashboard. Errors fill per-section error views, and a 401 opens
 * authentication and resubmits once it succeeds.
 */
package uk.co.daldazo.myvw.ui.fragment.service.booking;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.LineHeightSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.db.VWSharedPreference;
import uk.co.daldazo.myvw.enums.VWRequestCode;
import uk.co.daldazo.myvw.enums.VWResultCode;
import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.CurrentCar;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.model.cars.Retailer;
import uk.co.daldazo.myvw.model.service.ConvenienceOption;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResponse;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.VWStringParser;
import uk.co.daldazo.myvw.rest.provider.BookServiceProvider;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.service.booking.Service;
import uk.co.daldazo.myvw.ui.activity.account.VWIdAuthenticationActivity;
import uk.co.daldazo.myvw.ui.activity.booking.BookServiceActivity;
import uk.co.daldazo.myvw.ui.activity.dashboard.CurrentCarDashboardActivity;
import uk.co.daldazo.myvw.ui.customview.RetailerConnectWidget;
import uk.co.daldazo.myvw.ui.fragment.AppRatingDialogFragment;
import uk.co.daldazo.myvw.ui.fragment.CustomDialogFragment;
import uk.co.daldazo.myvw.ui.fragment.VWFragment;
import uk.co.daldazo.myvw.ui.widget.TypefaceEditText;
import uk.co.daldazo.myvw.util.AppUtils;
import uk.co.daldazo.myvw.util.DateUtils;
import uk.co.daldazo.myvw.util.ErrorMap;
import uk.co.daldazo.myvw.util.Log;
import uk.co.daldazo.myvw.util.Utils;

/**
 * Acts as the REST callback for its own booking request, so onResponse and onError receive the
 * result of postBookingConfirmation.
 */
public class BookServiceConfirmationFragment extends VWFragment implements View.OnClickListener, RestResultCallback<String> {

	private TextView carNameView;
	private TextView carDetailsView;
	private TextView servicePlanDetailsView;
	private TextView extendedWarrantyView;
	private TextView leasedCompanyCarNameView;

	private TextView customerNameView;
	private TextView customerContactView;
	private TextView customerAddressView;

	private TextView workDetails;
	private TextView additionalComments;
	private TextView estimatedPrice;
	private View estimatedPriceContainer;
	private TextView excludePrice;

	private TextView optionAndTime;
	private TextView collectionAddress;
	private TextView returnAddress;

	private TypefaceEditText commentsEditText;
	private TextView additionalCommentsLength;

	private TextView errorViewMyCar;
	private TextView errorViewMyDetails;
	private TextView errorViewRetailer;
	private TextView errorViewWorks;
	private TextView errorViewDateTime;

	/**
	 * Shows the retailer's contact details; it is bound on every resume, and receives the
	 * fragment's lifecycle calls.
	 */
	private RetailerConnectWidget mRetailerConnectWidget;

	/**
	 * Taken from the holder's car at the start of each bindData call; the price logic in
	 * bindWorkSelection and bindEstimatedPrice reads its fixed-price flag.
	 */
	private Retailer mRetailer;

	/**
	 * Host activity, cast once in initViewControllers and used for the progress bar, the next
	 * button, toasts and request setup.
	 */
	private BookServiceActivity mActivity;

	/**
	 * Running total of priced items: work prices are added in bindWorkSelection, then a positive
	 * convenience option price in bindDateAndOptions.
	 */
	private double totalPrice;
	/**
	 * Set when any named work item has no usable price or the retailer is not fixed-price; once
	 * true, bindEstimatedPrice hides the total and shows the contact copy instead.
	 */
	private boolean hasUnpricedItem;
	private View estimatedPriceLayout;
	private TextView totalEstimatedPrice;
	private TextView totalEstimatedPriceCopy;

	public static BookServiceConfirmationFragment newInstance() {
		return new BookServiceConfirmationFragment();
	}

	@Override
	public void initViewControllers(View v, Bundle savedInstanceState) {

		// Records the screen view each time the views are built.
		VWAnalyticsTrackers.getInstance().trackState("service-booking/confirmation", "service-booking");

		// The fragment must be hosted by BookServiceActivity; any other host makes this cast
		// throw.
		mActivity = (BookServiceActivity) getActivity();

		mRetailerConnectWidget = (RetailerConnectWidget) v.findViewById(R.id.retailerWidget);
		mRetailerConnectWidget.setWidgetType(RetailerConnectWidget.Type.SERVICE_BOOKING);

		errorViewRetailer = (TextView) v.findViewById(R.id.errorView_my_retailer);
		carNameView = (TextView) v.findViewById(R.id.car_name_textview);
		carDetailsView = (TextView) v.findViewById(R.id.car_details);
		servicePlanDetailsView = (TextView) v.findViewById(R.id.service_plan_details);
		extendedWarrantyView = (TextView) v.findViewById(R.id.extended_warranty);
		leasedCompanyCarNameView = (TextView) v.findViewById(R.id.leased_with);

		errorViewMyCar = (TextView) v.findViewById(R.id.errorView_my_car);

		customerNameView = (TextView) v.findViewById(R.id.customer_name);
		customerContactView = (TextView) v.findViewById(R.id.customer_contact_details);
		customerAddressView = (TextView) v.findViewById(R.id.customer_address);

		errorViewMyDetails = (TextView) v.findViewById(R.id.errorView_my_details);

		workDetails = (TextView) v.findViewById(R.id.work_details);
		additionalComments = (TextView) v.findViewById(R.id.additional_comments);
		estimatedPrice = (TextView) v.findViewById(R.id.estimated_price);
		estimatedPriceContainer = v.findViewById(R.id.estimated_price_container);
		excludePrice = (TextView) v.findViewById(R.id.estimated_price_exclude_copy);

		errorViewWorks = (TextView) v.findViewById(R.id.errorView_work);

		optionAndTime = (TextView) v.findViewById(R.id.convenience_option_and_time);
		collectionAddress = (TextView) v.findViewById(R.id.collection_address);
		returnAddress = (TextView) v.findViewById(R.id.return_address);

		errorViewDateTime = (TextView) v.findViewById(R.id.errorView_date_options);

		commentsEditText = (TypefaceEditText) v.findViewById(R.id.problem_description);
		// Caps typed comments at MAX_CHARACTERS so the counter below never goes negative.
		commentsEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_CHARACTERS)});
		// Tints the edit text's background with the divider colour, with SRC_ATOP keeping the
		// drawable's own shape.
		commentsEditText.getBackground().setColorFilter(getResources().getColor(R.color.divider), PorterDuff.Mode.SRC_ATOP);

		additionalCommentsLength = (TextView) v.findViewById(R.id.input_text_count);
		// Starts the counter at the full allowance, 150, before anything is typed.
		additionalCommentsLength.setText(String.valueOf(MAX_CHARACTERS));

		commentsEditText.addTextChangedListener(mAdditionalCommentCharCounter);

		estimatedPriceLayout = v.findViewById(R.id.estimated_price_layout);

		totalEstimatedPrice = (TextView) v.findViewById(R.id.estimated_total_price);
		totalEstimatedPriceCopy = (TextView) v.findViewById(R.id.estimated_total_price_copy);

		// Passes false because onResume binds the retailer anyway, which runs right after the
		// views are created.
		bindData(false);
	}

	// the retailer is only bound again when refreshing
	private void bindData(boolean refresh) {

		// Must be read before the bind calls, since bindWorkSelection and bindEstimatedPrice use
		// the retailer's fixed-price flag.
		mRetailer = BookServiceDataHolder.getInstance().getCar().getRetailer();

		bindCarDetails();

		bindCustomerDetails();

		bindWorkSelection();

		bindDateAndOptions();

		if (refresh) {
			bindRetailer();
		}

		// Runs last so the total already holds both the work prices and the convenience option
		// price.
		bindEstimatedPrice();
	}


	/**
	 * Rebinds every section, including the retailer widget, from the current holder state.
	 */
	public void bindData() {
		bindData(true);
	}

	/**
	 * Builds the comment text sent with the booking: the service-plan sentence when a plan is
	 * selected, then a space and the typed text. With no plan and "Noise" typed, the stored value
	 * is " Noise".
	 */
	private void bindAdditionalComments() {
		StringBuilder comments = new StringBuilder();
		if (BookServiceDataHolder.getInstance().isServicePlanSelected()) {
			comments.append(getString(R.string.i_am_interested_in_service_plan));
		}
		if (!TextUtils.isEmpty(commentsEditText.getText())) {
			comments.append(" ").append(commentsEditText.getText());
		}

		BookServiceDataHolder.getInstance().setAdditionalComments(comments.toString());
	}

	/**
	 * Set the retailer address/phone.
	 */
	protected void bindRetailer() {
		mRetailerConnectWidget.bindRetailerForServiceBooking(null, mRetailer);
	}

	/**
	 * Writes the chosen date, time slot and convenience option, and fills or hides the collection
	 * and return addresses. With no option selected it returns at once, adding nothing to the
	 * price and leaving these views as they are.
	 */
	private void bindDateAndOptions() {
		BookServiceDataHolder selectionDataHolder = BookServiceDataHolder.getInstance();

		ConvenienceOption convenienceOption = selectionDataHolder.getSelectedConvenienceOption();

		if (convenienceOption == null) {
			return;
		}

		Log.e(convenienceOption.toString());

		// Only positive prices count toward the total; a zero price adds nothing and is not shown
		// in the text.
		if (convenienceOption.getPrice() > 0.0f) {
			totalPrice += convenienceOption.getPrice();
		}

		Date date = selectionDataHolder.getSelectedDate();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		String suffix = DateUtils.getDayOfMonthSuffix(calendar.get(Calendar.DAY_OF_MONTH));
		// The suffix is wrapped in quotes so its letters are printed as literal text rather than
		// read as date pattern letters, which gives a result like "Monday 03rd June".
		String dateFormatSpecific = "EEEE dd'" + suffix + "' MMMM";

		String formattedDate = DateUtils.getFormattedDate(date, dateFormatSpecific);
		String slot = AppUtils.getFormattedSlot(selectionDataHolder.getSelectedTime(), "HH:mm");
		String finalDateAndSlot = formattedDate + " " + slot;

		StringBuilder output = new StringBuilder().append(finalDateAndSlot);
		output.append("\n\n");
		output.append(getString(R.string.convenience_option_title));
		output.append("\n");
		output.append(convenienceOption.getName());
		output.append(" ").append(convenienceOption.getPrice() > 0 ? Utils.getFormattedDecimalPrice(convenienceOption.getPrice()) : "");

		Spannable convenienceOptionsString = new SpannableString(output);

		// Bolds the date-and-slot line, which starts at offset 0.
		convenienceOptionsString.setSpan(new StyleSpan(Typeface.BOLD), 0, finalDateAndSlot.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Bolds the option title: it starts after the date line and its two newlines, so a
		// 20-character date line puts the title at offset 22.
		convenienceOptionsString.setSpan(new StyleSpan(Typeface.BOLD), (finalDateAndSlot + "\n\n").length(), (finalDateAndSlot + "\n\n" + getString(R.string.convenience_option_title)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		optionAndTime.setText(convenienceOptionsString);

		if (convenienceOption.isRequiresCollection()) {
			// With no separate collection address in the holder, only the profile postcode is
			// shown under the heading.
			if (selectionDataHolder.getCollectionAddress() == null) {
				collectionAddress.setText(getSpannedString(getString(R.string.collection_address), BookServiceDataHolder.getInstance().getUserProfile().getPostcode(), "\n"));
			}
			else {
				String address = AppUtils.getCustomerAddress(selectionDataHolder.getCollectionAddress());
				collectionAddress.setText(getSpannedString(getString(R.string.collection_address), address, "\n"));
			}
		}
		else {
			collectionAddress.setVisibility(View.GONE);
		}

		if (convenienceOption.isRequiresDelivery()) {
			// As for collection: with no return address set, the profile postcode stands in under
			// the heading.
			if (selectionDataHolder.getReturnAddress() == null) {
				returnAddress.setText(getSpannedString(getString(R.string.return_address), BookServiceDataHolder.getInstance().getUserProfile().getPostcode(), "\n"));
			}
			else {
				String address = AppUtils.getCustomerAddress(selectionDataHolder.getReturnAddress());
				returnAddress.setText(getSpannedString(getString(R.string.return_address), address, "\n"));
			}
		}
		else {
			returnAddress.setVisibility(View.GONE);
		}

	}

	/**
	 * Lists each named work item, adds prices to totalPrice when the retailer is fixed-price, and
	 * shows the works-only estimate. Example: items priced 89.00 and 20.00 at a fixed-price
	 * retailer give 109.00; a negative price marks the booking as having an unpriced item.
	 */
	private void bindWorkSelection() {
		// Resets the total here because this is the first binder that adds to it;
		// bindDateAndOptions adds to it afterwards.
		totalPrice = 0;
		StringBuilder workString = new StringBuilder();
		int size = BookServiceDataHolder.getInstance().getWorkOptions().size();
		for (int i = 0; i < size; i++) {
			Service s = BookServiceDataHolder.getInstance().getWorkOptions().get(i);
			// Null entries and entries without a name are skipped entirely, so they neither print
			// nor affect the price.
			if (s == null || Utils.isNullOrEmpty(s.getName())) {
				continue;
			}

			workString.append(s.getName());
			double price = s.getPrice();
			if (price >= 0.0f && mRetailer.isFixedPriceService()) {
				totalPrice += price;
				workString.append(" - ").append(Utils.getFormattedDecimalPrice(price));
			}
			else {
				hasUnpricedItem = true;
			}

			// Newlines go between entries by index, so the last entry in the list gets no trailing
			// line break.
			if (i < size - 1) {
				workString.append("\n");
			}
		}

		workDetails.setText(workString);

		// additional comments;
		String otherChecksNote = BookServiceDataHolder.getInstance().getOtherChecksNote();
		if (!Utils.isNullOrEmpty(otherChecksNote)) {
			// The other-checks note is shown inside literal double quotes.
			additionalComments.setText("\"" + otherChecksNote + "\"");
		}
		else {
			additionalComments.setVisibility(View.GONE);
		}

		//estimated price;
		if (!mRetailer.isFixedPriceService()) {
			estimatedPriceContainer.setVisibility(View.GONE);
		}
		else if (hasUnpricedItem) {
			estimatedPrice.setVisibility(View.GONE);
			excludePrice.setText(R.string.your_retailer_will_contact_you_copy);
		}
		else {
			estimatedPrice.setText(Utils.getFormattedDecimalPrice(totalPrice));
			excludePrice.setText((R.string.excluding_any_unpriced_options));
		}
	}

	/**
	 * Shows the overall estimate, which includes the convenience option price added by
	 * bindDateAndOptions. With works at 109.00 and a 15.00 option, this shows 124.00, while the
	 * works section shows 109.00.
	 */
	private void bindEstimatedPrice() {
		if (!mRetailer.isFixedPriceService()) {
			estimatedPriceLayout.setVisibility(View.GONE);
		}
		else {
			estimatedPriceLayout.setVisibility(View.VISIBLE);
		}

		if (hasUnpricedItem) {
			totalEstimatedPriceCopy.setText(R.string.your_retailer_will_contact_you_copy);
			totalEstimatedPrice.setVisibility(View.GONE);
		}
		else {
			totalEstimatedPriceCopy.setText(R.string.excluding_any_unpriced_options);
			totalEstimatedPrice.setText(Utils.getFormattedDecimalPrice(totalPrice));
		}
	}


	private void bindCustomerDetails() {

		UserProfile userProfile = BookServiceDataHolder.getInstance().getUserProfile();

		StringBuilder namePlaceHolder = new StringBuilder();
		// Name line is title, first name and surname, separated by spaces.
		namePlaceHolder.append(userProfile.getTitle());
		namePlaceHolder.append(" ").append(userProfile.getFirstName());
		namePlaceHolder.append(" ").append(userProfile.getSurname());

		customerNameView.setText(namePlaceHolder);

		StringBuilder contactPlaceHolder = new StringBuilder();
		// Phone on the first line and email on the second.
		contactPlaceHolder.append(userProfile.getPhone());
		contactPlaceHolder.append("\n").append(userProfile.getEmail());

		customerContactView.setText(contactPlaceHolder);

		customerAddressView.setText(AppUtils.getCustomerAddress(userProfile));

	}

	private void bindCarDetails() {

		CurrentCar car = BookServiceDataHolder.getInstance().getCar();

		CarDetails details = car.getCarDetails();

		// Car summary: derivative, engine capacity and transmission on one line, the registration
		// on the next, and mileage on a third when it was entered.
		StringBuilder carDetailsString = new StringBuilder();
		carDetailsString.append(details.getDerivative());
		carDetailsString.append(" ").append(details.getEngineCapacity());
		carDetailsString.append(" ").append(details.getTransmission());
		carDetailsString.append("\n").append(details.getRegistrationNumber());

		String approximateMillage = BookServiceDataHolder.getInstance().getApproximateMillage();
		if (!Utils.isNullOrEmpty(approximateMillage)) {
			// The entered mileage string is put into the localized "miles" format.
			String mileage = String.format(getString(R.string.miles), approximateMillage);
			carDetailsString.append("\n").append(mileage);
		}

		carNameView.setText(car.getDisplayName());
		carDetailsView.setText(carDetailsString);

		// Each optional detail (service plan, extended warranty, lease company) is hidden when it
		// does not apply, rather than shown empty.
		if (BookServiceDataHolder.getInstance().isServicePlanSelected()) {
			String servicePlanString = getString(R.string.i_am_interested_in_a_service_plan);
			CharSequence serviceplanDetails = getSpannedString(getString(R.string.service_plan), servicePlanString);
			servicePlanDetailsView.setText(serviceplanDetails);
		}
		else {
			servicePlanDetailsView.setVisibility(View.GONE);
		}

		if (BookServiceDataHolder.getInstance().isHaveExtendedWarranty()) {
			// Warranty shows the localized "yes" in lower case as its body text.
			String haveWarranty = getString(R.string.yes).toLowerCase();
			CharSequence warrantyDetails = getSpannedString(getString(R.string.extended_warranty), haveWarranty);
			extendedWarrantyView.setText(warrantyDetails);
		}
		else {
			extendedWarrantyView.setVisibility(View.GONE);
		}

		String leasedCompanyName = BookServiceDataHolder.getInstance().getLeasedCompanyName();

		if (!Utils.isNullOrEmpty(leasedCompanyName)) {
			CharSequence leasedCompanyDetails = getSpannedString(getString(R.string.leased_with), leasedCompanyName);
			leasedCompanyCarNameView.setText(leasedCompanyDetails);
		}
		else {
			leasedCompanyCarNameView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a bold heading, a newline, then the body text. The line-height span adds
	 * padding_default to the descent of the heading's lines, which leaves extra space under the
	 * heading. Returns null when the heading is empty, which leaves the view blank.
	 */
	private SpannableStringBuilder getSpannedString(String heading, String bodyText) {
		if (Utils.isNullOrEmpty(heading)) {
			return null;
		}

		SpannableStringBuilder builder = new SpannableStringBuilder(heading + "\n" + bodyText);
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, heading.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new LineHeightSpan() {
			@Override
			public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
				fm.descent += getResources().getDimension(R.dimen.padding_default);
			}
		}, 0, heading.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return builder;
	}

	/**
	 * Joins heading, separator and body without the extra line spacing. The bold range runs one
	 * character past the heading, so with "\n" as the separator the newline is included.
	 */
	private SpannableStringBuilder getSpannedString(String heading, String bodyText, String endText) {
		if (Utils.isNullOrEmpty(heading)) {
			return null;
		}

		SpannableStringBuilder builder = new SpannableStringBuilder(heading + endText + bodyText);
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, heading.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return builder;
	}

	/**
	 * Submits the booking unless a request is already loading, which prevents double submission.
	 * It disables the next button and shows progress until a callback arrives.
	 */
	private void postBookingConfirmation() {

		if (mActivity.isLoading()) {
			return;
		}

		mActivity.setNextButton(false);
		mActivity.showProgressBar();

		// Must run before provider.init so the latest comment text is in the holder the request is
		// built from.
		bindAdditionalComments();

		BookServiceProvider provider = new BookServiceProvider();
		// The provider is initialised from the same holder singleton the screen was bound from.
		provider.init(BookServiceDataHolder.getInstance());
		String serviceUrl = FeedConfig.get("api/user/booking/book");

		RestRequest.Builder builder =
				new RestRequest.Builder().setActivity(mActivity)
						.setParserClass(VWStringParser.class)
						.setUrl(serviceUrl)
						.setMethod(Request.Method.POST)
						.setProvider(provider)
						.setCallback(this);

		// Runs asynchronously; the outcome arrives in onResponse or onError on this fragment.
		RestHelper.getInstance().requestAsync(builder);
	}

	@Override
	public void onResponse(RestResponse response) {
		// The progress bar is hidden one second after the response, while the success dialog is
		// shown at once.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mActivity.hideProgressBar();
			}
		}, 1000L);
		// Only HTTP 200 counts as success. Any other code reaching here just re-enables the next
		// button, with no message.
		if (response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
			mActivity.setResult(BookServiceActivity.RESULT_OK);
			showBookingSuccessDialog();
			trackServiceBookingEvent();
		}

		mActivity.setNextButton(true);
	}

	/**
	 * Sends the confirmed-booking event; the arguments are positional and follow the tracker's
	 * parameter order. The price comes from the holder's getTotalPrice, not this fragment's
	 * totalPrice field.
	 */
	private void trackServiceBookingEvent() {
		BookServiceDataHolder instance = BookServiceDataHolder.getInstance();
		VWAnalyticsTrackers.getInstance().trackEvent("kVWAnalyticsServiceBookingConfirmed", "service-booking/confirmation", "1",
				instance.getSelectedWorks(instance.getSelectedServices()), BookServiceDataHolder.getInstance().getCar().getRetailer().getDealerNo(),
				BookServiceDataHolder.getInstance().getCar().getModel(), instance.getServiceType(), instance.getSelectedWorks(instance.getSelectedMots()),
				BookServiceDataHolder.getInstance().getSelectedConvenienceOptionType(),
				String.valueOf(BookServiceDataHolder.getInstance().getTotalPrice()),
				instance.getSelectedWorks(instance.getSelectedRoutineWorks()),
				instance.getSelectedWorks(instance.getSelectedUnplannedWorks()), String.valueOf(instance.isEmissionsActionAdded()),
				instance.getSelectedWorks(instance.getSelectedSeasonalOffers())
		);
	}

	@Override
	public void onError(RestResponse response) {
		// Progress and the next button are restored first, so every error path leaves the screen
		// usable.
		mActivity.hideProgressBar();
		mActivity.setNextButton(true);

		// A 401 sends the user to authentication; onActivityResult resubmits if it succeeds. This
		// check runs before isAdded, so it applies even when detached.
		if (response.volleyError != null && response.volleyError.networkResponse != null
				&& response.volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			presentVWIDAuthenticationForRequestCode(VWRequestCode.BOOK_SERVICE_CONFIRMATION);
			return;
		}

		// The remaining steps use resources and views, so they stop once the fragment is detached.
		if (!isAdded()) {
			return;
		}

		if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
			String msg = getString(R.string.network_error);
			Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
		}

		handleResponseErrors(response.getErrors());

	}

	/**
	 * Adds a fixed set of error keys to the response, then shows them through the same toast and
	 * section-error path as onError, without the 401 or isAdded checks.
	 */
	public void testErrors(RestResponse response) {
		response.setError(new RestError("bookingCommand.leaseCompany.validator.invalid", null));
		response.setError(new RestError("bookingCommand.engineCapacity.validator.invalid", null));
		response.setError(new RestError("bookingCommand.phoneNumber.matches.invalid", null));
		response.setError(new RestError("bookingCarCommand.dealerNumber.mRetailer.not.found", null));
		response.setError(new RestError("bookingFlowCommand.collectionOption.convenienceOption.date.not.available", null));
		response.setError(new RestError("booking.rcms.internal.server.error", null));

		if (response.getCode() == RestHelper.NETWORK_NOT_AVAILABLE) {
			String msg = getString(R.string.network_error);
			Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
		}

		handleResponseErrors(response.getErrors());

	}

	/**
	 * Clears and hides all five section error views first, so messages from an earlier attempt do
	 * not linger. Then it fills the sections that match and shows any general error as a toast.
	 * Null errors leave every view hidden.
	 */
	private void handleResponseErrors(List<RestError> errors) {
		errorViewMyCar.setText(null);
		errorViewMyCar.setVisibility(View.GONE);

		errorViewMyDetails.setText(null);
		errorViewMyDetails.setVisibility(View.GONE);

		errorViewRetailer.setText(null);
		errorViewRetailer.setVisibility(View.GONE);

		errorViewWorks.setText(null);
		errorViewWorks.setVisibility(View.GONE);

		errorViewDateTime.setText(null);
		errorViewDateTime.setVisibility(View.GONE);

		if (errors == null) {
			return;
		}

		handleSectionError(errors, errorViewMyCar, ErrorMap.getBookingCarDetailsMap());
		handleSectionError(errors, errorViewMyDetails, ErrorMap.getBookingPersonalDetailsMap());
		handleSectionError(errors, errorViewRetailer, ErrorMap.getBookingRetailerMap());
		handleSectionError(errors, errorViewDateTime, ErrorMap.getBookingDateOptionsMap());

		String errorMessage = ErrorMap.getErrorMessage(mActivity, ErrorMap.getBookingGeneralErrorMap(), errors);
		if (!Utils.isNullOrEmpty(errorMessage)) {
			Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the text ErrorMap builds from the errors using this section's key map; the view stays
	 * hidden when that text is empty.
	 */
	private void handleSectionError(List<RestError> errors, TextView errorView, Map<String, Integer> validationMap) {
		String errorMessage = ErrorMap.getAllErrorMessage(mActivity, validationMap, errors);

		if (!Utils.isNullOrEmpty(errorMessage)) {
			errorView.setText(errorMessage);
			errorView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Needs the fragment attached for its string lookups. The message shows the date as "dd MMMM"
	 * and the slot as "HH:mm".
	 */
	private void showBookingSuccessDialog() {
		if (!isAdded()) {
			return;
		}

		String title = getString(R.string.thank_you);

		BookServiceDataHolder instance = BookServiceDataHolder.getInstance();
		Date date = instance.getSelectedDate();
		String message = String.format(getString(R.string.booking_confirmation_message), DateUtils.getFormattedDate(date, "dd MMMM"), AppUtils.getFormattedSlot(instance.getSelectedTime(), "HH:mm"));

		String positiveButtonText = getString(R.string.alert_button_ok);
		CustomDialogFragment confirmationDialog = CustomDialogFragment.create(title, message, positiveButtonText, null);

		// Set dialog as non-cancellable
		confirmationDialog.setCancelable(false);
		confirmationDialog.setDialogListener(new CustomDialogFragment.DialogListener() {

			@Override
			public void onPositiveButtonClick() {
				showAppRating();
			}

			@Override
			public void onNegativeButtonClick() {

			}
		});
		// commitAllowingStateLoss lets the dialog be added even if the activity's state has
		// already been saved, when a plain commit would throw.
		getFragmentManager().beginTransaction().add(confirmationDialog, CustomDialogFragment.class.getSimpleName()).commitAllowingStateLoss();

	}

	private void showAppRating() {

		// The stored preference defaults to true, so the rating dialog appears unless it has been
		// turned off; both branches end at the dashboard.
		if (VWSharedPreference.getAppRatingPreference(getActivity(), "app_rating_preference_key", true)) {
			AppRatingDialogFragment ratingDialog = AppRatingDialogFragment.create();
			ratingDialog.setCancelable(false);
			ratingDialog.setDialogListener(new AppRatingDialogFragment.DialogListener() {
				@Override
				public void appRatingDismissed() {
					bookingConfirmationDismissed();
				}
			});
			getFragmentManager().beginTransaction().add(ratingDialog, AppRatingDialogFragment.class.getSimpleName()).commitAllowingStateLoss();
		}
		else {
			bookingConfirmationDismissed();
		}

	}

	private void bookingConfirmationDismissed() {
		// CLEAR_TOP with NEW_TASK returns to the dashboard, clearing activities above it if it is
		// already in the task. refresh_booking=true and the car extras tell it which car to show.
		Intent intent = new Intent(getActivity(), CurrentCarDashboardActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		OwnedCar car = BookServiceDataHolder.getInstance().getCar();
		intent.putExtra("_carDisplayName", car.getDisplayName())
				.putExtra("_carId", car.getId())
				.putExtra("refresh_booking", true)
				.putExtra("_carStatus", car.getCarStatus())
				.putExtra("hero_image_url", car.getImages());
		startActivity(intent);
	}

	/**
	 * Single limit used by the input length filter and the remaining-character counter.
	 */
	private static final int MAX_CHARACTERS = 150;

	private TextWatcher mAdditionalCommentCharCounter = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// Shows characters left: 40 typed leaves 110. Each change also re-stores the combined
			// comments in the holder.
			String textCount = "" + (MAX_CHARACTERS - commentsEditText.getText().length());
			additionalCommentsLength.setText(textCount);
			bindAdditionalComments();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	};

	/**
	 * Tapping next posts the booking; the outcome is handled later in the REST callbacks.
	 */
	@Override
	public boolean onNextButtonTapped() {
		postBookingConfirmation();
		return false;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onResume() {
		super.onResume();
		mRetailerConnectWidget.onResume();
		// Binds the retailer on every resume, so its details stay current after returning from
		// another screen.
		bindRetailer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The widget receives each of the fragment's lifecycle calls in turn.
		mRetailerConnectWidget.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mRetailerConnectWidget.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mRetailerConnectWidget.onLowMemory();
	}

	/**
	 * The request code lets onActivityResult recognise the return from authentication.
	 */
	public void presentVWIDAuthenticationForRequestCode(VWRequestCode requestCode) {
		Intent showAuthentication = new Intent(mActivity, VWIdAuthenticationActivity.class);
		startActivityForResult(showAuthentication, requestCode.getCode());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Resubmits only for this request code and a successful VW ID authentication; any other
		// result leaves the booking unsent.
		if (requestCode == VWRequestCode.BOOK_SERVICE_CONFIRMATION.getCode() && resultCode == VWResultCode.VWID_AUTHENTICATION_SUCCESS.getCode()) {
			postBookingConfirmation();
		}
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.fragment_book_service_confirmation;
	}
}
