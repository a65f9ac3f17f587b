/*
 * Holds display labels for the four subtitle sizes, the off choice and a key string. The same
 * literals also appear inline in SubtitleManager and SubtitleOverlay.
 */
package pl.lordevia;

public class SubtitleLabels {
    public static final String SIZE_SMALL = "Małe";
    public static final String SIZE_MEDIUM = "Średnie";
    public static final String SIZE_LARGE = "Duże";
    public static final String SIZE_XLARGE = "Bardzo duże";
    public static final String DISABLED = "Wyłączone";
    public static final String DEFAULT_KEY = "default";
}
