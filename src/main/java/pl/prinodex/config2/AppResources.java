/*
 * Integer resource identifiers grouped by kind in nested holder classes, whose private
 * constructors keep every holder from being instantiated.
 */
package pl.prinodex.config2;

public final class AppResources {
    private AppResources() {
    }

    public static final class String {
        public static final int app_name = 2131623988;

        private String() {
        }
    }

    public static final class Bool {
        public static final int isTablet = 2131034118;

        private Bool() {
        }
    }
}
