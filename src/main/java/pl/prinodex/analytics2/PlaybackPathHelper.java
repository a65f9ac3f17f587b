/*
 * Classifies one event path by substring and exact matches against PrismConstants. It also formats
 * values used in hits: URL-safe names, local timestamps and duration buckets.
 */
package pl.prinodex.analytics2;

import android.text.format.Time;

public class PlaybackPathHelper {
    private String path;

    public PlaybackPathHelper(String path) {
        this.path = path;
    }

    /**
     * Works on its argument, not the stored path. Each space, =, & and + becomes an underscore, so
     * "a b=c" gives "a_b_c".
     */
    public String escapeForUrl(String path) {
        if (path == null) return null;

        String temp = path.replace(" ", "_");
        temp = temp.replace("=", "_");
        temp = temp.replace("&", "_");
        temp = temp.replace("+", "_");

        return temp;
    }

    public boolean isPlayback() {
        return this.path.indexOf("Odtwarzanie/") != -1;
    }

    /**
     * Checks run in order: playback paths count, any path containing Widget is excluded,
     * Interfejs/Przeglądanie counts, and any other Interfejs path is excluded. For example, IDLE
     * counts and "Interfejs/Menu" does not.
     */
    public boolean isContentView() {
        if (this.path.indexOf("Odtwarzanie/") != -1) return true;
        boolean isWidget = this.path.indexOf("Widget") != -1;
        if (isWidget) return false;
        boolean excluded = this.path.indexOf("Interfejs/Przeglądanie") != -1;
        if (excluded == true) return true;

        return this.path.indexOf("Interfejs") == -1;
    }

    public boolean isAdBlockEvent() {
        // Paths containing Interfejs/ or Internal/ are rejected before the exact comparison with
        // the six block start and end constants.
        boolean filtered = this.path.indexOf("Interfejs/") == -1 && this.path.indexOf("Internal/") == -1;
        if (!filtered) return false;

        return this.path.equals(PrismConstants.PRE_ROLL_BLOCK_START) ||
                this.path.equals(PrismConstants.PRE_ROLL_BLOCK_END) ||
                this.path.equals(PrismConstants.MID_ROLL_BLOCK_START) ||
                this.path.equals(PrismConstants.MID_ROLL_BLOCK_END) ||
                this.path.equals(PrismConstants.POST_ROLL_BLOCK_START) ||
                this.path.equals(PrismConstants.POST_ROLL_BLOCK_END);
    }

    public boolean isAdRoll() {
        boolean filtered = this.path.indexOf("Interfejs/") == -1 && this.path.indexOf("Internal/") == -1;
        if (!filtered) return false;

        return this.path.equals(PrismConstants.PRE_ROLL) ||
                this.path.equals(PrismConstants.MID_ROLL) ||
                this.path.equals(PrismConstants.POST_ROLL);
    }

    /**
     * Builds local time as yyyy.MM.dd-HH:mm:ss, the format HitManager.daysSince parses. Time.month
     * is zero-based, so month index 2 becomes "03".
     */
    public String currentTimestamp() {
        Time time = new Time();
        time.setToNow();
        String year = Integer.toString(time.year);
        String month = Integer.toString(time.month+1);
        if (month.length() == 1) month = "0" + month;
        String day = Integer.toString(time.monthDay);
        if (day.length() == 1) day = "0" + day;
        String hour = Integer.toString(time.hour);
        if (hour.length() == 1) hour = "0" + hour;
        String minute = Integer.toString(time.minute);
        if (minute.length() == 1) minute = "0" + minute;
        String second = Integer.toString(time.second);
        if (second.length() == 1) second = "0" + second;
        return year + "." + month + "." + day + "-" + hour + ":" + minute + ":" + second;
    }


    /**
     * -1 (PrismConstants.NO_VALUE) and 0 mean live. 12 gives "10-15", 15 or more gives "15", and
     * other negative values fall in "0-5".
     */
    public String durationBucket(long duration) {
        if (duration == -1 || duration == 0) return "live";
        if (duration < 5) return "0-5";
        if (duration < 10) return "5-10";
        if (duration < 15) return "10-15";
        return "15";
    }
}
