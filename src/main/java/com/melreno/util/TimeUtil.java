/*
 * Gives local midnight of the current day, cached in a static field, along with a shared date
 * format and a day difference between two times.
 */
package com.melreno.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class TimeUtil {

	/**
	 * Negative means no value has been cached yet. The cached value stays fixed until a caller
	 * forces a refresh, even after midnight passes.
	 */
	private static long today = -1L;

	public static long getToday(boolean forceRefresh) {
		if (today < 0 || forceRefresh) {
			Calendar midnight = Calendar.getInstance();
			// Clearing sets hour, minute, second and millisecond to zero before the date fields
			// are copied in.
			midnight.clear();
			Calendar now = Calendar.getInstance();
			midnight.set(Calendar.YEAR, now.get(Calendar.YEAR));
			midnight.set(Calendar.MONTH, now.get(Calendar.MONTH));
			midnight.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
			today = midnight.getTimeInMillis();
		}
		return today;
	}

	public static long getToday() {
		return getToday(false);
	}

	private static DateFormat dateFormat;

	public static DateFormat getDateFormat() {
		if (dateFormat == null)
			dateFormat = new SimpleDateFormat("d MMM yyyy, HH:mm");
		return dateFormat;
	}

	public static int getDaysDiff(long endMillis, long startMillis) {
		// Rounds rather than truncates, so a 23-hour or 25-hour day across a daylight-saving
		// change still counts as 1.
		return Math.round((endMillis - startMillis) / ((float)AlarmManager.INTERVAL_DAY));
	}

}
