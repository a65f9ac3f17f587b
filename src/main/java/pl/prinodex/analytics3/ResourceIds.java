/*
 * Holds Android resource id constants for one string and one boolean, in nested holders whose
 * private constructors prevent instances.
 */
package pl.prinodex.analytics3;

public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class StringRes {
        public static final int app_name = 0x7f0e0034;

        private StringRes() {
        }
    }

    public static final class BoolRes {
        public static final int isTablet = 0x7f050006;

        private BoolRes() {
        }
    }
}
