/*
 * Checks TimeRange.create and contains with Calendar instants from at(): a same-day range whose
 * ends are both inside, and a range that runs past midnight.
 */
package it.reply.sytel.flowapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.reply.sytel.flowapp.util.time.TimeRange;

import java.util.Calendar;

import org.junit.Test;

public class TimeRangeTest {

    /**
     * Keeps today's date and zeroes seconds and milliseconds, so at(18, 30) falls exactly on the
     * range end.
     */
    private static Calendar at(int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void simpleRangeContainsItsEndpoints() {
        TimeRange range = TimeRange.create("08:00", "18:30:00");
        assertTrue(range.contains(at(8, 0)));
        assertTrue(range.contains(at(18, 30)));
        assertFalse(range.contains(at(19, 0)));
        // The expected length is 37,800,001 ms: 10 h 30 min plus one, which fits both endpoints
        // being counted.
        assertEquals(10 * 3600000 + 30 * 60000 + 1, range.getLength());
    }

    @Test
    public void rangeAcrossMidnightContainsBothSides() {
        TimeRange range = TimeRange.create("22:00", "02:00");
        assertTrue(range.contains(at(23, 0)));
        // Passes a Date instead of a Calendar, so the Date overload of contains is also tested.
        assertTrue(range.contains(at(1, 0).getTime()));
        assertFalse(range.contains(at(12, 0)));
    }
}
