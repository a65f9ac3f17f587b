/*
 * Groups string resource ids as int constants. SubtitleOverlay passes the subtitles entries to
 * Context.getString for setting titles and dialog titles. Private constructors keep both classes
 * from being instantiated.
 */
package pl.lordevia;

public final class Resources2 {

    private Resources2() {
    }

    public static final class Strings {

        public static final int app_name = 2131623988;
        public static final int select_subtitles = 2131624516;
        public static final int select_subtitles_size = 2131624517;
        public static final int subtitles = 2131624625;
        public static final int subtitles_size = 2131624626;

        private Strings() {
        }
    }
}
