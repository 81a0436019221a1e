/*
 * Represents a daily range whose start is later than its end. It splits the range at midnight into
 * two ordered pieces: start to 23:59:59.999, and 00:00:00.000 to end. A time is inside when either
 * piece contains it, and the length is the sum of both pieces.
 */
package it.reply.sytel.flowapp.util.time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

class CrossMidnightTimeRange extends TimeRange {
	 
	  private List<SimpleTimeRange> rangeList;

	    public int getLength() {
	        int result = 0;
	        for (SimpleTimeRange tr : rangeList) {
	            result += tr.getLength();
	        }
	        return result;
	    }

	  public boolean contains(Calendar c) { 
	    Time time = new Time(c);
	    return contains(time);
	  }

	  public boolean contains(Date d) { 
	    Time time = new Time(d);
	    return contains(time);
	  }
	  
	  public String toString() {
		  // The first piece's start and the second piece's end are the two bounds given to the
		  // constructor.
		  return "[" + rangeList.get(0).start + ", " + rangeList.get(1).end + "]";
	  }
	  
	  CrossMidnightTimeRange(Time startTime, Time endTime) {

		  SimpleTimeRange tr1 = new SimpleTimeRange(startTime, new Time(23, 59, 59, 999));
		  SimpleTimeRange tr2 = new SimpleTimeRange(new Time(0, 0, 0, 0), endTime);
		  
		  addRange(tr1);
		  addRange(tr2);
	  }
	  
	  boolean contains(Time time) {
		  boolean result = false;
		  for (SimpleTimeRange tr : rangeList) {
			  result = tr.contains(time);
			  if (result) {
				  break;
			  }
	      }
	      
	      return result;
	  }
	  
	  
	  private void addRange(SimpleTimeRange tr) {
		  if (rangeList == null) {
			  rangeList = new ArrayList<SimpleTimeRange>();
		  }
		  rangeList.add(tr);
	  }

}
