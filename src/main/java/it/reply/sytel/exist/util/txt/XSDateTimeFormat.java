/*
 * Parses and formats XML Schema dateTime text on top of SimpleDateFormat. Parsing checks the text
 * against a regular expression, rewrites it into a fixed form with three fraction digits and an
 * RFC 822 offset, then parses with tzFmt or, when no zone is given, noTzFmt. Formatting writes
 * through outFmt and appends the zone suffix itself. The time zone set here affects only outFmt,
 * so only formatting.
 */
package it.reply.sytel.exist.util.txt;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used to parse/format dates in W3C_XMLSCHEMA format.
 */
public class XSDateTimeFormat extends DateFormat {
	private static final long serialVersionUID = -8723336867693026173L;

	/**
	 * Groups: 2 is the date and time up to seconds, 3 the dot with its fraction, 4 a literal Z, 5
	 * a signed HH:MM offset.
	 */
	private String patternStr = new StringBuffer("(([0-9]{4,}?-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2})([")
			.append('\\').append('.').append("][0-9]+)?([Z])?([")
			.append('\\').append('+').append('|').append('\\').append('-').append("][0-9]{2}[").append('\\').append(':')
			.append("][0-9]{2})?)").toString();

	private Pattern pattern;

	private DateFormat tzFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	private DateFormat noTzFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	private DateFormat outFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	private DecimalFormat dFmt = new DecimalFormat("00");

	public XSDateTimeFormat() {
		this.pattern = Pattern.compile(this.patternStr);
	}

	public Date parse(String source, ParsePosition pos) {
		return this.normalizeInputAndParse(source, pos);
	}

	private Date normalizeInputAndParse(String source, ParsePosition pos) {
		Date result = null;
		String sourceNorm = null;
		boolean malformed = false, noTimezone = false;
		// Check with regexp. and decompose string
		Matcher m = this.pattern.matcher(source);
		if (m.matches()) {
			if (m.groupCount() == 5) {
				// NB: for indexes, please check above pattern literal
				String mandatoryPart = m.group(2);
				String fractional = m.group(3);
				String gmtTZ = m.group(4);
				String nongmtTZ = m.group(5);
				if ((gmtTZ != null) && (nongmtTZ != null)) {
					// Both 'Z' and an explicit offset were given
					malformed = true;
				} else {
					// Z later becomes +0000 and an offset such as +05:30 becomes +0530, the form
					// the Z pattern of tzFmt accepts.
					sourceNorm = mandatoryPart;
					// First interpret the fractional seconds...
					if (fractional != null) {
						// Keep at most 3 decimals, padding with zeros
						StringBuffer patt = new StringBuffer(".000");
						// Fraction digits are truncated or zero-padded to exactly three: .5
						// becomes .500 and .123456 becomes .123.
						int limit = (fractional.length() > 4) ? 4 : fractional.length();
						for (int i = 1; i < limit; i++)
							patt.setCharAt(i, fractional.charAt(i));
						sourceNorm += patt.toString();
					} else
						sourceNorm += ".000";
					// Now interpret the timezone part...
					if (gmtTZ != null)
						sourceNorm += "+0000";
					else if (nongmtTZ != null)
						sourceNorm += (nongmtTZ.substring(0, 3) + nongmtTZ.substring(4));
					else
						noTimezone = true;
				}
			} else
				malformed = true;
		} else
			malformed = true;
		// A malformed input returns null with pos untouched, which the inherited parse(String)
		// reports as a ParseException.
		if (!malformed) {
			// Now we can try to use SimpleDT parsing...
			if (noTimezone)
				result = this.noTzFmt.parse(sourceNorm, pos);
			else
				result = this.tzFmt.parse(sourceNorm, pos);
		}
		return result;
	}

	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		StringBuffer result = this.outFmt.format(date, toAppendTo, fieldPosition);
		// Now manage timezone
		TimeZone currTz = this.outFmt.getTimeZone();
		int tzOffset = currTz.getOffset(date.getTime());
		if (tzOffset == 0) result.append('Z');
		else {
			if (tzOffset > 0)
				result.append('+');
			else
				result.append('-');
			tzOffset = Math.abs(tzOffset);
			// The offset in milliseconds is split into hours and minutes, e.g. 19800000 gives 5
			// hours and 330 % 60 = 30 minutes, written as +05:30.
			result.append(dFmt.format(tzOffset / (3600 * 1000)))
				.append(':').append(dFmt.format((tzOffset / (60 * 1000)) % 60));
		}
		return result;
	}

	public void setTimeZone(TimeZone zone) {
		this.outFmt.setTimeZone(zone);
	}

	public TimeZone getTimeZone() {
		return this.outFmt.getTimeZone();
	}
}
