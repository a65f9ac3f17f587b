/*
 * Maps the device score to a quality level and a playable flag, and a FeatureFlags entry for the
 * device name wins over both. Both inputs are read from DeviceInfo once, when the class loads.
 */
package pl.prinodex.devicerating;

class DeviceRating {
  private static float rating = DeviceInfo.getRate();
  private static String deviceKey = DeviceInfo.getDeviceName();

  static int getQualityLevel() {
    if (FeatureFlags.contains(deviceKey)) {
      return FeatureFlags.getLimit(deviceKey);
    } else if (rating <= 0.5) {
      return 1;
    } else if (rating > 0.5 & rating <= 1) {
      return 2;
    } else if (rating > 1) {
      return 4;
    } else {
      return 1;
    }
  }

  static boolean isHighRating() {
    if (FeatureFlags.contains(deviceKey)) {
      return FeatureFlags.getFlag(deviceKey);
    } else if (rating <= 1) {
      return true;
    } else if (rating > 1) {
      return false;
    } else {
      return true;
    }
  }
}
