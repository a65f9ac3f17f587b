/*
 * Stand-in for the Gemius SDK (com.gemius.sdk, not served from any public repository): an
 * analytics stand-in. It keeps what the app configures and records the events it is given, but
 * sends nothing over the network. Only the members the app calls are here.
 */
package com.gemius.sdk;

public class Config {

    private static String appName;
    private static String appVersion;

    public static void setAppInfo(String name, String version) {
        appName = name;
        appVersion = version;
    }
}
