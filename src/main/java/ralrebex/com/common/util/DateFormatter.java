package ralrebex.com.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {

	/**
	 * Formats a date and time to the second
	 * 
	 * @param date
	 *            The date to format
	 * @return The date as yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
