package cat.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {

	/**
	 * Format the current time with the pattern
	 */
	public static String getDateTime(String pattern) {
		return getDateTime(pattern, new Date());
	}
	public static String getDateTime(String pattern, Date d) {
		// A new format each call, using the default locale and time zone.
		return new SimpleDateFormat(pattern).format(d);
	}
}
