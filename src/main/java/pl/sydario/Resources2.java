/*
 * Holds the app_name string resource id as an int constant.
 */
package pl.sydario;

public final class Resources2 {

    private Resources2() {
    }

    public static final class Strings {

        public static final int app_name = 2131623988;

        private Strings() {
        }
    }
}
