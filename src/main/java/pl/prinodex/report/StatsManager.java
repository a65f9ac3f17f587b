/*
 * Process-wide holder of stats session state. init creates the single instance and records the
 * device form factor, and getInstance returns null until init has run. updateSession caches a new
 * session id and token and forwards them to the SessionProvider, while the session id and access
 * token getters re-read the provider's profile for the current profileId and prefer it over the
 * cached fields. Errors go to an optional ErrorListener. Calling init again replaces the instance
 * and drops all earlier settings.
 */
package pl.prinodex.report;

import android.content.Context;

import pl.prinodex.commonutils.DeviceUtils;

public class StatsManager {

    public interface SessionProvider {
        void saveSession(String profileId, String sessionId, String token);
        ReportMetadata getProfile(String profileId);
    }

    public interface ErrorListener {
        void onError(Throwable t, String errorName, boolean statsIncident);
    }

    private static StatsManager instance;

    public static StatsManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new StatsManager();
        // Form factor is read once at init and kept.
        instance.setFormFactor(DeviceUtils.getFormFactor(context));
    }

    private String sessionId;
    private String accessToken;
    private String profileId;
    private DeviceUtils.FormFactor formFactor;
    private String playerName;
    private SessionProvider provider;
    private int timeout;
    private String deviceId;
    private int retryCount;
    private int maxRetries;
    /**
     * Boxed, so getLimit returns null until setLimit has run.
     */
    private Integer limit;
    private ErrorListener errorListener;


    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Clears only the cached fields and leaves the provider alone, so a later getSessionId may
     * repopulate sessionId from the provider.
     */
    public void clearSession() {
        this.sessionId = null;
        this.accessToken = null;
        this.profileId = null;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getPlayerName() {
        return playerName;
    }


    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        // Negative values fall back to 2, so -1 becomes 2, while zero and above are kept as given;
        // before any call the field is 0.
        this.maxRetries = maxRetries >= 0 ? maxRetries : 2;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setProvider(SessionProvider provider) {
        this.provider = provider;
    }


    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * isHttp is forwarded as the listener's statsIncident flag; without a listener the error is
     * dropped.
     */
    public void reportError(Throwable t, String errorName, boolean isHttp) {
        if (errorListener != null) {
            errorListener.onError(t, errorName, isHttp);
        }
    }

    /**
     * Caches the id and token first, then persists them under localId, which need not equal the
     * current profileId.
     */
    public void updateSession(String localId, String sessionId, String token) {
        setSessionId(sessionId);
        setAccessToken(token);
        if (provider != null) {
            provider.saveSession(localId, sessionId, token);
        }
    }

    public DeviceUtils.FormFactor getFormFactor() {
        return formFactor;
    }

    public String getSessionId() {
        try {
            // getProfile is called up to three times per call. The provider's value wins over the
            // cached sessionId and is written back into it, and a throwing provider is printed
            // while the cached value is returned.
            if (provider != null && provider.getProfile(profileId) != null && provider.getProfile(profileId).getValue() != null) {
                sessionId = provider.getProfile(profileId).getValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionId;
    }

    private void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAccessTokenValue() {
        try {
            // Same lookup as getSessionId, but the token is taken from the profile's source field.
            if (provider != null && provider.getProfile(profileId) != null && provider.getProfile(profileId).getSource() != null) {
                accessToken = provider.getProfile(profileId).getSource();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accessToken;
    }

    private void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    private void setFormFactor(DeviceUtils.FormFactor formFactor) {
        this.formFactor = formFactor;
    }
}
