package it.reply.sytel.exist.util.txt;

import it.reply.sytel.exist.log.EAILogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Text-based date utilities
 */
public final class DateUtils {
	public static final String W3C_XSDATETIME_FMT = "xs:dateTime";

	private static final String UTC_TIMEZONE_ID = "UTC";

	/**
	 * Holds one formatter per exact format string, shared by all threads. DateFormat instances
	 * keep mutable state, so every use locks the formatter itself.
	 */
	private static HashMap dateFormatter = new HashMap();

	private static final Logger logger = EAILogger.getLogger(DateUtils.class);

	/**
	 * Converts the given date-string, supposedly in the specified format, and
	 * converts it to a Date
	 * 
	 * @param date
	 *            The date string
	 * @param format
	 *            The format
	 * 
	 * @return a java Date
	 */
	public static Date stringToDate(String date, String format) {
		try {
			DateFormat sdf = getFormatter(format);
			Date parsed;
			// sdf is a shared resource between threads
			synchronized (sdf) {
				// Any parse failure, including a null argument, is logged and turned into a null
				// return.
				parsed = sdf.parse(date);
			}
			return parsed;
		} catch (Exception exc) {
			logger.error("DateUtils.stringToDate(" + date + ", " + format + ") Error converting string", exc);
			return null;
		}
	}

	/**
	 * Converts the given date, supposedly in java format, and converts it to a
	 * string in the given format
	 * 
	 * @param date
	 *            The java date
	 * @param format
	 *            The format
	 * 
	 * @return a string representing the given date
	 */
	public static String dateToString(Date date, String format) {
		return dateToString(date, format, false);
	}

	/**
	 * Converts the given date, supposedly in java format, and converts it to a
	 * string in the given format, possibly converting to UTC too
	 * 
	 * @param date
	 *            The java date
	 * @param format
	 *            The format
	 * @param asUTCTime
	 *            Whether to convert to UTC
	 * 
	 * @return a string representing the given (maybe converted to UTC) date
	 */
	public static String dateToString(Date date, String format, boolean asUTCTime) {
		try {
			DateFormat sdf = getFormatter(format);
			// sdf is a shared resource between threads
			synchronized (sdf) {
				String result;
				// UTC is set and then reset to the JVM default inside the same lock, so other
				// callers never format with UTC left in place.
				if (asUTCTime)
					sdf.setTimeZone(TimeZone.getTimeZone(UTC_TIMEZONE_ID));
				result = sdf.format(date);
				if (asUTCTime)
					sdf.setTimeZone(TimeZone.getDefault());
				return result;
			}
		} catch (Exception exc) {
			logger.error("DateUtils.dateToString(" + date + ", " + format + ") Error converting date", exc);
			return null;
		}
	}

	/**
	 * Converts the given date-string, supposedly in the specified format, and
	 * converts it to a string in a given format
	 * 
	 * @param date
	 *            The date string (as per format)
	 * @param formatIn
	 *            The input format
	 * @param formatOut
	 *            The output format
	 * 
	 * @return String
	 */
	public static String convertString(String date, String formatIn, String formatOut) {
		return convertString(date, formatIn, formatOut, false);
	}

	/**
	 * Converts the given date-string, supposedly in the specified format, and
	 * converts it to a string in a given format, possibly converting to UTC too
	 * 
	 * @param date
	 *            The date string (as per format)
	 * @param formatIn
	 *            The input format
	 * @param formatOut
	 *            The output format
	 * @param asUTCTime
	 *            Whether the result must be converted to UTC
	 * 
	 * @return String
	 */
	public static String convertString(String date, String formatIn, String formatOut, boolean asUTCTime) {
		try {
			// 1.: String to java date
			Date dateIn = null;
			DateFormat sdf = getFormatter(formatIn);
			// sdf is a shared resource between threads
			synchronized (sdf) {
				// The input formatter's lock is released before the output formatter's lock is
				// taken, so this method never holds two formatter locks at once.
				dateIn = sdf.parse(date);
			}
			// 2: (maybe converted) Date to string
			sdf = getFormatter(formatOut);
			// sdf is a shared resource between threads
			synchronized (sdf) {
				String result;
				if (asUTCTime)
					sdf.setTimeZone(TimeZone.getTimeZone(UTC_TIMEZONE_ID));
				result = sdf.format(dateIn);
				if (asUTCTime)
					sdf.setTimeZone(TimeZone.getDefault());
				return result;
			}
		} catch (Exception exc) {
			logger.error("DateUtils.convertString(" + date + ", " + formatIn + ", " + formatOut
					+ ") Error converting string", exc);
			return null;
		}
	}

	/**
	 * Converts the current date to a string in the specified format
	 * 
	 * @param format
	 *            The format
	 * 
	 * @return String
	 */
	public static String nowToString(String format) {
		return nowToString(format, false);
	}

	/**
	 * Converts the current date to a string in the specified format, possibly
	 * converting to UTC too
	 * 
	 * @param format
	 *            The output format
	 * @param asUTCTime
	 *            Whether the result must be converted to UTC
	 * 
	 * @return String
	 */
	public static String nowToString(String format, boolean asUTCTime) {
		try {
			DateFormat sdf = getFormatter(format);
			// sdf is a shared resource between threads
			synchronized (sdf) {
				String result;
				if (asUTCTime)
					sdf.setTimeZone(TimeZone.getTimeZone(UTC_TIMEZONE_ID));
				result = sdf.format(new Date());
				if (asUTCTime)
					sdf.setTimeZone(TimeZone.getDefault());
				return result;
			}
		} catch (Exception exc) {
			logger.error("DateUtils.nowToString(" + format + ") Error converting date", exc);
			return null;
		}
	}

	/** Singleton access function; creates on-demand, once per unique format string. */
	private synchronized static DateFormat getFormatter(String format) {
		// IMPORTANT: below must continue to
		// be a synchronized method!!
		DateFormat sdf = (DateFormat) dateFormatter.get(format);
		// The XML Schema name is matched ignoring case, but the cache key is the exact string.
		// Differently cased spellings therefore each get their own instance.
		boolean isXSDateTimeFmt = format.equalsIgnoreCase(W3C_XSDATETIME_FMT);
		if (sdf == null) {
			if (isXSDateTimeFmt)
				sdf = new XSDateTimeFormat();
			else
				sdf = new SimpleDateFormat(format);
			// Check-then-put is atomic only because this method synchronizes on the class.
			dateFormatter.put(format, sdf);
		}
		return sdf;
	}

	private DateUtils() {
		/* no instances */
	}
}
