/*
 * Builds device identification strings from the Android ID, a CPU serial read from /proc/cpuinfo,
 * the telephony device ID and the build serial, replacing a part with a zero-filled placeholder
 * when it cannot be read. buildDeviceString joins the parts with "|" after an "A|" prefix.
 * getDeviceId2 returns that raw string and queries the system on every call. getUniqueId hashes it
 * together with the Android ID into a UUID and keeps the UUID in a static field for the rest of
 * the process.
 */
package pl.prinodex.commonutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceId {
    /**
     * Filled on the first getUniqueId call and returned unchanged afterwards.
     */
    private static String cachedId;
    private static final String FALLBACK_ID = "000000000000000";

    public static String getDeviceId2(Context context) {

        String deviceId = buildDeviceString(context);
        return deviceId;
    }

    private static String getSerial() {
        return !"unknown".equalsIgnoreCase(Build.SERIAL) ? Build.SERIAL : FALLBACK_ID;
    }

    private static String getCpuSerialOrFallback() {
        String serial = readCpuSerial();
        return (serial != null) ? serial : FALLBACK_ID;
    }

    private static String readCpuSerial() {

        String serial = null;

        try {
            // SystemInfo.exec returns null on error or timeout; the resulting NullPointerException
            // falls to the catch below and yields an empty serial.
            InputStream cpui = SystemInfo.exec("/system/bin/cat /proc/cpuinfo").getInputStream();

            String cpuinfo = "";
            byte[] buffer = new byte[1024];

            while (cpui.read(buffer) != -1) {
                cpuinfo += new String(buffer);
            }
            cpui.close();

            Pattern p = Pattern.compile("Serial\\s*:\\s*");
            Matcher m = p.matcher(cpuinfo);
            if (m.find()) {
                int end = m.end();
                // If no newline follows the match, indexOf gives -1 and substring throws, so the
                // catch leaves the serial null and an empty string is returned.
                serial = cpuinfo.substring(end, cpuinfo.indexOf("\n", end) - 1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return (serial != null) ? serial : "";
    }

    /**
     * Build a device string based on Android ID, CPU serial, telephony device ID and build serial.
     * No cached value, each call will ask the system for information
     */
    @SuppressLint("MissingPermission")
    private static String buildDeviceString(Context context) {
        StringBuilder data = new StringBuilder();
        data.append("A|");


        try {
            data.append(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        } catch (Throwable e) {
            data.append(FALLBACK_ID + "|");
        }


        try {
            data.append("|");
            data.append(getCpuSerialOrFallback());
            data.append("|");
        } catch (Throwable e) {
            data.append("|" + FALLBACK_ID + "|");
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            data.append(telephonyManager.getDeviceId());
        } catch (Exception e) {
            data.append(FALLBACK_ID);
        }

        data.append("|").append(getSerial());

        return data.toString();
    }

    public static String getUniqueId(Context context) {
        if (cachedId == null) {
            String deviceString = "" + buildDeviceString(context);
            // The "" + prefix turns a null Android ID into the text "null" instead of failing on
            // hashCode.
            String androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Both 32-bit hashes are widened to the two longs of the UUID, so the same inputs
            // always give the same UUID string.
            cachedId = new UUID(androidId.hashCode(), deviceString.hashCode()).toString();

        }
        return cachedId;
    }
}
