/*
 * Compares two eight-digit day strings strictly.
 */
package com.pelmetra.widget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils {

	/** true when date2 is a later day than date1 (both "yyyyMMdd"); false when either can't be read. */
	public static boolean isDate2Bigger(String date1, String date2) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// With leniency off, an out-of-range month or day fails to parse and returns false instead
		// of rolling over into the next month.
		f.setLenient(false);
		try {
			// Equal days give false because after is strict. parse(String) need not consume the
			// whole text, so characters after the day are ignored.
			return f.parse(date2).after(f.parse(date1));
		} catch (ParseException | NullPointerException e) {
			return false;
		}
	}
}
