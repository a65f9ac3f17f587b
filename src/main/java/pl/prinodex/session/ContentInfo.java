package pl.prinodex.session;

/**
 * The signed-in session handed to the downloader for its licence requests: session id, session
 * key, key expiration time, request id and login, in the order SessionUtils.createSession takes
 * them. The getters keep the names their callers use (profile is the session id, bandwidth the
 * session key, segment length the expiration time, frame rate the request id and playback type
 * the login).
 */
public class ContentInfo {

    private final String profile;
    private final String bandwidth;
    private final int segmentLength;
    private final String framerate;
    private final String playbackType;

    /**
     * Argument order must match SessionUtils.createSession. Four of the arguments are Strings, so
     * swapping two of them still compiles.
     */
    public ContentInfo(String sessionId, String sessionKey, int expirationTime, String requestId, String login) {
        this.profile = sessionId;
        this.bandwidth = sessionKey;
        this.segmentLength = expirationTime;
        this.framerate = requestId;
        this.playbackType = login;
    }

    public String getProfile() {
        return profile;
    }

    public String getBandwidth() {
        return bandwidth;
    }

    /**
     * Holds the session key expiration time, not a segment length.
     */
    public int getSegmentLength() {
        return segmentLength;
    }

    public String getFramerate() {
        return framerate;
    }

    public String getPlaybackType() {
        return playbackType;
    }
}
