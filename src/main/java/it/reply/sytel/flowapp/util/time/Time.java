/*
 * Holds a time of day as one count of milliseconds since midnight, built from a Calendar, a Date,
 * separate fields or text; ordering, equality, hashing and subtraction all work on that count.
 */
package it.reply.sytel.flowapp.util.time;

import java.util.Calendar;
import java.util.Date;

/**
 * A time of day, with millisecond precision.
 */
public class Time implements Comparable<Time> {

    private final int millisOfDay;

    public Time(Calendar c) {
        this(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
    }

    public Time(Date d) {
        this(toCalendar(d));
    }

    public Time(int hours, int minutes, int seconds, int millis) {
        if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59 || seconds < 0 || seconds > 59 || millis < 0 || millis > 999) {
            throw new IllegalArgumentException("Invalid time: " + hours + ":" + minutes + ":" + seconds + "." + millis);
        }
        // The range checks keep the value within 0 to 86399999; for example 01:02:03.004 gives
        // ((1*60+2)*60+3)*1000+4 = 3723004.
        this.millisOfDay = ((hours * 60 + minutes) * 60 + seconds) * 1000 + millis;
    }

    private static Calendar toCalendar(Date d) {
        // Calendar.getInstance uses the JVM's default time zone, so the hour read from a Date
        // depends on it.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    /**
     * Reads a time written as HH:mm, HH:mm:ss or HH:mm:ss.SSS.
     */
    public static Time decode(String s) {
        String[] parts = s.trim().split("[:.]");
        if (parts.length < 2 || parts.length > 4) throw new IllegalArgumentException("Invalid time: " + s);
        int[] v = new int[4];
        // Missing parts stay 0, so "08:30" becomes 08:30:00.000; the last part is read as a plain
        // integer, so "12:00:00.5" gives 5 ms, not 500.
        for (int i = 0; i < parts.length; i++) v[i] = Integer.parseInt(parts[i]);
        return new Time(v[0], v[1], v[2], v[3]);
    }

    public int compareTo(Time other) {
        return Integer.compare(millisOfDay, other.millisOfDay);
    }

    /**
     * @return this time less the other, in milliseconds
     */
    public int subtract(Time other) {
        // The result is negative when this time is earlier; 00:00:01 less 00:00:02 is -1000.
        return millisOfDay - other.millisOfDay;
    }

    public boolean equals(Object o) {
        return o instanceof Time && ((Time) o).millisOfDay == millisOfDay;
    }

    public int hashCode() {
        return millisOfDay;
    }

    public String toString() {
        // Splits the count back into fields; 3723004 prints as 01:02:03.004.
        return String.format("%02d:%02d:%02d.%03d", millisOfDay / 3600000, millisOfDay / 60000 % 60, millisOfDay / 1000 % 60, millisOfDay % 1000);
    }
}
