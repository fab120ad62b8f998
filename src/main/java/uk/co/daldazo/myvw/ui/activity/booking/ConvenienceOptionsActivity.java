/*
 * Lets the user pick one convenience option from the groups held in the BookServiceDataHolder
 * singleton and returns its id to the caller. bindConvenienceOptions builds one item view per
 * group key in mContainer and marks any preselected option passed in the intent. Checking an
 * option in one group unchecks every other group and records that group's position in
 * selectedIndex. Tapping Done reads the chosen id from that group through saveSelectedId and
 * finishes with RESULT_OK.
 */
package uk.co.daldazo.myvw.ui.activity.booking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.analytics.VWAnalyticsTrackers;
import uk.co.daldazo.myvw.model.service.ConvenienceOption;
import uk.co.daldazo.myvw.model.service.ConvenienceOptions;
import uk.co.daldazo.myvw.service.booking.BookServiceDataHolder;
import uk.co.daldazo.myvw.ui.activity.VWActivity;
import uk.co.daldazo.myvw.ui.customview.ConvenienceOptionsGroupedItem;
import uk.co.daldazo.myvw.ui.customview.ConvenienceOptionsLoanItem;
import uk.co.daldazo.myvw.util.DeviceUtils;
import uk.co.daldazo.myvw.util.Utils;

public class ConvenienceOptionsActivity extends VWActivity implements View.OnClickListener {

	/**
	 * Option id to show as already selected; getExtras defaults it to -1 when the extra is absent.
	 */
	public static final String KEY_PRESELECTED_OPTION = "_preselectedOption";
	/**
	 * Result extra that holds the chosen option id, set in saveSelectedId.
	 */
	public static final String CONVENIENCE_OPTION = "_selectedConvenienceOption";

	private LinearLayout mContainer;
	private ConvenienceOptions convenienceOptions;
	private int preselectedOptionId;

	private VWActivity mActivity;
	/**
	 * Position in mContainer of the group last checked; it stays 0 until the listener sets it.
	 */
	private int selectedIndex;

	@Override
	public void getExtras(Intent intent) {
		super.getExtras(intent);
		preselectedOptionId = intent.getIntExtra(KEY_PRESELECTED_OPTION, -1);
	}

	@Override
	public void initViewControllers(Bundle savedInstanceState) {
		VWAnalyticsTrackers.getInstance().trackState("service-booking/convenience-option", "service-booking");

		overridePendingTransition(R.anim.fragment_slide_in_bottom, R.anim.activity_stand_still);

		if (DeviceUtils.isTablet()) {
			Window window = this.getWindow();
			window.setAttributes(Utils.getDialogLayoutParams(this));
		}

		mActivity = this;

		mContainer = (LinearLayout) findViewById(R.id.convenience_option_container);
		convenienceOptions = BookServiceDataHolder.getInstance().getConvenienceOptions();

		bindConvenienceOptions();
	}

	@Override
	public void initToolBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setContentInsetsAbsolute(0, 0);

		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			// Disable toggle of back arrow and logo on ActionBar
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		TextView doneButton = (TextView) toolbar.findViewById(R.id.done);
		doneButton.setText(R.string.done);
		doneButton.setOnClickListener(this);

		View cancel = toolbar.findViewById(R.id.cancel);
		cancel.setVisibility(View.GONE);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.convenience_option_title));
	}

	private void bindConvenienceOptions() {
		// With no options in the data holder, no items are added and the container is not made
		// visible.
		if (convenienceOptions == null) {
			return;
		}
		int index = 0;
		for (String key : convenienceOptions.getOptions().keySet()) {
			List<ConvenienceOption> options = convenienceOptions.getOptions().get(key);

			// The group's first option decides the view type: a loan item only when that option is
			// both a courtesy option and needs driver details.
			boolean isLoan = options.get(0).isCourtesyOption() && options.get(0).isRequiresDriversDetails();
			ConvenienceOptionsGroupedItem item;

			if (!isLoan) {
				item = new ConvenienceOptionsGroupedItem(mActivity);
			} else {
				item = new ConvenienceOptionsLoanItem(mActivity);
			}

			// Items are numbered in the order they are added, so each tag index equals the item's
			// child position in mContainer.
			item.setTagIndex(index);

			// Position of the preselected option within this group; this local hides the field of
			// the same name. With no match it stays -1, and with repeated ids the last match wins.
			int selectedIndex = -1;
			for (int i = 0; i < options.size(); i++) {
				if (options.get(i).getId() == preselectedOptionId) {
					selectedIndex = i;
				}
			}

			item.setListener(new ConvenienceOptionsGroupedItem.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioButton button, ConvenienceOption selectedOption, int index) {
					// Every other child is unchecked and reset to white. The field is written
					// through ConvenienceOptionsActivity.this because the enclosing method's local
					// of the same name is in scope here.
					for (int i = 0; i < mContainer.getChildCount(); i++) {
						ConvenienceOptionsGroupedItem item;
						if (i != index) {
							item = (ConvenienceOptionsGroupedItem) mContainer.getChildAt(i);
							item.setChecked(false);
							item.setBackgroundColor(getResources().getColor(R.color.daisy_white));
							ConvenienceOptionsActivity.this.selectedIndex = index;
						}
					}
				}
			});

			item.bind(key, options, selectedIndex);
			mContainer.addView(item);

			index++;
		}

		mContainer.setVisibility(View.VISIBLE);
	}

	private void saveSelectedId() {
		// Stays 0 when selectedIndex matches no child, and that 0 is then returned as the result.
		int selectedId = 0;
		for (int i = 0; i < mContainer.getChildCount(); i++) {
			if (i == selectedIndex) {
				ConvenienceOptionsGroupedItem item = (ConvenienceOptionsGroupedItem) mContainer.getChildAt(i);

				// An invalid group keeps the activity open with no result set.
				if (!item.isValid()) {
					return;
				}
				selectedId = item.getSelectedConvenienceOptionId();
				break;
			}
		}

		Intent data = new Intent();
		data.putExtra(CONVENIENCE_OPTION, selectedId);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// No enter animation for the screen below; this one slides out to the bottom.
		overridePendingTransition(0, R.anim.fragment_slide_out_bottom);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.done) {
			saveSelectedId();
		}
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.activity_osb_convenience_options;
	}
}
