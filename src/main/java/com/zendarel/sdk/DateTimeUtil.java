package com.zendarel.sdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Dates as "yyyy-MM-dd HH:mm:ss". */
public class DateTimeUtil {
	private static final String LONG_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** null when the text is absent or not in the long format. */
	public static Date parseLongFormat(String s) {
		if (s == null) return null;
		try {
			return new SimpleDateFormat(LONG_FORMAT).parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getLongFormat(Date d) {
		return new SimpleDateFormat(LONG_FORMAT).format(d);
	}

	public static Date offsetDay(Date d, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}
}
