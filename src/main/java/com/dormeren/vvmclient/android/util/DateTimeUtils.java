package com.dormeren.vvmclient.android.util;

import android.content.Context;
import android.text.format.DateUtils;

public class DateTimeUtils {

	/** The date (ms) relative to now, with its time, e.g. "5 minutes ago, 10:30". */
	public static String formatRelativeDate(Context context, long date) {
		return DateUtils.getRelativeDateTimeString(context, date, DateUtils.MINUTE_IN_MILLIS,
				DateUtils.WEEK_IN_MILLIS, 0).toString();
	}
}
