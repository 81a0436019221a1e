/*
 * Factory and contract for daily time ranges. create decodes both bounds and returns a plain range
 * when start is not after end, otherwise a range that wraps past midnight.
 */
package it.reply.sytel.flowapp.util.time;

import java.util.Calendar;
import java.util.Date;

public abstract class TimeRange {

  public static TimeRange create(String start, String end) {
    TimeRange result = null;

    Time startTime = Time.decode(start);
    Time endTime = Time.decode(end);

    if (startTime.compareTo(endTime) <= 0) {
      result = new SimpleTimeRange(startTime, endTime);
    } else {
      result = new CrossMidnightTimeRange(startTime, endTime);
    }

    return result;
  }

  public abstract int getLength();

  public abstract boolean contains(Calendar c);

  public abstract boolean contains(Date d);

}
