/*
 * A range of times within one day, inclusive at both ends, whose constructor orders the two bounds
 * so that start is never after end.
 */
package it.reply.sytel.flowapp.util.time;

import java.util.Calendar;
import java.util.Date;

class SimpleTimeRange extends TimeRange {
	
	final Time start;
	final Time end; 
	
	public int getLength() {
		// Both ends count, so a range whose bounds are equal has length 1, in whatever unit
		// Time.subtract returns.
		int difference = Math.abs(start.subtract(end)) + 1;
		return difference;
	}
	
	public String toString() {
	  return "[" + start + ", " + end + "]";
	}
	
	public boolean contains(Calendar c) {
		if (c == null) {
			throw new IllegalArgumentException("Passed java.util.Calendar instance is NULL");
		}
		Time time = new Time(c);
		
		return contains(time);
	}
	
	public boolean contains(Date d) {
		if (d == null) {
			throw new IllegalArgumentException("Passed java.util.Date instance is NULL");
		}
		
		Time time = new Time(d);
		
		return contains(time);
	}
	
	SimpleTimeRange(Time start, Time end) {
		this.start = start.compareTo(end) < 0 ? start : end;
		this.end = this.start == start ? end : start;
	}
	
	boolean contains(Time time) {
		if (time == null) {
			throw new IllegalArgumentException("Passed Time instance is NULL");
		}
		
		boolean  contains;
		// Equal bounds take the else branch, which then matches only that exact time.
		if (start.compareTo(end) < 0) {
			contains = start.compareTo(time) <= 0 && end.compareTo(time) >= 0;
		} else {
			contains = end.compareTo(time) <= 0 && start.compareTo(time) >= 0;
		}
		
		return contains;
	}
}
