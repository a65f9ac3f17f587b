/*
 * Short JSON keys under which both RecoHitSender.buildJson and RedEventsSender.buildJson write hit
 * fields, so changing a value changes both payloads. SUB_SESSION carries the selection source or
 * the tracker mode, and APP_ID carries the algorithm id or the tracker's mode detail.
 */
package pl.prinodex.cpgo.redevents;

/**
 * Keys of parameter used in hit request.
 */
public final class HitParamKeys {

    public static final String PROVIDER = "pr";
    public static final String UID = "uid";
    public static final String CONTENT_TYPE = "ct";
    public static final String CONTENT_ID = "cid";
    public static final String EVENT_TYPE = "et";
    public static final String LIVE_ID = "lid";
    public static final String SOURCE_MODE = "sm";
    public static final String SCREEN_CODE = "sc";
    public static final String DEVICE_RESOLUTION = "dr";
    public static final String BITRATE_LEVEL = "bl";
    public static final String SCREEN_HEIGHT = "sh";
    public static final String TIMESTAMP = "tm";
    public static final String DEVICE_CLASS = "dc";
    public static final String PLATFORM = "pl";
    public static final String DEVICE_MODEL = "dm";
    public static final String CLIENT = "cl";
    public static final String DEVICE_VERSION = "dv";
    public static final String CHANNEL_NAME = "cn";
    public static final String SUB_SESSION = "ss";
    public static final String VERSION_LABEL = "vl";
    public static final String SESSION_ID = "sid";
    public static final String OS = "os";
    public static final String DEVICE_TYPE = "dt";
    public static final String QUERY_TIME = "qt";
    /**
     * Both builders write this key as a JSON number rather than a string, and leave it out when
     * the value is negative.
     */
    public static final String APP_ID = "ai";
    public static final String USER_AGENT = "ua";
    public static final String SCENE_ID = "si";
}
