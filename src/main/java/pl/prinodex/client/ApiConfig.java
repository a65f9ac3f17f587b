package pl.prinodex.client;

import pl.prinodex.client.device.DeviceInfo;

/**
 * Settings of the event sender: the collector address, the client id and token, the device data and
 * whether the events are marked as staging.
 */
public class ApiConfig {
    /**
     * EventSender.sendEvent drops every event and returns null while this is null or empty.
     */
    private String customUrl;
    private String clientId;
    /**
     * Sent unchanged as the Authorization header value; when null, no such header is sent.
     */
    private String authToken;
    private DeviceInfo deviceInfo;
    /**
     * Written into every event body as the boolean field staging.
     */
    private boolean staging;

    public String getCustomUrl() {
        return customUrl;
    }

    public void setCustomUrl(String customUrl) {
        this.customUrl = customUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public boolean isStaging() {
        return staging;
    }

    public void setStaging(boolean staging) {
        this.staging = staging;
    }
}
