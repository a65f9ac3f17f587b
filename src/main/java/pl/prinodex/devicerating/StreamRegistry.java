/*
 * Keeps a single shared list of stream entries and looks them up by a "name label" key. Entries
 * are added through the list that getItems returns. Each contains call rebuilds the
 * key-to-position index from that list, so lookups see entries added at any time. StreamInfo
 * describes one entry as a name, a label, a format and eleven availability flags, and renders them
 * as one line of text.
 */
package pl.prinodex.devicerating;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StreamRegistry {
  /**
   * Created on the first getInstance call and reused afterwards.
   */
  private static StreamRegistry instance = null;

  /**
   * Maps "name label" to the entry's position in items; it goes stale after items changes and is
   * refreshed by the next contains call.
   */
  private HashMap<String, Integer> index = new HashMap<>();

  /**
   * Package-visible and returned as the live list by getItems, so callers may add or remove
   * entries directly.
   */
  List<StreamInfo> items = new ArrayList<>();

  private StreamRegistry() {
    // Runs at construction while items is still empty; contains rebuilds the index from items on
    // each lookup.
    for (int i = 0; i < items.size(); i++) {
      index.put(items.get(i).getName() + " " + items.get(i).getLabel(), i);
    }
  }

  public static StreamRegistry getInstance() {
    if (instance == null) {
      instance = new StreamRegistry();
    }

    return instance;
  }

  public List<StreamInfo> getItems() {
    return items;
  }

  private void rebuildIndex() {
    // Clearing first drops keys of removed entries; when two entries share a key the later
    // position wins, e.g. name "a b" with label "c" and name "a" with label "b c" both give "a b
    // c".
    index.clear();
    for (int i = 0; i < items.size(); i++) {
      index.put(items.get(i).getName() + " " + items.get(i).getLabel(), i);
    }
  }

  public boolean contains(String key) {
    rebuildIndex();
    if (index.containsKey(key)) {
      return true;
    }
    return false;
  }

  /**
   * Depends on contains having just rebuilt the index; returns null when no entry has the key.
   */
  public StreamInfo find(String key) {
    if(contains(key)) {
      return items.get(index.get(key));
    }
    return null;
  }

  /**
   * An inner class, so each instance needs an enclosing registry, as in registry.new
   * StreamInfo(...).
   */
  public class StreamInfo {
    private String name;
    private String label;
    private String format;
    private boolean kanalyTv;
    private boolean hls;
    private boolean p576;
    private boolean p720;
    private boolean p1080;
    private boolean tv576;
    private boolean tv720;
    private boolean tv1080;
    private boolean drm576;
    private boolean drm720;
    private boolean drm1080;

    public StreamInfo(String name, String label, String format, boolean kanalyTv, boolean hls, boolean p576, boolean p720, boolean p1080, boolean tv576, boolean tv720, boolean tv1080, boolean drm576, boolean drm720, boolean drm1080) {
      this.name = name;
      this.label = label;
      this.format = format;
      this.kanalyTv = kanalyTv;
      this.hls = hls;
      this.p576 = p576;
      this.p720 = p720;
      this.p1080 = p1080;
      this.tv576 = tv576;
      this.tv720 = tv720;
      this.tv1080 = tv1080;
      this.drm576 = drm576;
      this.drm720 = drm720;
      this.drm1080 = drm1080;
    }

    public String getName() {
      return name;
    }

    public String getLabel() {
      return label;
    }

    public String getFormat() {
      return format;
    }

    public boolean hasKanalyTv() {
      return kanalyTv;
    }

    public boolean hasHls() {
      return hls;
    }

    public boolean has576p() {
      return p576;
    }

    public boolean has720p() {
      return p720;
    }

    public boolean has1080p() {
      return p1080;
    }

    public boolean hasTv576p() {
      return tv576;
    }

    public boolean hasTv720p() {
      return tv720;
    }

    public boolean hasTv1080p() {
      return tv1080;
    }

    public boolean hasDrm576p() {
      return drm576;
    }

    public boolean hasDrm720p() {
      return drm720;
    }

    public boolean hasDrm1080p() {
      return drm1080;
    }

    @Override
    public String toString() {
      // Starts with "name label (format)", then appends " + " and a tag for each true flag in a
      // fixed order; name A, label B, format mp4 with HLS and 720p set gives "A B (mp4) + HLS +
      // 720p HD".
      StringBuilder item = new StringBuilder();
      item.append(this.name);
      item.append(" ");
      item.append(this.label);
      item.append(" (" + this.format + ")");
      if (this.hasKanalyTv()) {
        item.append(" + ");
        item.append("Kanały TV");
      }

      if (this.hasHls()) {
        item.append(" + ");
        item.append("HLS");
      }

      if (this.has576p()) {
        item.append(" + ");
        item.append("576p");
      }

      if (this.has720p()) {
        item.append(" + ");
        item.append("720p HD");
      }

      if (this.has1080p()) {
        item.append(" + ");
        item.append("1080p HD");
      }

      if (this.hasTv576p()) {
        item.append(" + ");
        item.append("TV 576p");
      }

      if (this.hasTv720p()) {
        item.append(" + ");
        item.append("TV 720p HD");
      }

      if (this.hasTv1080p()) {
        item.append(" + ");
        item.append("TV 1080p HD");
      }

      if (this.hasDrm576p()) {
        item.append(" + ");
        item.append("DRM 576p");
      }

      if (this.hasDrm720p()) {
        item.append(" + ");
        item.append("DRM 720p HD");
      }

      if (this.hasDrm1080p()) {
        item.append(" + ");
        item.append("DRM 1080p HD");
      }

      return item.toString();
    }
  }


}
