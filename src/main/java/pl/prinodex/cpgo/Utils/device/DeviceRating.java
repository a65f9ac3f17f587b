/*
 * Turns DeviceInfo's rate into a tier and a support flag; a RatingTable entry for the device name
 * takes precedence.
 */
package pl.prinodex.cpgo.Utils.device;

class DeviceRating {

    /**
     * These values are copied once when the class loads. A NaN rating gives tier 1 and supported.
     */
    private static float rating = DeviceInfo.getRate();
    private static String key = DeviceInfo.getDeviceName();

    static int getTier() {
        if (RatingTable.contains(key)) {
            return RatingTable.getLevel(key);
        }
        if (rating > 0.5 & rating <= 1) {
            return 2;
        }
        if (rating > 1) {
            return 4;
        }
        return 1;
    }

    static boolean isSupported() {
        if (RatingTable.contains(key)) {
            return RatingTable.isEnabled(key);
        }
        if (rating <= 1) {
            return true;
        }
        if (rating > 1) {
            return false;
        }
        return true;
    }
}
