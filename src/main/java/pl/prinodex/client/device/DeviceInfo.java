/*
 * Plain holder of the application id, version and build; EventSender copies the non-null ones into
 * a nested "device" object of each event's JSON when the config carries a DeviceInfo.
 */
package pl.prinodex.client.device;

/**
 * Application and device data sent with every playback event.
 */
public class DeviceInfo {
    private String appId;
    private String appVersion;
    private String appBuild;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppBuild() {
        return appBuild;
    }

    public void setAppBuild(String appBuild) {
        this.appBuild = appBuild;
    }
}
