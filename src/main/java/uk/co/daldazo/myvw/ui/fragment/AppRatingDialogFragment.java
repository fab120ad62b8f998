/*
 * Asks the user to rate the app with three choices: rate, later and no thanks. Each choice writes
 * a boolean under APP_RATING_PREFERENCE_KEY, false for rate and no thanks and true for later. Each
 * then notifies the optional DialogListener, and rate also opens the store page. The overridden
 * show commits the add with state loss allowed, so it can be called after the activity has saved
 * its state.
 */
package uk.co.daldazo.myvw.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.VWSharedPreference;
import uk.co.daldazo.myvw.util.TransitionStyle;
import uk.co.daldazo.myvw.util.Utils;

public class AppRatingDialogFragment extends DialogFragment {

	public static final String APP_RATING_SHARED_PREFERENCE_KEY = "app_rating_shared_preference_key";
	public static final String APP_RATING_PREFERENCE_KEY = "app_rating_preference_key";
	private static final String APP_RATING_GOOGLE_PLAY_URL = "http://play.google.com/store/apps/details?id=uk.co.daldazo.myvw";

	private DialogListener dialogListener;

	private String title;
	private String message;
	private String noThanksButton;
	private String laterButton;
	private String rateButton;

	public interface DialogListener {
		void appRatingDismissed();
	}

	public static AppRatingDialogFragment create() {
		return new AppRatingDialogFragment();
	}

	/**
	 * Texts are reloaded from string resources on every dialog creation, so a recreated dialog
	 * picks up the current locale.
	 */
	private void initializeDialog(Bundle arguments) {
		title = getString(R.string.app_rating_title);
		message = getString(R.string.app_rating_message);
		noThanksButton = getString(R.string.app_rating_no_thanks);
		laterButton = getString(R.string.app_rating_later);
		rateButton = getString(R.string.app_rating_rate);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		initializeDialog(getArguments());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);

		// Positive is rate, negative is later and neutral is no thanks; each handler writes its
		// preference before the dialog is dismissed.
		builder.setPositiveButton(rateButton, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onRateButtonClick();
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(laterButton, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onLaterButtonClick();
				dialog.dismiss();
			}
		});

		builder.setNeutralButton(noThanksButton, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onNoThanksButtonClick();
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	@Override
	public void onStart() {
		// The buttons are recoloured only after super.onStart has shown the dialog, because
		// AlertDialog creates its buttons then and getButton would return null earlier.
		super.onStart();
		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blue));
		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.blue));
		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.blue));
	}

	private void onRateButtonClick() {
		// Stores false, as no thanks does; only the later choice stores true.
		VWSharedPreference.saveAppRatingPreference(getActivity(), APP_RATING_PREFERENCE_KEY, false);
		if (dialogListener != null) {
			dialogListener.appRatingDismissed();
		}
		// The listener hears of the dismissal before the store page is opened.
		Utils.openWebPage(getActivity(), APP_RATING_GOOGLE_PLAY_URL, TransitionStyle.BOTTOM_SLIDE_IN);
	}

	private void onNoThanksButtonClick() {
		VWSharedPreference.saveAppRatingPreference(getActivity(), APP_RATING_PREFERENCE_KEY, false);
		if (dialogListener != null) {
			dialogListener.appRatingDismissed();
		}
	}

	private void onLaterButtonClick() {
		VWSharedPreference.saveAppRatingPreference(getActivity(), APP_RATING_PREFERENCE_KEY, true);
		if (dialogListener != null) {
			dialogListener.appRatingDismissed();
		}
	}

	@Override
	public void show(FragmentManager fragmentManager, String tag) {
		// Uses commitAllowingStateLoss so showing after onSaveInstanceState does not throw, though
		// the add can then be lost if the activity is restored.
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

	public DialogListener getDialogListener() {
		return dialogListener;
	}

	/**
	 * The listener is a plain field and is not kept in the arguments, so a recreated instance has
	 * none until it is set again; every button path null-checks it.
	 */
	public void setDialogListener(DialogListener dialogListener) {
		this.dialogListener = dialogListener;
	}
}
