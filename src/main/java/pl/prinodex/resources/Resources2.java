/*
 * Groups int constants in nested holder classes by kind, and private constructors keep every level
 * from being instantiated.
 */
package pl.prinodex.resources;

public final class Resources2 {

    private Resources2() {}

    public static final class Bools {
        private Bools() {}

        public static final int isTablet = 0x7f050006;
    }

    public static final class Strings {
        private Strings() {}

        public static final int app_name = 0x7f0e0034;
    }
}
