/*
 * Fixed build metadata: a release build with debug off, the application id, an empty flavor, and
 * version code and name.
 */
package pl.prinodex.gemius;

public final class BuildInfo {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "pl.prinodex.gemiusprism";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "0.0.8";

}
