/*
 * Compile-time constants for this build: a release build with debug off, its application id, and
 * its version code and version name.
 */
package pl.prinodex.config2;

public final class BuildInfo {
    public static final boolean debug = false;
    public static final String applicationId = "pl.prinodex.flexireportbuilder";
    public static final String buildType = "release";
    public static final String flavor = "";
    public static final int versionCode = 8;
    public static final String versionName = "0.0.8";
}
