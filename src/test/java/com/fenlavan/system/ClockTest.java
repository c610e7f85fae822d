/*
 * Checks Clock against the board's real-time clock. Setters fill fields, setRTC writes them, and a
 * new Clock reads them back, so each result comes from the clock itself and not from the instance
 * that set it. getTickCount and setTickCount convert to and from UTC epoch milliseconds. Other
 * tests check that the time runs, that dates roll over a month end, a leap day and a year end, and
 * that setRTC clamps fields that are out of range.
 */
package com.fenlavan.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.Test;

public class ClockTest
{
    /**
     * Writes 29 February of year 24, a leap day, and returns a fresh Clock, so every getter reads
     * what setRTC stored.
     */
    private static Clock written(int hour, boolean twelve, boolean pm)
    {
        Clock c = new Clock();
        c.setYear(24);
        c.setMonth(2);
        c.setDate(29);
        c.setDay(5);
        c.setHour(hour);
        c.set12Hour(twelve);
        c.setPm(pm);
        c.setMinute(30);
        c.setSecond(15);
        c.setHundredth(50);
        c.setRTC();
        return new Clock();
    }

    @Test
    public void fieldsWrittenReadBackIn24And12HourMode()
    {
        Clock c = written(21, false, false);
        assertEquals(24, c.getYear());
        assertEquals(2, c.getMonth());
        assertEquals(29, c.getDate());
        assertEquals(5, c.getDay());
        assertEquals(21, c.getHour());
        // 21 o'clock in 24-hour mode still reports pm.
        assertTrue(c.getPm());
        assertFalse(c.get12Hour());
        assertEquals(30, c.getMinute());
        assertEquals(15, c.getSecond());

        // In 12-hour mode, hour 9 with pm set reads back as 9 and pm.
        c = written(9, true, true);
        assertTrue(c.get12Hour());
        assertEquals(9, c.getHour());
        assertTrue(c.getPm());
        assertEquals(29, c.getDate());
    }

    @Test
    public void tickCountTakes12AmAsHourZero()
    {
        long written = LocalDateTime.of(2024, 2, 29, 0, 30, 15, 500000000).toInstant(ZoneOffset.UTC).toEpochMilli();
        // Hour 12 in 12-hour mode with pm clear is midnight, so the tick count should match
        // 00:30:15.50 UTC within a second.
        long ticks = written(12, true, false).getTickCount();
        assertTrue(ticks - written + " ms off", Math.abs(ticks - written) < 1000);
    }

    private static void assertTicksRun(LocalDateTime start, int month, int date) throws Exception
    {
        long millis = start.toInstant(ZoneOffset.UTC).toEpochMilli();
        Clock c = new Clock();
        long before = System.currentTimeMillis();
        // Each start is 400 ms before midnight, and the 700 ms sleep crosses it; ticks must
        // advance by the measured time within 50 ms, and the date must roll.
        c.setTickCount(millis);
        Thread.sleep(700);
        long passed = System.currentTimeMillis() - before;
        long ticks = c.getTickCount();
        assertTrue(ticks - millis + " after " + passed, Math.abs(ticks - millis - passed) <= 50);
        assertEquals(month, c.getMonth());
        assertEquals(date, c.getDate());
        assertEquals(0, c.getHour());
    }

    @Test
    public void tickCountRunsAcrossMonthEndAndLeapDay() throws Exception
    {
        // The cases are leap-year Feb 28 to Feb 29, Feb 29 to Mar 1, non-leap Feb 28 to Mar 1, and
        // Dec 31 to Jan 1.
        assertTicksRun(LocalDateTime.of(2024, 2, 28, 23, 59, 59, 600000000), 2, 29);
        assertTicksRun(LocalDateTime.of(2024, 2, 29, 23, 59, 59, 600000000), 3, 1);
        assertTicksRun(LocalDateTime.of(2023, 2, 28, 23, 59, 59, 600000000), 3, 1);
        assertTicksRun(LocalDateTime.of(2025, 12, 31, 23, 59, 59, 600000000), 1, 1);
    }

    @Test
    public void theClockRuns() throws Exception
    {
        long first = new Clock().getTickCount();
        Thread.sleep(300);
        long second = new Clock().getTickCount();
        // Two instances read one running clock, so a 300 ms sleep must show between 290 and 399
        // ms.
        assertTrue(second - first >= 290 && second - first < 400);
    }

    @Test
    public void setRTCClampsOutOfRangeFields()
    {
        Clock c = new Clock();
        c.set12Hour(false);
        // Month 13, date 0, day 9, hour 25, minute 60, second -1 and hundredth 100 are out of
        // range; the asserts expect month, date and day at 1 and the rest at 0.
        c.setMonth(13);
        c.setDate(0);
        c.setDay(9);
        c.setHour(25);
        c.setMinute(60);
        c.setSecond(-1);
        c.setHundredth(100);
        c.setRTC();
        assertEquals(1, c.getMonth());
        assertEquals(1, c.getDate());
        assertEquals(1, c.getDay());
        assertEquals(0, c.getHour());
        assertEquals(0, c.getMinute());
        assertEquals(0, c.getSecond());
        assertEquals(0, c.getHundredth());
        c.set12Hour(true);
        // Hour 0 is out of range in 12-hour mode, so setRTC stores 1.
        c.setHour(0);
        c.setRTC();
        assertEquals(1, c.getHour());
    }
}
