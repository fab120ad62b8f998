/*
 * An InputFilter that accepts an edit only when the text it would produce parses as a number
 * inside the range, with min and max taken in either order.
 */
package uk.co.daldazo.myvw.ui.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class RangeInputFilter implements InputFilter {
	private double min;
	private double max;

	public RangeInputFilter(double min, double max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		try {
			String newVal = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());

			// Builds the text the edit would produce. For example, typing "3" after "12" gives
			// "123". For a deletion the inserted text is already empty, so returning "" still lets
			// the deletion happen.
			double input = Double.parseDouble(newVal.substring(0, dstart) + source.toString() + newVal.substring(dstart, newVal.length()));
			if (isInRange(min, max, input))
				return null;
		} catch (NumberFormatException nfe) {
			//Empty body on purpose
		}
		return "";
	}

	private boolean isInRange(double min, double max, double f) {
		return max > min ? f >= min && f <= max : f >= max && f <= min;
	}
}
