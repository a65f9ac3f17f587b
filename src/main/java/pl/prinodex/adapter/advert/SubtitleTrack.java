package pl.prinodex.adapter.advert;

/**
 * A thumbnail entry as read by ThumbnailParser: src (language) and size (range: width as start,
 * height as end).
 */
public class SubtitleTrack {
    private String language;
    private TimeRange range;

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setRange(TimeRange range) {
        this.range = range;
    }

    public static class TimeRange {
        /**
         * Despite the names, start holds the width and end the height; neither is a time.
         */
        private int start;
        private int end;

        public void setStart(int start) {
            this.start = start;
        }

        public void setEnd(int end) {
            this.end = end;
        }
    }
}
