/*
 * Integer resource identifiers in nested holder classes, with the same values as AppResources;
 * private constructors keep the holders from being instantiated.
 */
package pl.prinodex.report;

public final class ReportResources {
    private ReportResources() {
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
