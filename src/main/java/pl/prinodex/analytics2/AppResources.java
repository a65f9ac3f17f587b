package pl.prinodex.analytics2;

/**
 * Holds resource identifiers as constants; the class cannot be instantiated.
 */
public final class AppResources {
    private AppResources() {
        //Constructor for AppResources to avoid instantiation
    }

    public static final class Strings {
        private Strings() {
            //Constructor for Strings to avoid instantiation
        }
        public static final int app_name=2131623988;
    }

}
