/*
 * Builds the user-agent strings the app sends. getUserAgent appends to "cpgo_android/" plus the
 * version name the bracketed part of the JVM "http.agent" property, with a widevine flag placed
 * before its closing bracket, and keeps the result until reset restores the bare prefix.
 * loadSystemUserAgent turns the WebView default agent into a "cpgo_MOBILE/1.1.0" agent. It tries
 * WebSettings.getDefaultUserAgent on API 17+, then the hidden WebSettings constructor, then a new
 * WebView, and keeps the first result for the life of the process. getLegacyUserAgent builds the
 * same suffix as getUserAgent, cached on its own, and returns it without any prefix.
 */
package pl.prinodex.cpgo.Common.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;

import pl.prinodex.cpgo.Common.AppConfig;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Utils.DrmSupport;
import pl.prinodex.cpgo.Utils.device.DeviceInfo;

public class UserAgent
{
    /**
     * Set only after the suffix has been added, so a failed attempt leaves it false and the next
     * getUserAgent call tries again.
     */
    private static boolean suffixAppended = false;
    private static String cachedAgent = null;
    private static String agentWithSuffix = "cpgo_android/" + AppConfig.VERSION_NAME;
    public static String baseAgent = "cpgo_android/" + AppConfig.VERSION_NAME;

    /**
     * Cached result of getLegacyUserAgent; it stays null after a failure, so later calls retry.
     */
    private static String legacySuffix = null;

    public static String getDeviceInfo() {

        // For example " (Maker Model; 13 Android)": manufacturer, model and OS release in
        // brackets, with a leading space.
        return " (" + DeviceInfo.getManufacturer() + " " + DeviceInfo.getModel() + "; " + Build.VERSION.RELEASE + " Android)";
    }

    public static String getUserAgent() {
        if (!suffixAppended) {
            try {
                // Splitting on "(" turns "Dalvik/2.1.0 (Linux; U; Android 13; X Build/Y)" into
                // ["Dalvik/2.1.0 ", "Linux; U; Android 13; X Build/Y)"]. A null property or one
                // without "(" throws here, and the catch below handles it.
                String[] agentComponents = System.getProperty("http.agent").split("\\(");
                String agentSuffix = " (" + agentComponents[1];

                // Split drops every "(", so each later piece is put back with its bracket to
                // rebuild the text after the first one.
                for (int index = 2; index < agentComponents.length; ++index) {
                    agentSuffix += "(" + agentComponents[index];
                }

                if (agentSuffix.endsWith(")")) {
                    // " (Linux; U; Android 13; X Build/Y)" becomes " (Linux; U; Android 13; X
                    // Build/Y; widevine=true)". A suffix that does not end in ")" is used
                    // unchanged.
                    agentSuffix = agentSuffix.substring(0, agentSuffix.length() - 1) + "; widevine=" + Boolean.valueOf(DrmSupport.isWidevineSupported()).toString() + ")";
                }

                agentWithSuffix = agentWithSuffix + agentSuffix;
                suffixAppended = true;

            }
            catch (Exception exception) {
                // On failure the agent stays the bare "cpgo_android/<version>" string, and that is
                // what gets returned.
                exception.printStackTrace();
            }
        }
        return agentWithSuffix;
    }

    public static void reset()
    {
        suffixAppended = false;
        agentWithSuffix = "cpgo_android/" + AppConfig.VERSION_NAME;
    }


    /**
     * Returns the cached value once any path below has set it, including the bare fallback, so the
     * WebView lookups run at most until one of them succeeds or all fail.
     */
    public static String loadSystemUserAgent() {
        if (cachedAgent != null) {
            return cachedAgent;
        }

        Context context = CpGoProcess.getAppContext();

        // Android 4.2+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Any Throwable here, including one from the string handling, is swallowed and falls
            // through to the reflective lookup below.
            try {
                cachedAgent = fetchDefaultUserAgent(context);


                // The agent is cut from its first "(" and wrapped in an extra pair of brackets, so
                // "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537" becomes "cpgo_MOBILE/1.1.0
                // ((Linux; Android 13) AppleWebKit/537)". With no "(" at all, indexOf gives -1,
                // substring throws, and the catch takes over.
                if(cachedAgent.substring(cachedAgent.indexOf("(")).length()>0) {

                    cachedAgent = "cpgo_MOBILE/1.1.0 " + "(" + cachedAgent.substring(cachedAgent.indexOf("(")) + ")";

                }else{
                    cachedAgent = "cpgo_MOBILE/1.1.0 ";
                }


                return cachedAgent;
            }
            catch (Throwable exception) {
            }
        }

        try {
            // Reflects on the non-public WebSettings(Context, WebView) constructor. If it is
            // missing or fails, the outer catch falls back to building a real WebView.
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);

            try {
                cachedAgent = constructor.newInstance(context, null).getUserAgentString();
                if(cachedAgent.substring(cachedAgent.indexOf("(")).length()>0) {

                    cachedAgent = "cpgo_MOBILE/1.1.0 " + "(" + cachedAgent.substring(cachedAgent.indexOf("(")) + ")";

                }else{
                    cachedAgent = "cpgo_MOBILE/1.1.0 ";
                }
                return cachedAgent;
            }
            finally {
                // Runs whether newInstance succeeds or throws, so the constructor is never left
                // accessible.
                constructor.setAccessible(false);
            }
        }
        catch (Throwable exception) {
            try {
                WebView webView = new WebView(context);
                cachedAgent = webView.getSettings().getUserAgentString();
                if(cachedAgent.substring(cachedAgent.indexOf("(")).length()>0) {

                    cachedAgent = "cpgo_MOBILE/1.1.0 " + "(" + cachedAgent.substring(cachedAgent.indexOf("(")) + ")";

                }else{
                    cachedAgent = "cpgo_MOBILE/1.1.0 ";
                }

            }
            catch (Throwable exception2) {
                // Last resort: the bare prefix with a trailing space. It is cached like any other
                // result, so later calls return it without trying again.
                cachedAgent = "cpgo_MOBILE/1.1.0 ";
            }
            return cachedAgent;
        }
    }

    /**
     * Keeps the API 17 call in its own method so it is only reached behind the SDK check above.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static String fetchDefaultUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    @Deprecated
    public static String getLegacyUserAgent() {
        try {
            if (legacySuffix == null) {
                String[] agentComponents = System.getProperty("http.agent").split("\\(");
                String suffix = " (" + agentComponents[1];
                for (int i = 2; i < agentComponents.length; i++) {
                    suffix += "(" + agentComponents[i];
                }
                if (suffix.endsWith(")")) {
                    suffix = suffix.substring(0, suffix.length() - 1) + "; widevine=" + Boolean.valueOf(DrmSupport.isWidevineSupported()).toString() + ")";
                }
                legacySuffix = suffix;
            }
            return legacySuffix;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return "";
        }
    }
}
