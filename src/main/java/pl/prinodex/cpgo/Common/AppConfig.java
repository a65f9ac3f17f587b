/*
 * Application-wide constants: feature switches, logging and session settings, network and ad
 * timeouts, grid sizes and memory-check tuning, with version strings built from AppBuildInfo.
 * Fields without final can be changed at run time, but values derived from them are fixed when the
 * class is initialized.
 */
package pl.prinodex.cpgo.Common;

import pl.prinodex.cpgo.AppBuildInfo;

public class AppConfig {

    public static final boolean ENABLE_PLAYBACK_LOG = true;
    public static final int LOG_LEVEL = 1;
    public static final int SESSION_TIMEOUT_SECONDS = 60;
    public static final boolean ENABLE_CRASH_REPORTING = true;
    public static final boolean ENABLE_LIVE_EPG = true;
    public static final boolean ENABLE_BETA_UI = false;
    public static final boolean ENABLE_CHROMECAST = true;
    public static final String INDIVIDUALIZATION_FORCE_FLAG = "FORCE_INDIVIDUALIZATION_ON_VER_103";

    public static final boolean ENABLE_PIN_LOCK = true;
    public static final boolean ENABLE_KIDS_MODE = true;
    public static final boolean ENABLE_DOWNLOADS = true;
    public static final boolean ENABLE_PUSH = true;
    public static final boolean ENABLE_AUTO_UPDATE = true;

    // === Version ===
    public static final String VERSION_NAME = Integer.toString(AppBuildInfo.BUILD_NUMBER);
    /**
     * VERSION_MAJOR is BUILD_MAJOR as text, "4", and VERSION_CODE below is "121001104". The
     * version name field above holds the build number as text, "110", while APP_VERSION carries
     * "1.1.0".
     */
    public static final String VERSION_MAJOR = Integer.toString(AppBuildInfo.BUILD_MAJOR);
    public static final String VERSION_CODE = Integer.toString(AppBuildInfo.VERSION_CODE);
    public static final String APP_VERSION = "1.1.0";
    public static final String REVISION_HASH = "4f6ab2ac";

    public static final boolean ENABLE_ANALYTICS = true;

    public static final boolean ENABLE_SSL_PINNING = true;
    public static final boolean ENABLE_OFFLINE_CACHE = true;
    public static final String GM_RPC_URL = "https://api.example/rpc/system/";
    /** System property holding the backend's system service URL (getConfiguration); tests and the start set it. */
    public static final String BACKEND_URL_PROPERTY = "cpgo.backend.url";

    public static final boolean ENABLE_PREFETCH = true;

    public static final boolean ENABLE_RETRY = true;
    /**
     * Both timeouts are in milliseconds: 5 seconds to connect and 30 seconds to read.
     */
    public static final int CONNECT_TIMEOUT_MS = 5000;
    public static final int READ_TIMEOUT_MS = 30000;

    public static final boolean ENABLE_AD_SKIP = true;

    public static final boolean ENABLE_SUBTITLES = true;
    public static final boolean ENABLE_QUALITY_SWITCH = true;
    public static final int AD_TIMEOUT_MS = 5000;
    public static final int AD_RETRY_DELAY_MS = 3000;
    public static final int STAT_TIMEOUT_MS = 2000;
    public static final String AD_URL_PREFIX = "http://ads.example/ad.xml?id=";
    public static final int MAX_ERROR_RETRIES = 4;

    /**
     * The fields from here down to the grid sizes are not final, so any code can reassign them
     * while the app runs.
     */
    public static float VOLUME_STEP = 0.1f;

    public static int BUFFER_MIN_PERCENT = 50;

    public static int BUFFER_RETRY_COUNT = 5;

    public static int MAX_PARALLEL_REQUESTS = 2;

    public static boolean ENABLE_DEBUG_OVERLAY = false;

    public static long HEARTBEAT_INTERVAL_SECONDS = 30;

    public static int GRID_COLUMNS = 16;
    public static int GRID_ROWS = 30;
    /**
     * The doubled sizes are computed once, when the class is initialized, giving 32 columns and 60
     * rows. Later changes to GRID_COLUMNS or GRID_ROWS do not update them.
     */
    public static int DOUBLE_GRID_COLUMNS = GRID_COLUMNS * 2;
    public static int DOUBLE_GRID_ROWS = GRID_ROWS * 2;

    // === Memory check (AppUtils.collectGarbageIfLow) ===
    /**
     * The check runs at most once per GC_SKIP_LIMIT calls or GC_MIN_INTERVAL_MS, whichever comes
     * first; GC_RESERVE_RATIO of the maximum heap is the free reserve it keeps.
     */
    public static final long GC_SKIP_LIMIT = 20;
    public static final long GC_MIN_INTERVAL_MS = 5000;
    /**
     * A ratio of 0.1 means a tenth of the maximum heap, for example 25.6 MB of a 256 MB heap.
     */
    public static final float GC_RESERVE_RATIO = 0.1f;
}
