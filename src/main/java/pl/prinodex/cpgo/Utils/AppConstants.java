/*
 * Gathers the application's shared string keys, numeric codes, thresholds and scale factors as
 * public static final fields, plus a two-value ViewMode enum. No method is defined; other code
 * reads these values directly. Each String and primitive here is a compile-time constant, which
 * the Java compiler copies into every class that uses it, so changing a value needs those classes
 * rebuilt too. Some values repeat: MOVIE_TYPE and MOVIE_CATEGORY both hold "movie".
 */
package pl.prinodex.cpgo.Utils;

/**
 * Holds only statics but has Java's implicit public constructor, so nothing stops it from being
 * instantiated.
 */
public class AppConstants {
    /**
     * The quality strings are split across the class: 720, 1080, auto and 240 are here, while 320,
     * 576, best, worst and last are declared at the end, so code that needs the whole set must
     * take it from both places.
     */
    public static final String QUALITY_720 = "quality_720";
    public static final String QUALITY_1080 = "quality_1080";
    public static final String QUALITY_AUTO = "quality_auto";
    public static final String QUALITY_240 = "quality_240";

    public static final String SHOW_SWIPE_INFO = "show_swipe_info";
    public static final String FIRST_PLAYER_PERM_SHOWN = "first_player_perm_shown";
    public static final String LOGIN_SET = "login_set";
    public static final String SETTINGS_PARENTAL_CONTROL = "settings_parental_control";
    public static final String CATEGORY_VIEW_MODE = "category_view_mode";
    public static final String CHANNEL_VIEW_MODE = "channel_view_mode";
    public static final String KID_MODE_ACCEPTED_GENRES_SP = "kid_mode_accepted_genres_sp";
    public static final String OFFLINE_MODE_ENABLED = "offline_mode_enabled";
    public static final String STORED_PIN = "stored_pin";
    public static final String AUTOSTART_DIALOG_SHOWN = "autostart_dialog_shown";
    public static final String SUBTITLES_ON = "subtitles_on";
    public static final String SUBTITLES_SIZE = "subtitles_size";
    public static final String KID_MODE_ENABLED = "kid_mode_enabled";
    public static final String SETTINGS_AUTO_START_ENABLED = "settings_auto_start_enabled";
    /**
     * These two values are camelCase ("machineId", "sessionData"), unlike the snake_case values
     * around them, so a value cannot be inferred from its constant name.
     */
    public static final String MACHINE_ID = "machineId";
    public static final String SESSION_DATA = "sessionData";

    public static final String CONFIGURATION_CACHE = "configuration_cache";

    /**
     * Each scale factor is named after its own float value, so changing a number also needs the
     * name changed to stay truthful.
     */
    public static final float SCALE_1_4091 = 1.4091f;
    public static final float SCALE_0_5655 = 0.5655f;
    public static final float SCALE_2_4918 = 2.4918f;
    public static final String HELP_MENU_JSON = "help_menu_json";

    public static final String CATEGORY_FRAGMENT_ID = "categoryFragmentId";
    public static final String LOCALE_PL = "loc:pl";

    // Kid mode
    public static final String KID_MODE_OFFLINE_MODE = "kid_mode_offline_mode";
    public static final String KID_GENRES = "kid_genres";
    public static final String KID_MODE_ACCEPTED_GENRES = "kid_mode_accepted_genres";
    public static final String KIDS_MODE_DATA = "kids_mode_data";
    public static final String MOVIE_TYPE = "movie";
    /**
     * The thresholds are doubles whose name digits are the decimal digits, so THRESHOLD_0_29 is
     * 0.29 and THRESHOLD_0_9 is 0.9, not 0.09.
     */
    public static final double THRESHOLD_0_29 = 0.29;
    public static final double THRESHOLD_0_15 = 0.15;
    public static final double THRESHOLD_0_9 = 0.9;
    public static final double THRESHOLD_0_4 = 0.4;
    /**
     * A char, not a String: String methods that take a CharSequence or a regex, such as split,
     * need String.valueOf(LIST_SEPARATOR) first.
     */
    public static final char LIST_SEPARATOR = ',';

    /**
     * 3000 ms is three seconds; it is typed long so it can go straight to APIs that take
     * milliseconds as a long.
     */
    public static final long TIMEOUT_MILLIS = 3000;

    public static final String START_FROM_OFFLINE = "start_from_offline";

    public static final String RULE_VIEW_PARAM_RULE = "rule_view_activity_param_rule";

    /***** RESP_CODES ******/

    public static final int CODE_12010 = 12010;
    /**
     * Like the other code groups below, these are plain ints named after their own values rather
     * than an enum, so nothing stops two constants from sharing a value.
     */
    public static final int CODE_12016 = 12016;
    public static final int CODE_12017 = 12017;
    public static final int CODE_12200 = 12200;
    public static final int CODE_13401 = 13401;
    public static final int CODE_13403 = 13403;
    public static final int CODE_13404 = 13404;
    public static final int CODE_13430 = 13430;
    public static final int CODE_13431 = 13431;
    public static final int CODE_13432 = 13432;
    public static final int CODE_13440 = 13440;
    public static final int CODE_13441 = 13441;
    public static final int CODE_13530 = 13530;

    /*****  category ******/

    public static final String PRISM_CAT_PATH = "prismCatPath";
    public static final String PRISM_MEDIA_TITLE = "prismMediaTitle";

    /***** Player ******/

    public static final String KEY_MEDIA_ID = "keyMediaId";
    public static final String KEY_TITLE = "keyTitle";
    public static final String KEY_SOURCE = "keySource";
    public static final String KEY_SOURCES = "keySources";
    public static final String KEY_QUALITIES = "keyQualities";
    public static final String KEY_QUALITY = "keyQuality";
    public static final String KEY_CHANNEL_ITEM = "keyChannelItem";
    public static final String KEY_CATEGORY_ID = "keyCategoryId";
    public static final String KEY_MEDIA_CPID = "keyMediaCpid";
    public static final String KEY_PROGRAM_DAY = "keyProgramDay";
    public static final String KEY_IS_MOVIE = "keyIsMovie";
    public static final String KEY_SHOW_BACK_ARROW = "keyShowBackArrow";
    public static final String KEY_SELECTION_SOURCE = "keySelectionSource";
    public static final String KEY_ALGO_ID = "keyAlgoId";

    /**
     * The value is all lower case, "keylogout", unlike camelCase siblings such as "keyTitle";
     * string matching is case-sensitive, so "keyLogout" would not match.
     */
    public static final String KEY_LOGOUT = "keylogout";

    public static final String KEY_PACKET_ID = "keyPacketId";
    public static final String KEY_PACKET_TYPE = "keyPacketType";
    public static final String KEY_PACKET_SUBTYPE = "keyPacketSubtype";

    public static final String KEY_DOWNLOAD = "keyDownload";

    public static final String GO_BACK_ONLINE = "goBackOnline";

    public static final String KID_MODE = "kidMode";

    public static final String FILTERS = "filters";

    public static final String KID_CHANNEL_FILTER = "kidChannelFilter";
    public static final String KID_CATEGORY_ID = "kidCategoryId";

    /**
     * Ordinals follow declaration order (TV is 0, LIVE is 1), so reordering or inserting values
     * changes ordinal() and the order of values().
     */
    public enum ViewMode {
        TV, LIVE
    }

    /**
     * Equal to MOVIE_TYPE and only one letter away from MOVIES_CATEGORY ("movies"); a string
     * comparison written against the wrong constant fails without any error.
     */
    public static final String MOVIE_CATEGORY = "movie";

    /***** Error_messages ******/

    public static final int CODE_501 = 501;
    public static final int CODE_502 = 502;
    public static final int CODE_503 = 503;
    public static final int CODE_13540 = 13540;
    public static final int CODE_13541 = 13541;
    public static final int CODE_13550 = 13550;
    public static final int CODE_13551 = 13551;
    public static final int CODE_13560 = 13560;
    public static final int CODE_13561 = 13561;
    public static final int CODE_13570 = 13570;
    public static final int CODE_13571 = 13571;
    public static final int CODE_13572 = 13572;
    /**
     * The negative codes -1 to -6 share the int space with the positive codes above, but no value
     * overlaps them.
     */
    public static final int CODE_MINUS_1 = -1;
    public static final int CODE_MINUS_2 = -2;
    public static final int CODE_MINUS_3 = -3;
    public static final int CODE_MINUS_4 = -4;
    public static final int CODE_MINUS_5 = -5;
    public static final int CODE_MINUS_6 = -6;
    /**
     * These are readable texts with spaces and mixed case rather than keys; an equals check
     * against them must match every character, including case and spacing.
     */
    public static final String GMU_TIMEOUT_EXCEPTION = "GMU Timeout Exception";
    public static final String GMU_COMMUNICATION_EXCEPTION = "GMU Communication Exception";
    public static final String GMU_BAD_RESPONSE_EXCEPTION = "GMU Bad Response Exception";
    public static final String GMU_SYSTEM_ERROR_EXCEPTION = "GMU System Error Exception";
    public static final String GMU_GENERAL_EXCEPTION = "GMU General Exception";

    public static final String PLAYER_ASPECT = "player_aspect";
    /**
     * The aspect values are "width:height" strings; splitting "16:9" on ':' gives 16 and 9, a
     * ratio of about 1.78.
     */
    public static final String ASPECT_18_9 = "18:9";
    public static final String ASPECT_16_9 = "16:9";
    public static final String ASPECT_4_3 = "4:3";
    public static final String POOR_DEVICE = "poor_device";

    /**
     * CODE_500 is declared apart from CODE_501 to CODE_503 above, so a search for the whole 50x
     * range must look in both places.
     */
    public static final int CODE_500 = 500;

    /**
     * "movies" differs from MOVIE_CATEGORY and MOVIE_TYPE ("movie") by a trailing s.
     */
    public static final String MOVIES_CATEGORY = "movies";
    public static final String DEEPLINK = "deeplink";
    public static final String SHARED_PREFERENCES_NAME = "cpgo_shared_preferences_settings";

    public static final String ACCEPTED_RULES_VERSION = "accepted_rules_version";
    public static final String ACCEPTED_RULES_VERSION_PLUS = "accepted_rules_version_plus";
    public static final String LAST_RULES_URL = "last_rules_url";
    /**
     * Some values are shortened forms of their names ("last_rules_ver", "user_pwd" below), so the
     * name does not spell the value.
     */
    public static final String LAST_RULES_VERSION = "last_rules_ver";
    public static final String USER_LOGIN = "user_login";
    public static final String USER_PASSWORD = "user_pwd";
    public static final String UNIQUE_DEVICE_ID = "unique_device_id";
    public static final String USER_CHECK_PIN_ATTEMPT = "user_check_pin_attempt";
    public static final String USER_CHECK_PIN_TIMESTAMP = "user_check_pin_timestamp";

    public static final String SETTINGS_STREAM_VIA_3G = "settings_stream_via_3g";
    public static final String SETTINGS_DOWNLOAD_IN_BACKGROUND = "settings_download_in_background";
    public static final String SETTINGS_DOWNLOAD_VIA_3G = "settings_download_via_3g";
    public static final String SETTINGS_DOWNLOAD_ON_SD = "settings_download_on_sd";
    public static final String SETTINGS_PLAYER_OLD = "settings_player_old";
    public static final String SETTINGS_QUALITY_DEFAULT = "settings_quality_default";
    public static final String QUALITY_BEST = "quality_best";
    public static final String QUALITY_WORST = "quality_worst";
    public static final String QUALITY_LAST = "quality_last";
    /**
     * Distinct from QUALITY_LAST: the two strings are "settings_quality_last" and "quality_last",
     * and neither will equal the other.
     */
    public static final String SETTINGS_QUALITY_LAST = "settings_quality_last";
    public static final String QUALITY_320 = "quality_320";
    public static final String QUALITY_576 = "quality_576";

}
