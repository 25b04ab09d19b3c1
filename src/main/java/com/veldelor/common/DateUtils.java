/*
 * Formats the current moment in the device's default time zone and locale.
 */
package com.veldelor.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/** Now, as "yyyy-MM-dd HH:mm:ss". */
	public static String getStringFormatDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
