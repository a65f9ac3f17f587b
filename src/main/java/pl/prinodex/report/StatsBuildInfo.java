/*
 * Build constants for the stats module: a release build with debug off, its own application id,
 * and version code 8 named 0.0.8.
 */
package pl.prinodex.report;

public final class StatsBuildInfo {
    public static final boolean debug = false;
    public static final String applicationId = "pl.prinodex.flexistats";
    public static final String buildType = "release";
    public static final String flavor = "";
    public static final int versionCode = 8;
    public static final String versionName = "0.0.8";
}
