package com.veldelor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Dates as the server sends them: "yyyy-MM-dd HH:mm:ss". */
public class DateUtil {
	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static String getStringCurrentDateTime() {
		return getStringFormatDateTime(new Date(), PATTERN);
	}

	/** a - b in milliseconds. */
	public static long getDiffMsec(String a, String b) {
		return getDate(a, PATTERN).getTime() - getDate(b, PATTERN).getTime();
	}

	/** Whole days from 'from' to 'to' (negative when 'to' has passed). */
	public static int getDiffDays(String from, String to) {
		return (int) ((getDate(to, PATTERN).getTime() - getDate(from, PATTERN).getTime()) / 86400000L);
	}

	/** The time of day of ms as "HH:mm:ss" in the default zone. */
	public static String getStringHMS(long ms) {
		return getStringFormatDateTime(new Date(ms), "HH:mm:ss");
	}

	/** null when text doesn't match pattern. */
	public static Date getDate(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getStringFormatDateTime(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/** How long ago ms was: 刚刚, N分钟前, N小时前 or N天前. */
	public static String timeToMinOrHourOrDay(long ms) {
		long min = (System.currentTimeMillis() - ms) / 60000;
		if (min < 1)
			return "刚刚";
		if (min < 60)
			return min + "分钟前";
		if (min < 60 * 24)
			return min / 60 + "小时前";
		return min / (60 * 24) + "天前";
	}

	/** "yyyy-MM-ddHHmmss", for file names (no "_": names are split on it). */
	public static String getStringDateTime2(long ms) {
		return getStringFormatDateTime(new Date(ms), "yyyy-MM-ddHHmmss");
	}
}
