/*
 * Describes one entry of a channel schedule: a weekday, an hh:mm start hour and a title,
 * optionally with a timestamp and a LiveStream. Each constructor also converts the hour into
 * minutes after midnight. Weekday numbers follow java.util.Calendar, Sunday 1 to Saturday 7, and
 * getWeekDayName turns them into localized names.
 */
package pl.prinodex.cpgo.Media;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.R;

public class ChannelsProgram {
    /**
     * These values equal Calendar.DAY_OF_WEEK, so calendar.get(Calendar.DAY_OF_WEEK) can go
     * straight into getWeekDayName.
     */
    public static final int SUNDAY = 1;
    public static final int MONDAY = 2;
    public static final int TUESDAY = 3;
    public static final int WEDNESDAY = 4;
    public static final int THURSDAY = 5;
    public static final int FRIDAY = 6;
    public static final int SATURDAY = 7;
    private int weekDay;
    private long hourMinutes;
    private String hour;
    private String title;
    public LiveStream liveStream = null;
    boolean selected = false;
    private long timestamp;

    public ChannelsProgram(int weekDay, String hour, String title) {
        this.hourMinutes = parseHourMinutes(hour);
        this.hour = hour;
        this.title = title;
        this.weekDay = weekDay;
        // 0 marks that no timestamp was given.
        this.timestamp = 0;
    }

    public ChannelsProgram(int weekDay, String hour, String title, long timestamp) {
        this.hourMinutes = parseHourMinutes(hour);
        this.hour = hour;
        this.title = title;
        this.weekDay = weekDay;
        this.timestamp = timestamp;
    }

    public String toString() {
        String buff = "ChannelsProgram object: " + super.toString() +
                "\nmWeekDay: " + weekDay +
                "\nmHourMinutes: " + hourMinutes +
                "\nmHour: " + hour +
                "\nmTitle: " + title +
                "\nmTimestamp: " + timestamp;
        return buff;
    }


    public int getWeekDay() {
        return weekDay;
    }

    public long getHourMinutes() {
        return hourMinutes;
    }

    public String getHour() {
        return hour;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public static long parseHourMinutes(String hour) {//Converts String value of hours to int value of minutes for hour format hh:mm
        // Stays -1 when hour is null or shorter than five characters, since the resulting
        // exception is caught below.
        long res = -1;
        try {
            // Subtracting 48, the code of '0', turns each digit character into its value, and
            // index 2, the separator, is skipped. Example: "07:45" gives 0*600 + 7*60 + 4*10 + 5 =
            // 465.
            return (res = (((hour.charAt(0) - 48) * 600) + ((hour.charAt(1) - 48) * 60) + ((hour.charAt(3) - 48) * 10) + ((hour.charAt(4) - 48)) ));
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Only the strings and the stream are released; weekDay, hourMinutes and timestamp keep their
     * values.
     */
    public void clear() {
        hour = null;
        title = null;
        liveStream = null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public static String getWeekDayName(int weekDay){
        switch (weekDay){
            case SUNDAY:
                return MainActivity.getInstance().getString(R.string.emissions_sunday);
            case MONDAY:
                return  MainActivity.getInstance().getString(R.string.emissions_monday);
            case TUESDAY:
                return  MainActivity.getInstance().getString(R.string.emissions_tuesday);
            case WEDNESDAY:
                return  MainActivity.getInstance().getString(R.string.emissions_wednesday);
            case THURSDAY:
                return  MainActivity.getInstance().getString(R.string.emissions_thursday);
            case FRIDAY:
                return  MainActivity.getInstance().getString(R.string.emissions_friday);
            case SATURDAY:
                return  MainActivity.getInstance().getString(R.string.emissions_saturday);
        }
        // Any number outside 1 to 7 yields an empty string. Valid days need a MainActivity
        // instance.
        return  "";
    }
}
