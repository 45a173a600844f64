package info.fennero.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Turns a stored message stamp ("yyyy-MM-dd HH:mm:ss") into the short time shown in the chat list:
 * the time of day for today, the date otherwise.
 */
public class TimeFormatter {

	private static final String STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private TimeFormatter() {
	}

	/** A stamp that does not parse is shown as it is; null gives "". */
	public static String format(String stamp) {
		if (stamp == null) {
			return "";
		}
		Date date;
		try {
			date = new SimpleDateFormat(STAMP_FORMAT, Locale.US).parse(stamp);
		} catch (ParseException e) {
			return stamp;
		}
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();
		if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
			return new SimpleDateFormat("HH:mm", Locale.US).format(date);
		}
		return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date);
	}
}
