/*
 * Re-exposes this library's generated resource ids through nested holder classes, so callers such
 * as DeviceUtils reference them through these constants instead of R.
 */
package pl.prinodex.commonutils;

/**
 * Resource identifiers used by this library.
 */
public final class AppResources {

  private AppResources() {
  }

    public static final class StringIds {
        public static final int app_name = R.string.app_name;

        private StringIds()
        {
        }
    }

    public static final class BoolIds {
        public static final int isTablet = R.bool.isTablet;

        private BoolIds()
        {
        }
    }
}
