/*
 * Groups five independent reporting payloads (prism, stream, events, views and stream analytics
 * data) as public nested classes with public fields, held together in one Reporting instance; no
 * method here fills or reads them.
 */
package pl.prinodex.cpgo.Media;

import java.util.ArrayList;
import java.util.List;

public class Reporting {

    public static class Gprism {
        public String prismId;
        public String prismName;
        public String prismUrl;
        public int prismLevel;
        public String prismTitle;
        public String prismDescription;
        /**
         * List fields in these classes start as empty lists so callers can add items without a
         * null check.
         */
        public List<ExtraData> extraData = new ArrayList<>();
        public List<String> prismTags = new ArrayList<>();
    }
    
    public static class Gstream {
        public MediaId mediaId;
        public String streamName;
        public String streamType;
        public String streamFormat;
        public String streamUrl;
        public String streamQuality;
        public int bitrate;
        public String codec;
        public String drmType;
        public List<String> audioTracks = new ArrayList<>();
        public List<Integer> trackIds = new ArrayList<>();
    }

    public static class Redevents {
        public MediaId mediaId;
        public String eventType;
        public String eventName;
        /**
         * Start and end times are plain ints; no unit or ordering between them is enforced.
         */
        public int startTime;
        public int endTime;
        public String eventValue;
        public String eventSource;
        public String eventExtra;
        /**
         * Counts and positions start at -1, which no real count or index takes, so an unassigned
         * value can be told apart from 0.
         */
        public int eventCount = -1;
        public int eventIndex = -1;
    }

    public static class Gaviews {
        public String viewType;
        public List<String> viewList = new ArrayList<>();
    }

    public static class GaStream {
        public String mediaName;
        public String mediaType;
        public MediaId mediaId;
        public String category;
        public String subCategory;
        public String provider;
        public String platform;
        public String quality;
        public String language;
        public String source;
        public String title;
        public List<String> tags = new ArrayList<>();
        public int position = -1;
    }
    
    /**
     * Each payload stays null until assigned.
     */
    public Gprism prism;
    public Gstream stream;
    public Redevents events;
    public Gaviews views;
    public GaStream gaStream;

}
