/*
 * Holds the Red Events server settings in one shared instance: the endpoint URL, a duration
 * threshold with its unit, and a stats string that RedEventsSender sends as ua. Before configure
 * runs, the URL and stats string are null and the threshold is 350 seconds.
 */
package pl.prinodex.cpgo.redevents;

public class RedEventsConfig {

    public static class DurationUnit {

        public static final String SECONDS = "seconds";
        public static final String PERCENTAGES = "percentages";

    }

    private static final boolean ENABLED = false;
    private static final String LOG_TAG = "RED_EVENTS_HIT";

    private static final int DEFAULT_LIMIT = 30;

    private static RedEventsConfig instance;

    private String url;
    private int threshold = 350;
    private String unit = DurationUnit.SECONDS;

    private String statsUrl;

    private RedEventsConfig() {

    }

    public static RedEventsConfig getInstance() {
        if (instance == null) {
            synchronized (RedEventsConfig.class) {
                if (instance == null) {
                    instance = new RedEventsConfig();
                }
            }
        }
        return instance;
    }

    /**
     * In percentage mode, percentage 40 with threshold 350 gives round(0.4 × 350) = 140. Seconds
     * mode, or any other unit, returns the threshold unchanged. If configure stored a null unit,
     * this call throws NullPointerException.
     */
    public int getThreshold(int percentage) {
        if (unit.equalsIgnoreCase(DurationUnit.SECONDS)) {
            return threshold;
        } else if (unit.equalsIgnoreCase(DurationUnit.PERCENTAGES)) {
            return Math.round((percentage / 100f) * threshold);
        }
        return threshold;
    }

    public String getUrl() {
        return url;
    }

    public void configure(String url, int threshold, String unit, String statsCode) {
        this.url = url;
        this.threshold = threshold;
        this.unit = unit;
        // "/110" is appended even to a null code, which gives "null/110".
        this.statsUrl = statsCode + "/110";
    }

    public String getStatsUrl() {
        return statsUrl;
    }

}
