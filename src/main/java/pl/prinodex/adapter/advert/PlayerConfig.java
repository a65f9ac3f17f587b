/*
 * Groups descriptive data for a playback session into five nested holder types (asset, episode,
 * program, stream and tags), each made of public fields with no behaviour. List fields start as
 * empty ArrayLists, so callers can iterate them without null checks unless a list is reassigned.
 * Several int fields start at -1 instead of 0. The field names don't match their types: metadata
 * holds an Episode and layout holds a Program.
 */
package pl.prinodex.adapter.advert;

import java.util.ArrayList;
import java.util.List;

public class PlayerConfig {
    /**
     * All five top-level fields start null, unlike the lists inside the nested types, which start
     * empty.
     */
    public Asset asset;
    public Episode metadata;
    public Program layout;
    public Stream stream;
    public Tags tags;

    public static class Program {
        public String id;
        public String slug;
        public String title;
        public int year;
        public String genre;
        public String country;
        /**
         * Holds MediaLinks, the same type AdConfig.entries uses for name and value parameters.
         */
        public List<MediaLinks> links = new ArrayList<MediaLinks>();
        public List<String> languages = new ArrayList<String>();
        public String service;
        public int duration;
        public String distributor;
        public String mediaType;
        public String categoryPath;
        public List<String> accounts = new ArrayList<String>();
        public List<MediaLinks> extraData = new ArrayList<MediaLinks>();
    }

    public static class Episode {
        public String id;
        public int number;
        public Rendition rendition;
        public String title;
        public String description;
        public String synopsis;
        public String seriesId;
        public List<Integer> seasonNumbers = new ArrayList<Integer>();
        public String airDate;
        public List<String> tags = new ArrayList<String>();
        public String thumbnail;
        public String service;
        public int duration;
        public String partner;
        public String distributor;
        public String keyCategory;
        public List<String> accounts = new ArrayList<String>();
        public List<Integer> categories = new ArrayList<Integer>();
        public String mediaType;
        public Rendition mediaId;
        public String additionalVector;
    }

    public static class Asset {
        public String id;
        public Rendition rendition;
        public String name;
        public String type;
        public String description;
        public String posterUrl;
        public String trailerUrl;
        public String thumbUrl;
        public List<String> categories = new ArrayList<String>();
        /**
         * Defaults to -1, so an age limit that was never assigned reads as -1 rather than 0.
         */
        public int ageLimit = -1;
        public String genre;
        public String director;
        public String cast;
        public String service;
        public String series;
        public int duration;
        public String title;
        public String partner;
        public String distributor;
        public String premiereDate;
        public String typology;
        public String categoryPath;
        public List<String> accounts = new ArrayList<String>();
        public String mediaType;
        public String functionalCategory;
        public Rendition mediaId;
    }

    public static class Stream {
        public String url;
        public String protocol;
        public String mimeType;
        public String drm;
        /**
         * Both start at -1 rather than 0, so a position of zero stays distinguishable from one
         * that was never set.
         */
        public int startTime = -1;
        public int endTime = -1;
        public int width;
        public int height;
        public String profile;
        public Rendition rendition;
        public Rendition mediaId;
        public int duration;
        public int interval;
        public String intervalType;
        public String service;
        public String userAgent;
        /**
         * Both default to -1, unlike the other int fields of Stream, which start at 0.
         */
        public int selectionSource = -1;
        public int algoId = -1;
        public String portal;
        public String sellModel;
    }

    public static class Tags {
        public List<String> names = new ArrayList<String>();
        public String primary;
        public String service;
        public List<String> accounts = new ArrayList<String>();
    }

}
