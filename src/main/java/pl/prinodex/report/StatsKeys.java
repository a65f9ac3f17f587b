package pl.prinodex.report;

/**
 * Must be filled with api keys
 */
class StatsKeys {
    public static final String key = "YOUR_API_KEY";
}
