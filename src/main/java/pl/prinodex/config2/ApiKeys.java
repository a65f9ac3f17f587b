package pl.prinodex.config2;

/**
 * Must be filled with api keys
 */
class ApiKeys {
    /**
     * Placeholder text that has to be replaced before use.
     */
    public static final String key = "YOUR_API_KEY";
}
