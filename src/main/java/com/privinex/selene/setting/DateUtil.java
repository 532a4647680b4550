package com.privinex.selene.setting;

import com.privinex.selene.CalendarUtil;
import com.privinex.selene.SeleneApplication;

import java.util.Calendar;

public class DateUtil {

	/** Noon of the day of first use, saved on the first call. */
	private static final String KEY_DATE_INIT_ACTIVATE = "DATE_INIT_ACTIVATE";

	private static final long DAY_MILLIS = 1000L * 3600 * 24;

	/**
	 * Days since the first use; 0 on that day.
	 */
	public static int getDaysFromInitActivate() {
		long today = CalendarUtil.getMidnoon(Calendar.getInstance().getTimeInMillis());
		long initDate = SeleneApplication.eventFlagDao.loadLong(KEY_DATE_INIT_ACTIVATE, 0L);
		if (initDate == 0L) {
			initDate = today;
			SeleneApplication.eventFlagDao.save(KEY_DATE_INIT_ACTIVATE, initDate);
		}
		// Rounded, as a day across a DST change is 23 or 25 hours.
		return (int) Math.round((today - initDate) / (double) DAY_MILLIS);
	}
}
