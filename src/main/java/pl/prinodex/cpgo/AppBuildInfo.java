/*
 * Compile-time build metadata for the release build: flags, application id, version code and name,
 * revision, and the build numbers that AppConfig turns into version strings.
 */
package pl.prinodex.cpgo;

public final class AppBuildInfo {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "pl.prinodex.cpgo";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 121001104;
    public static final String VERSION_NAME = "1.1.0";
    public static final String GIT_REVISION = "4f6ab2ac";
    public static final int BUILD_MAJOR = 4;
    public static final int BUILD_NUMBER = 110;
}
