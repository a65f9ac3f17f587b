/*
 * Checks that DateUtils.getDayDifference counts calendar days, not 24-hour spans: 45 minutes
 * across midnight at the year's end gives 1, while almost a full day inside one date gives 0.
 */
package pl.prinodex.cpgo.Utils.helpers;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;

/** The day difference behind the guide's "tomorrow" label. */
public class DateUtilsTest {

    @Test
    public void dayDifferenceCountsCalendarDaysAcrossTheYearEnd() {
        // GregorianCalendar months count from zero, so 11 is the year's last month and 0 its
        // first.
        assertEquals(1, DateUtils.getDayDifference(new GregorianCalendar(2026, 11, 31, 23, 30).getTime(),
                new GregorianCalendar(2027, 0, 1, 0, 15).getTime()));
        assertEquals(0, DateUtils.getDayDifference(new GregorianCalendar(2026, 5, 1, 0, 5).getTime(),
                new GregorianCalendar(2026, 5, 1, 23, 55).getTime()));
    }
}
