/*
 * URL parts and header values shared by the hit senders; the default Red Events endpoint is
 * REDEVENTS_URL_PREFIX + VERSION_4 + SEPARATOR.
 */
package pl.prinodex.cpgo.redevents;

public final class NetworkConstants {

    public static final boolean ENABLED = true;
    
    public static final String VERSION_4 = "4";
    public static final String SEPARATOR = "/";
    
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String GZIP_ENCODING = "gzip";
    
    /**
     * Read once when the class loads, so the "redevents.url" system property must be set before
     * then to replace the built-in prefix.
     */
    public static final String REDEVENTS_URL_PREFIX = System.getProperty("redevents.url", "http://collector.example/v");
    
    private static final String REDEVENTS_URL_PREFIX_INTERNAL = "http://collector.example/v";
    private static final String STAGING_URL_PREFIX = "http://staging.collector.example/app_staging/v";

}
