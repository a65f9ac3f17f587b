/*
 * Holds the parsed state of one playback session as public fields: tracks, metadata, ad and player
 * configuration, watch progress and flags, plus a byte payload set and read through setData and
 * getData. The instance methods read through metadata.stats.mediaSources or
 * metadata.info.subtitles, so those nested objects must be filled before the methods are called.
 * AdConfig is the part with behaviour. Its sources map, keyed by the video, swirly and overlay
 * constants, supplies per-slot URL fragments, and its entries become name=value parameters that
 * AdRequester.buildUrl joins with baseUrl and keys.
 */
package pl.prinodex.adapter.advert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaybackData {
  public TrackList tracks;
  public Metadata metadata;
  public AdConfig ads;
  public PlayerConfig config;
  public boolean paused;
  public boolean muted = false;
  public WatchProgress watchProgress;
  public String sessionToken;

  byte[] data;

  public void setData(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return this.data;
  }

  /**
   * Returns true as soon as one media source is both selected and live. An empty list gives false,
   * while a null metadata, stats or mediaSources throws NullPointerException.
   */
  public boolean hasEnabledTrack() {
    for (MediaSource3 t : this.metadata.stats.mediaSources) {
      if (t.selected && t.live)
        return true;
    }
    return false;
  }

  /**
   * Copies the selected media sources, in list order, into a new list, so changing the result
   * leaves mediaSources untouched; the result is empty when none are selected.
   */
  public List<MediaSource3> getSelectedTracks() {
    List<MediaSource3> selected = new ArrayList<MediaSource3>();
    for (MediaSource3 t : this.metadata.stats.mediaSources) {
      if (t.selected)
        selected.add(t);
    }
    return selected;
  }

  public List<SubtitleTrack2> getSubtitles() {
    return this.metadata.info.subtitles;
  }

  /**
   * Picks the first track flagged defaultTrack, else the first track, else null. For example, [pl,
   * en(default)] gives en, [pl, en] with no flag gives pl, and a null or empty list gives null.
   */
  public SubtitleTrack2 getDefaultSubtitle() {
    List<SubtitleTrack2> subtitles = this.getSubtitles();
    if (subtitles == null)
      return null;

    for (SubtitleTrack2 subtitle : subtitles) {
      if (subtitle.defaultTrack) {
        return subtitle;
      }
    }

    if (!this.getSubtitles().isEmpty()) {
      return this.getSubtitles().get(0);
    }
    return null;
  }

  /**
   * Returns a new list of languages in track order, keeping duplicates and null values; a null
   * subtitle list yields an empty list, not null.
   */
  public List<String> getSubtitleLanguages() {
    List<SubtitleTrack2> subtitles = this.getSubtitles();
    List<String> languages = new ArrayList<String>();
    if (subtitles != null) {
      for (SubtitleTrack2 subtitle : subtitles) {
        languages.add(subtitle.language);
      }
    }
    return languages;
  }

  /**
   * Compares languages ignoring case, so "EN" finds a track tagged "en". The first match wins, and
   * no match or a null list gives null.
   */
  public SubtitleTrack2 findSubtitle(String language) {
    List<SubtitleTrack2> subtitles = this.getSubtitles();
    if (subtitles == null)
      return null;

    for (SubtitleTrack2 subtitle : subtitles) {
      if (subtitle.language.equalsIgnoreCase(language))
        return subtitle;
    }

    return null;
  }

  public static class Layout2 {

    public List<Group> groups = new ArrayList<Group>();

    public static class Group {
      public int index;
      public List <MediaSource3> members;
      public boolean visible;
    }
  }

  public static class Metadata {
    public String title;
    public int duration;
    public Summary info;
    public Rendition asset;
    public Details stats;

    public static class Summary {
      public String title;
      public int ageGroup;
      public Chapters camerasDisplay;
      public String description;
      public List<SubtitleTrack2> subtitles;
      public Chapters chapters;
      public int index;
    }

    public static class Details {
      public String mediaType;
      public Rendition mediaId;
      public int duration;
      public Layout2 camerasInfo;
      public HashMap<String, BreakMarker> timeline;
      public List <MediaSource3> mediaSources;
      public Rendition rendition;
      public int position;
      public String genre;
      public Layout2 layout;
      public HashMap<String, BreakMarker> breakMarkers;
    }
  }


  public static class TrackList {
    public List<Rendition> items;
  }



  public static class AdConfig {

    public static final String VIDEO_KEY = "video";
    public static final String SWIRLY_KEY = "swirly";
    public static final String OVERLAY_KEY = "overlay";

    public List<MediaLinks> entries;
    public Map<String, DefaultRequestSigner> sources;
    public List<String> keys;
    public String baseUrl;

    public enum Slot {
      VIDEO,
      SWIRLY,
      OVERLAY
    }

    /**
     * Starts with empty collections, so before anything is loaded getUrl returns null, hasSource
     * returns false and getParams returns an empty map.
     */
    public AdConfig() {
      this.entries = new ArrayList<MediaLinks>();
      this.sources = new HashMap<String, DefaultRequestSigner>();
      this.keys = new ArrayList<String>();
      this.baseUrl = null;
    }

    /**
     * Returns the value stored under the slot's key, or null when that key is absent. The default
     * branch is reached by no current Slot constant and falls back to the video key.
     */
    public String getUrl(Slot slot) {
      String url = null;
      switch (slot) {
        case VIDEO:
          if (this.sources.containsKey(VIDEO_KEY)) {
            url = sources.get(VIDEO_KEY).value;
          }
          break;
        case SWIRLY:
          if (this.sources.containsKey(SWIRLY_KEY)) {
            url = sources.get(SWIRLY_KEY).value;
          }
          break;
        case OVERLAY:
          if (this.sources.containsKey(OVERLAY_KEY)) {
            url = sources.get(OVERLAY_KEY).value;
          }
          break;
        default:
          if (this.sources.containsKey(VIDEO_KEY)) {
            url = sources.get(VIDEO_KEY).value;
          }
          break;
      }
      return url;
    }

    /**
     * Tests that the mapped entry is non-null, not just that the key exists, so a key mapped to
     * null counts as no source.
     */
    public boolean hasSource(Slot slot){
      boolean hasSource = false;
      switch (slot) {
        case VIDEO:
          hasSource = sources.get(VIDEO_KEY) != null;
          break;
        case SWIRLY:
          hasSource = sources.get(SWIRLY_KEY) != null;
          break;
        case OVERLAY:
          hasSource = sources.get(OVERLAY_KEY) != null;
          break;
      }
      return hasSource;
    }

    /**
     * Maps name to value; entries with the same name keep only the last value.
     */
    public HashMap<String, String> getParams() {
      HashMap<String, String> params = new HashMap<>();
      for (MediaLinks link : this.entries) {
        params.put(link.name, link.value);
      }
      return params;
    }

  }

  public static class Chapters {

    public List<Chapter> list = new ArrayList<Chapter>();

    public static class Chapter {
      public String title;
      public int startTime;
      public boolean skippable;
      public Span range;

      public static class Span {
        public int from;
        public int to;
      }
    }

    public static class ChapterRange {

    }
  }
}
