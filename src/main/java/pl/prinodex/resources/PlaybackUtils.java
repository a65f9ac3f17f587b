/*
 * Static helpers for PlaybackAnalytics: percentage math capped at 100, mapping a device form
 * factor to platform and device-type strings, and a case-insensitive profile comparison that
 * decides whether an event id is kept.
 */
package pl.prinodex.resources;

import pl.prinodex.commonutils.DeviceUtils;

class PlaybackUtils {
    /**
     * Divides the position by 1000 before the float division: a position of 45000 with a duration
     * of 90 gives 50.
     */
    static int calcPercent(int position, int duration) {
        try {
            int val = Math.round(((position / 1000) / (1.0f * duration)) * 100.0f);

            return val > 100 ? 100 : val;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    static String getDeviceType(DeviceUtils.FormFactor f) {
        if(f == null) {
            return "unknown";
        }

        switch (f) {
            case TABLET:
                return "tablet";

            case PHONE:
                return "phone";

            case TV:
            default:
                return "unknown";
        }
    }

    static String getPlatformCode(DeviceUtils.FormFactor f) {
        if(f == null) {
            return "CF";
        }

        switch (f) {
            case TABLET:
            case PHONE:
                return "CF";

            case TV:
                return "TV";

            default:
                return "CF";
        }
    }

    private static boolean isMismatch(final String src, final String dst) {
        return dst == null || !dst.equalsIgnoreCase(src);
    }

    static String nullIfMismatch(final String src, final String dst, final String val) {
        return isMismatch(src, dst) ? null : val;
    }

    /**
     * With a duration of 0, a positive position gives Infinity and a zero position gives NaN. Both
     * fail the <= test, so 100 is returned.
     */
    static float calcPercentFloat(int position, int duration) {
        float val = (position / (1.0f * duration)) * 100.0f;

        return (val <= 100.0f) ? val : 100.0f;
    }
}
