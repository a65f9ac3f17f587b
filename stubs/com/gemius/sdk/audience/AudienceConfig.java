/*
 * Stand-in for the Gemius SDK audience configuration (com.gemius.sdk.audience.AudienceConfig):
 * analytics stand-in that only holds the collector host and script identifier; nothing is sent.
 */
package com.gemius.sdk.audience;

public class AudienceConfig {

    private static final AudienceConfig SINGLETON = new AudienceConfig();

    private String hitCollectorHost;
    private String scriptIdentifier;

    public static AudienceConfig getSingleton() {
        return SINGLETON;
    }

    public void setHitCollectorHost(String hitCollectorHost) {
        this.hitCollectorHost = hitCollectorHost;
    }

    public String getHitCollectorHost() {
        return hitCollectorHost;
    }

    public void setScriptIdentifier(String scriptIdentifier) {
        this.scriptIdentifier = scriptIdentifier;
    }
}
