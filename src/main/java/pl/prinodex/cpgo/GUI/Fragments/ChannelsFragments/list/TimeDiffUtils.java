/*
 * Turns the gap between two dates into minutes, either as a signed label or as a rounded count.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list;

import java.util.Date;

public class TimeDiffUtils
{
    public static String formatOffset(Date startDate, Date endDate)
    {
        // milliseconds
        long different = endDate.getTime() - startDate.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        // Whole days and leftover seconds are dropped, so 1 day 2 h 5 min 40 s gives 125; a
        // negative gap stays negative because Java's remainder keeps the sign.
        long minutes = elapsedHours * 60 + elapsedMinutes;
        StringBuilder sb = new StringBuilder();
        // Zero and positive counts get an explicit plus, e.g. "+0 min"; negatives already carry
        // their minus, e.g. "-15 min".
        if (minutes >= 0)
        {
            sb.append("+");
            sb.append(minutes);
        }
        else
        {
            sb.append(minutes);
        }
        sb.append(" min");

        return sb.toString();
    }

    public static int minutesBetween(Date startDate, Date endDate)
    {
        // milliseconds
        long millisec = endDate.getTime() - startDate.getTime();
        // Rounds half up: 90,000 ms is 1.5 min and gives 2, while -90,000 ms gives -1.
        double min = millisec / 60000.0;
        return (int) Math.round(min);
    }
}
