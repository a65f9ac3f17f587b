package pl.prinodex.commonutils;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import pl.prinodex.devicerating.DeviceInfo;

public class UserAgent {
    private static String cachedUserAgent;

    /**
     * Appends the details of the system http.agent, extended with the widevine flag,
     * to the given user agent.
     *
     * @return user agent
     */
    public static String appendWidevine(String userAgent, boolean isWidevineSupported) {
        try {
            // Example: "Dalvik/2.1.0 (Linux; U; Android 11)" gives " (Linux; U; Android 11;
            // widevine=true)". An agent without "(" throws, and userAgent comes back unchanged.
            String[] agent = System.getProperty("http.agent").split("\\(");
            String baseUserAgent = " (" + agent[1];
            for (int i = 2; i < agent.length; i++) {
                baseUserAgent += "(" + agent[i];
            }
            // The flag goes inside the closing parenthesis; if there is none, the details are
            // appended without it.
            if (baseUserAgent.endsWith(")")) {
                String appendedValue = baseUserAgent.substring(0, baseUserAgent.length()-1);
                String widevineValue = "; widevine=" + Boolean.valueOf(isWidevineSupported).toString() + ")";
                baseUserAgent = appendedValue + widevineValue;
            }
            userAgent += baseUserAgent;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userAgent;
    }

    /**
     * Appends the separator and the details of the default WebView user agent.
     * On failure the default WebView user agent is returned.
     *
     * @return user agent
     */
    public static String appendWebViewAgent(String userAgent, String separator, Context context){
        userAgent += separator + " ";
        String defaultUserAgent = null;
        try {
            defaultUserAgent = WebSettings.getDefaultUserAgent(context);
            // With no "(" the index is -1, substring throws, and the default WebView agent is
            // returned instead.
            int startPosition = defaultUserAgent.indexOf("(");
            String details = defaultUserAgent.substring(startPosition, defaultUserAgent.indexOf(")", startPosition)).substring(1);

            if (details.length() > 0) {
                userAgent += "(" + details + ")";
            }
            return userAgent;
        } catch (Throwable throwable){
            throwable.printStackTrace();
            return defaultUserAgent;
        }
    }

    /**
     * Composes a human-readable user-agent value from the manufacturer and model
     * of the device, and the version of the OS.
     *
     * @return human-readable user-agent string
     */
    public static String getAppUserAgent() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("(").append(DeviceInfo.getManufacturer()).append(" ");
        buffer.append(DeviceInfo.getModel()).append("; ");
        buffer.append(Build.VERSION.RELEASE).append(" Android)");
        return buffer.toString();
    }

    public static String buildUserAgent(boolean isWidevineSupported) {
        try {
            // The first call fixes the cached value, so later calls ignore their
            // isWidevineSupported argument.
            if (cachedUserAgent == null) {
                String[] agent = System.getProperty("http.agent").split("\\(");
                String baseUserAgent = " (" + agent[1];
                for (int i = 2; i < agent.length; i++) {
                    baseUserAgent += "(" + agent[i];
                }
                if (baseUserAgent.endsWith(")")) {
                    String appendedValue = baseUserAgent.substring(0, baseUserAgent.length()-1);
                    String widevineValue = "; widevine=" + Boolean.valueOf(isWidevineSupported).toString() + ")";
                    baseUserAgent = appendedValue + widevineValue;
                }
                cachedUserAgent = baseUserAgent;
            }
            return cachedUserAgent;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure gives the empty string, and nothing is cached.
        return "";
    }
}
