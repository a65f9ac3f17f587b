/*
 * Holds the string keys TITLE, SERIES, TYPE, DISTRIBUTOR, GROUP and PLAYER as protected constants
 * for package and subclass use.
 */
package pl.prinodex.analytics3;

public class MetadataKeys {
    protected static final String titleKey = "TITLE";
    protected static final String seriesKey = "SERIES";
    protected static final String typeKey = "TYPE";
    protected static final String distributorKey = "DISTRIBUTOR";
    protected static final String groupKey = "GROUP";
    protected static final String playerKey = "PLAYER";
}
