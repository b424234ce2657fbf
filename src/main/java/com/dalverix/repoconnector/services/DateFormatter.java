/*
 * Converts between Date and second-precision API timestamps, written and read in UTC with no zone
 * suffix. Null passes through unchanged in both directions.
 */
package com.dalverix.repoconnector.services;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {

	private static final String API_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private DateFormatter() {
	}

	public static String format(Date date) {
		if (null == date) {
			return null;
		}
		DateFormat dateFormat = getDateFormat();
		return dateFormat.format(date);
	}

	public static Date parse(String date) throws ParseException {
		if (null == date) {
			return null;
		}
		DateFormat dateFormat = getDateFormat();
		return dateFormat.parse(date);
	}

	/**
	 * Built fresh on each call because SimpleDateFormat holds mutable state. The Unix epoch
	 * formats as 1970-01-01T00:00:00.
	 */
	private static DateFormat getDateFormat() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(API_DATE_FORMAT);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat;
	}
}
