/*
 * Converts between dates and strings through a cache holding one formatter per pattern string,
 * shared by all callers. Each use locks its formatter because a DateFormat holds mutable state.
 * The pattern xs:dateTime, in any letter case, selects XSDateTimeFormat. Every failure, including
 * unparsable text or a bad pattern, is rethrown as IllegalArgumentException naming the arguments.
 */
package it.reply.sytel.flowapp.util.txt;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public final class DateUtils {
	
  public static final String W3C_XSDATETIME_FMT = "xs:dateTime";
  
	private static final String UTC_TIMEZONE_ID = "UTC";
	/**
	 * Keyed by the pattern exactly as passed, so xs:dateTime and XS:DATETIME hold separate
	 * formatters of the same type.
	 */
	private static HashMap<String, DateFormat> dateFormatter = new HashMap<String,DateFormat>();

	public static Date stringToDate(String date, String format) {

		try {
			DateFormat sdf = getFormatter(format);
			// DateFormat.parse(String) throws ParseException unless text from the start of the
			// input can be parsed.
			synchronized (sdf) { return sdf.parse(date); }
		} catch (Exception exc) {
			throw new IllegalArgumentException("DateUtils.stringToDate(" + date
					+ ", " + format
					+ ") Error converting string", exc);
		}
	}

	public static String dateToString(Date date, String format) {

		return dateToString( date, format, false );
	}

	public static String dateToString(Date date, String format, boolean asUTCTime) {

		try {
			DateFormat sdf = getFormatter(format);
			synchronized (sdf) {
				// UTC is set on the shared formatter only while its lock is held. It is then reset
				// to the JVM default zone, not to whatever zone the formatter had before.
				if( asUTCTime )
					sdf.setTimeZone(TimeZone.getTimeZone( UTC_TIMEZONE_ID ));
				try {
					return sdf.format(date);
				} finally {
					if( asUTCTime )
						sdf.setTimeZone(TimeZone.getDefault());
				}
			}
		} catch (Exception exc) {
			throw new IllegalArgumentException("DateUtils.dateToString(" + date
					+ ", " + format
					+ ") Error converting date", exc);
		}
	}

	public static String convertString(String date, String formatIn, String formatOut) {

		return convertString( date, formatIn, formatOut, false );
	}

	public static String convertString(String date, String formatIn, String formatOut, boolean asUTCTime) {

		try {
			Date dateIn = null;
			DateFormat sdf = getFormatter(formatIn);
			// Parsing and formatting lock their formatters separately, since the input and output
			// patterns may map to different instances.
			synchronized (sdf) { dateIn = sdf.parse(date); }

			sdf = getFormatter(formatOut);
			synchronized (sdf) {
				if( asUTCTime )
					sdf.setTimeZone(TimeZone.getTimeZone( UTC_TIMEZONE_ID ));
				String result = sdf.format(dateIn);
				if( asUTCTime )
					sdf.setTimeZone(TimeZone.getDefault());
				return result;
			}
		} catch (Exception exc) {
			throw new IllegalArgumentException("DateUtils.convertString(" + date
					+ ", " + formatIn
					+ ", " + formatOut
					+ ") Error converting string", exc);
		}
	}

	public static String nowToString(String format) {

		return nowToString( format, false );
	}

	public static String nowToString(String format, boolean asUTCTime) {

		try {
			DateFormat sdf = getFormatter(format);
			synchronized (sdf) {
				if( asUTCTime )
					sdf.setTimeZone(TimeZone.getTimeZone( UTC_TIMEZONE_ID ));
				String result = sdf.format(new Date());
				if( asUTCTime )
					sdf.setTimeZone(TimeZone.getDefault());
				return result;
			}
		} catch (Exception exc) {
			throw new IllegalArgumentException("DateUtils.nowToString(" + format
					+ ") Error converting date", exc);
		}
	}

	/**
	 * Synchronized so that two threads asking for a new pattern at once cannot both create and
	 * store a formatter in the HashMap.
	 */
	private static synchronized DateFormat getFormatter(String format) {

	  DateFormat sdf = dateFormatter.get(format);
		boolean isXSDateTimeFmt = format.equalsIgnoreCase( W3C_XSDATETIME_FMT );

		if (sdf == null) {
			if( isXSDateTimeFmt )
				sdf = new XSDateTimeFormat();
			else
				sdf = new SimpleDateFormat(format);
			dateFormatter.put(format, sdf);
		}

		return sdf;
	}

	private DateUtils() {}
}
