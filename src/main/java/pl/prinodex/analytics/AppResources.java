/*
 * Groups integer resource identifiers into nested holders for strings and booleans; every class
 * here has a private constructor, so the values are reached only through the static fields.
 */
package pl.prinodex.analytics;

public final class AppResources {

    private AppResources() {
        // shouldn't be instantiated
    }

    public static final class Strings {

        private Strings() {
            // shouldn't be instantiated
        }

        public static final int app_name = 2131623988;

    }

    public static final class Booleans {

        private Booleans() {
            // shouldn't be instantiated
        }

        public static final int isTablet = 2131034118;

    }

}
