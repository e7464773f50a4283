/*
 * Formats phone numbers and distances for display. Numbers starting with 7 or 8 get a fixed
 * grouping with spaces, brackets and dashes built on the validated number, others go through the
 * NANP formatter with a leading plus; distances are rounded to tens, hundreds or kilometres and
 * labelled with localised m and km strings.
 */
package ru.priveza.utils;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;

import ru.priveza.R;

public class FormatUtils {

	public static String getFormattedPhoneNumber(String msisdn) {
		String result;
		if (Utils.isEmpty(msisdn)) {
			result = "";
		} else if (msisdn.startsWith("7") || msisdn.startsWith("8")) {
			result = formatPhoneNumber(msisdn);
		} else {
			SpannableStringBuilder value = new SpannableStringBuilder();
			value.append(msisdn);
			// formatNumber edits the builder in place; the plus is added afterwards.
			PhoneNumberUtils.formatNumber(value, PhoneNumberUtils.FORMAT_NANP);
			result = "+" + value.toString();
		}
		return result;
	}

	private static String formatPhoneNumber(String msisdn) {
		String out = Utils.getValidMsisdn(msisdn);
		if (out != null) {
			StringBuilder sb = new StringBuilder("+");
			sb.append(out);
			// Offsets count from the already inserted text, e.g. 79161234567 becomes +7
			// (9161234567, then +7 (916) 1234567, then +7 (916) 123-4567, then +7 (916) 123-45-67.
			sb.insert(2, " (");
			sb.insert(7, ") ");
			sb.insert(12, "-");
			sb.insert(15, "-");
			out = sb.toString();
		} else {
			// When validation gives null, the input is returned unformatted.
			out = msisdn;
		}
		return out;
	}

	public static String formatDistance(Context context, int dist) {
		// Truncates to tens, then above 150 to hundreds; e.g. 1234 gives 1230 and then 1200, 155
		// stays 150, and anything under 10, negatives included, is shown as 5.
		int res = ((int)((double)dist / 10)) * 10;
		if (res > 150) {
			res = ((int)((double)res / 100)) * 100;
		}
		if (res < 10) { // не показываем значения менее 10 метров
			res = 5;
		}

        String result;

		if (res < 300) {
			result = res + " " + context.getString(R.string.m);
		} else if (res < 10000) {
			// Dividing as double keeps one decimal, e.g. 1200 gives 1.2 km.
			result = ((double) res / 100 / 10) + " " + context.getString(R.string.km);
		} else {
			long out =  Math.round((double) res / 1000);
			// Above 100 km the rounded kilometres are cut down to tens, e.g. 123456 m gives
			// 123400, then 123, then 120 km.
			if (res > 100 * 1000) {
				out = ((int)((double)out / 10)) * 10;
			}
			result = out + " " + context.getString(R.string.km);
		}

		return result;
	}
}
