package pl.prinodex.flexiplayer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "pl.prinodex.flexiplayer";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "";
    public final static int VERSION_CODE = 8;
    public final static String VERSION_NAME = "0.0.8";
}
