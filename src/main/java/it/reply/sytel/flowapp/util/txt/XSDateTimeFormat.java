/*
 * Parses and formats XML Schema dateTime text. Parsing matches the input against one regular
 * expression and rewrites the match into a fixed form with exactly three fraction digits and an
 * RFC 822 offset. It then hands that form to one of two SimpleDateFormat instances. Formatting
 * writes fields through outFmt and appends outFmt's zone offset in XML Schema form.
 */
package it.reply.sytel.flowapp.util.txt;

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
 * Supports dates in XML Schema datetime format.
 * The format is "yyyy-MM-ddTHH:mm:ss.SSS(([\+|\-][0-9]{2}:[0-9]{2})|Z)?"
 *
 */
public class XSDateTimeFormat extends DateFormat {

  private static final long serialVersionUID = -8723336867693026173L;

  /**
   * Group 2 is date and time to the second, with a year of four or more digits. Group 3 is an
   * optional dot and fraction, group 4 an optional Z and group 5 an optional signed hh:mm offset.
   */
  private String patternStr = new StringBuffer(
      "(([0-9]{4,}?-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2})([")
    .append('\\').append('.').append("][0-9]+)?([Z])?([")
    .append('\\').append('+').append('|')
    .append('\\').append('-').append("][0-9]{2}[")
    .append('\\').append(':').append("][0-9]{2})?)")
  .toString();
  
  private Pattern pattern;
  
  private DateFormat tzFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); 
  private DateFormat noTzFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
  private DateFormat outFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
  private DecimalFormat dFmt = new DecimalFormat("00");

  public XSDateTimeFormat() {
    pattern = Pattern.compile( patternStr );
  }

  @Override
  public Date parse(String source, ParsePosition pos) {
    
    return normalizeInputAndParse(source, pos);
  }
  
  private Date normalizeInputAndParse(String source, ParsePosition pos) {
    Date result = null;
    String sourceNorm = null;
    
    boolean malformed = false;
    boolean noTimezone = false;
    
    Matcher m = pattern.matcher( source );
    // matches() must consume everything from the parse position to the end, so any trailing text
    // makes the input malformed.
    m.region( pos.getIndex(), source.length() );
    if( m.matches() ) {

      // The pattern matches the string structure, now check the other fields:        
      if( m.groupCount() == 5 ) {
        String mandatoryPart = m.group(2);
        String fractional = m.group(3);
        String gmtTZ = m.group(4);
        String nongmtTZ = m.group(5);
        
        if( (gmtTZ != null) && (nongmtTZ != null) ) {
          malformed = true; // Mutually exclusive
        }
        else {
          // The normalized text gets a zone only when one is given: Z becomes +0000, and an offset
          // such as +01:00 becomes +0100, the form tzFmt reads.
          sourceNorm = mandatoryPart;
          if(fractional != null) {
            // Digits of the fraction of a second beyond the third are dropped.
            StringBuffer patt = new StringBuffer(".000");
            int limit = 4;
            if(fractional.length() <= limit) limit = fractional.length();
            // Copying starts after the dot, so .5 becomes .500 and .123456 becomes .123.
            for( int i = 1; i < limit; i++ ) {
              patt.setCharAt(i, fractional.charAt(i));
            }
            sourceNorm = sourceNorm + patt.toString();
          }
          else {
            sourceNorm = sourceNorm + ".000";
          }
          // Insert Time Zone
          if( gmtTZ != null ) 
            sourceNorm = sourceNorm + "+0000";
          else if( nongmtTZ != null ) 
            sourceNorm = sourceNorm + nongmtTZ.substring(0, 3) + nongmtTZ.substring(4);
          else 
            noTimezone = true;
        }
      }
      else 
        malformed = true;
    }
    else {
      malformed = true;
    }

    if( ! malformed ) {
      ParsePosition normPos = new ParsePosition(0);
      if( noTimezone )
        result = noTzFmt.parse(sourceNorm, normPos);
      else
        result = tzFmt.parse(sourceNorm, normPos);
      // Malformed input returns null with the position untouched, which makes
      // DateFormat.parse(String) throw ParseException.
      if( result != null )
        pos.setIndex( m.end() );
      else
        pos.setErrorIndex( pos.getIndex() );
    }
    
    return result;
  }

  @Override
  public StringBuffer format(Date date, StringBuffer toAppendTo,
      FieldPosition fieldPosition) {
    
    StringBuffer result = outFmt.format(date, toAppendTo, fieldPosition);
    
    TimeZone currTz = outFmt.getTimeZone();
    // For an offset of 5400000 ms, 5400000/3600000 gives 01 and 90 minutes modulo 60 gives 30, so
    // the output ends in +01:30.
    int tzOffset = currTz.getOffset( date.getTime()); //(milliseconds)
    if( tzOffset == 0 )
      result.append('Z');
    else {
      if( tzOffset > 0 )
        result.append('+');
      else
        result.append('-');
      
      tzOffset = Math.abs(tzOffset);

      result.append(dFmt.format(tzOffset/3600000)).append(':').append( dFmt.format((tzOffset/60000) % 60) );
    }
    
    return result;
  }


  /**
   * Only the output formatter takes the zone, so DateUtils' UTC option makes format end in Z while
   * parsing is unaffected.
   */
  public void setTimeZone(TimeZone zone) {
    outFmt.setTimeZone( zone );
  }

  public TimeZone getTimeZone() {
    return outFmt.getTimeZone();
  }

}
