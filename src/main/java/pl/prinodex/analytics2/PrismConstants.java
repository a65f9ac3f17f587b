/*
 * Event path strings that PlaybackPathHelper matches exactly or by substring, plus quality labels,
 * duration bucket names, hit types and settings used when building hits. Every playback path
 * starts with Odtwarzanie/, which is the substring PlaybackPathHelper.isPlayback tests for. IDLE
 * lacks that prefix and any Interfejs part, so isContentView counts it while isPlayback does not.
 */
package pl.prinodex.analytics2;

public class PrismConstants {
    // Main constants

    public final static String IDLE = "Bezczynność";
    public final static String NEW_MEDIA = "Odtwarzanie/Nowy_Materiał";
    public final static String MAIN_MEDIA_START = "Odtwarzanie/Start_Materiału_Głównego";
    public final static String MEDIA_END = "Odtwarzanie/Koniec_Materiału";
    public final static String START = "Odtwarzanie/Start";
    public final static String KEEP_ALIVE = "Odtwarzanie/Podtrzymanie";
    public final static String PAUSE = "Odtwarzanie/Pauza";
    public final static String SEEK = "Odtwarzanie/Przewijanie";
    public final static String BUFFERING = "Odtwarzanie/Buforowanie";
    /**
     * These three roll paths are the exact set PlaybackPathHelper.isAdRoll accepts. None contains
     * Interfejs/ or Internal/, so its prefix filter does not reject them.
     */
    public final static String PRE_ROLL = "Odtwarzanie/PreRoll";
    public final static String MID_ROLL = "Odtwarzanie/MidRoll";
    public final static String POST_ROLL = "Odtwarzanie/PostRoll";

    /**
     * These start paths and the end paths below form the six values
     * PlaybackPathHelper.isAdBlockEvent accepts.
     */
    public final static String PRE_ROLL_BLOCK_START = "Odtwarzanie/PreRoll_StartBloku";
    public final static String MID_ROLL_BLOCK_START = "Odtwarzanie/MidRoll_StartBloku";
    public final static String POST_ROLL_BLOCK_START = "Odtwarzanie/PostRoll_StartBloku";

    public final static String PRE_ROLL_BLOCK_END = "Odtwarzanie/PreRoll_KoniecBloku";
    public final static String MID_ROLL_BLOCK_END = "Odtwarzanie/MidRoll_KoniecBloku";
    public final static String POST_ROLL_BLOCK_END = "Odtwarzanie/PostRoll_KoniecBloku";

    public final static String PERCENT_90 = "Odtwarzanie/90_Procent";
    public final static String STOP = "Odtwarzanie/Stop";
    public final static String GEMIUS_STREAM_CONTACT = "Odtwarzanie/Kontakt_Gemius_Stream";
    public final static String QUALITY_CHANGE = "Odtwarzanie/Zmiana_Jakości";
    public final static String VOLUME_CHANGE = "Odtwarzanie/Zmiana_Głośności";
    public final static String NEXT_MEDIA = "Odtwarzanie/Następny_Materiał";
    /**
     * CAMERA_MAIN equals CAMERA_PREFIX followed by one more segment. Both prefixes end in a slash,
     * so a segment appended to them forms a longer path under the same branch.
     */
    public final static String CAMERA_MAIN = "Odtwarzanie/Kamera/Główna";
    public final static String CAMERA_PREFIX = "Odtwarzanie/Kamera/";
    public final static String SEEK_PREFIX = "Odtwarzanie/Przewijanie/";

    /**
     * RTSP error paths share the Odtwarzanie/Error/Zmiana_RTSP/ prefix, so isPlayback and
     * isContentView both report them as playback.
     */
    public final static String  ERROR_RTSP_EMPTY_CHUNK = "Odtwarzanie/Error/Zmiana_RTSP/Pusty_Chunk";
    public final static String ERROR_RTSP_UNKNOWN_PLAYER = "Odtwarzanie/Error/Zmiana_RTSP/Nieznany_Błąd_Playera";
    public final static String ERROR_RTSP_QUALITY = "Odtwarzanie/Error/Zmiana_RTSP/Zmiana_Jakości";
    public final static String ERROR_RTSP_TIMEOUT = "Odtwarzanie/Error/Zmiana_RTSP/Timeout";
    public final static String ERROR_RTSP_CONNECTION = "Odtwarzanie/Error/Zmiana_RTSP/Błąd_Połączenia_Z_Serwerem";
    public final static String ERROR_RTSP_TOO_MANY_REQUESTS = "Odtwarzanie/Error/Zmiana_RTSP/Zbyt_Dużo_Requestów";
    public final static String ERROR_RTSP_PARSING = "Odtwarzanie/Error/Zmiana_RTSP/Błąd_Parsowania";
    public final static String ERROR_RTSP_BAD_RESPONSE = "Odtwarzanie/Error/Zmiana_RTSP/Niepoprawna_Odpowiedź_Serwera";

    public  final static String QUALITY_320P = "320p";
    public  final static String QUALITY_576P = "576p";
    public  final static String QUALITY_720P = "720p";
    public  final static String QUALITY_1080P = "1080p";
    /**
     * NO_VALUE equals the -1 that durationBucket maps to LIVE. The LIVE and BUCKET_ strings equal
     * durationBucket's return values.
     */
    public  final static long NO_VALUE = -1;
    public  final static String LIVE = "live";
    public  final static String BUCKET_0_5 = "0-5";
    public  final static String BUCKET_5_10 = "5-10";
    public  final static String BUCKET_10_15 = "10-15";
    public  final static String BUCKET_15 = "15";
    /**
     * The three error markers share one value, so comparing against any of them gives the same
     * result.
     */
    public  final static long ERROR_LONG = -666;
    public  final static int ERROR_INT = -666;
    public  final static int ERROR_INT_ALT = -666;

    // hit types
    public final static String VIEW_TYPE = "view";
    public final static String ACTION_TYPE = "action";


    // settings

    public final static String KEY = "GEMIUS_IDENTIFIER_PLACEHOLDER";
    public final static String BASE_URL = "http://pro.hit.gemius.pl/redot.gif?l=41/";
    public final static String CHANNEL_NAME = "Kanał TV";
    public final static int CODE_493 = 493;
    public final static int DEFAULT_DAYS = 30;

}
