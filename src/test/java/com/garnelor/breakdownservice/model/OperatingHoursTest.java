/*
 * Checks OperatingHours against two rules, weekdays 08:00 to 18:00 and weekends 09:00 to 13:00,
 * built with hours and probed at times made by at. It covers the closed state before loading, both
 * inclusive edges, the minute past closing, the start and end lookup for a date, and the joined
 * descriptions.
 */
package com.garnelor.breakdownservice.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The opening-hours rule that every request's Confirm rests on. */
@RunWith(RobolectricTestRunner.class)
public class OperatingHoursTest {

    private static BranchOperatingHours hours(String desc, boolean weekdays, boolean weekend,
            String start, String end) {
        // The weekdays flag sets Monday to Friday and the weekend flag sets Saturday and Sunday;
        // times are HH:mm:ss strings.
        BranchOperatingHours h = new BranchOperatingHours();
        h.Desc = desc;
        h.Mon = h.Tue = h.Wed = h.Thurs = h.Fri = weekdays;
        h.Sat = h.Sun = weekend;
        h.StartTime = start;
        h.EndTime = end;
        return h;
    }

    private static Calendar at(int dayOfWeek, int hour, int minute) {
        // Starts from now, so DAY_OF_WEEK picks that weekday in the current week; zeroing the
        // seconds puts 18:00 on the end time to the second.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    @Test
    public void openAndClosedPerDayAndTime() {
        OperatingHours oh = new OperatingHours();
        // With no hours loaded, every time counts as closed.
        assertFalse("no hours loaded: closed", oh.contains(at(Calendar.MONDAY, 10, 0)));

        oh.initOperatingHours(Arrays.asList(
                hours("Mon - Fri 8am - 6pm", true, false, "08:00:00", "18:00:00"),
                hours("Sat - Sun 9am - 1pm", false, true, "09:00:00", "13:00:00")));

        // Start and end are both inclusive: 08:00 and 18:00 are open, while 18:01 and 07:59 fall
        // outside.
        assertTrue(oh.contains(at(Calendar.MONDAY, 8, 0)));
        assertTrue(oh.contains(at(Calendar.FRIDAY, 18, 0)));
        assertFalse(oh.contains(at(Calendar.FRIDAY, 18, 1)));
        assertFalse(oh.contains(at(Calendar.TUESDAY, 7, 59)));
        assertTrue(oh.contains(at(Calendar.SUNDAY, 12, 30)));
        assertFalse(oh.contains(at(Calendar.SATURDAY, 14, 0)));
        // Lookups use the date's weekday: Wednesday takes the weekday rule's end, and Saturday
        // takes the weekend rule's start.
        assertEquals("18:00:00", oh.getEndTimeOfDate(at(Calendar.WEDNESDAY, 0, 0)));
        assertEquals("09:00:00", oh.getStartTimeOfDate(at(Calendar.SATURDAY, 0, 0)));
        // Descriptions are joined with a newline, in the order the rules were loaded.
        assertEquals("Mon - Fri 8am - 6pm\nSat - Sun 9am - 1pm", oh.getAllOperatingHoursDes());
    }
}
