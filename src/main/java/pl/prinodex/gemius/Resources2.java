/*
 * Integer resource id constants in nested holders for a string and a flag; private constructors
 * prevent instantiation.
 */
package pl.prinodex.gemius;

public final class Resources2 {

    private Resources2() {
    }

    public static final class StringIds {

        private StringIds() {
        }

        public static final int app_name = 2131623988;
    }

    public static final class FlagIds {

        private FlagIds() {
        }

        public static final int isTablet = 2131034118;
    }

}
