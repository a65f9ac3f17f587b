/*
 * Builds, once when the class loads, two lookup tables from the entries createEntries returns: a
 * quality limit and an enabled flag for each device name. The static lookups answer from those
 * tables, and a name missing from them yields limit 1 and flag true.
 */
package pl.prinodex.devicerating;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Per-device overrides, keyed by "manufacturer model".
class FeatureFlags {
  private static HashMap<String, Integer> limits;
  private static HashMap<String, Boolean> flags;

  private String name;
  private int limit;
  private boolean enabled;

  static {
    load();
  }

  /**
   * Both maps are keyed by the entry name, so a repeated name keeps only the last entry's values.
   */
  private static void load() {
    List<FeatureFlags> settings = createEntries();
    limits = new HashMap<>();
    flags = new HashMap<>();
    for(FeatureFlags item: settings) {
      limits.put(item.name, item.limit);
      flags.put(item.name, item.enabled);
    }
  }

  FeatureFlags(String name, int limit, boolean enabled) {
    this.name = name;
    this.limit = limit;
    this.enabled = enabled;
  }

  /**
   * Checks limits only, which is enough because load puts the same keys into both maps.
   */
  static boolean contains(String name) {
    if(FeatureFlags.limits.containsKey(name)) {
      return true;
    }
    return false;
  }

  static int getLimit(String name) {
    if(FeatureFlags.limits.containsKey(name)) {
      return FeatureFlags.limits.get(name);
    }
    return 1;
  }

  static boolean getFlag(String name) {
    if(FeatureFlags.flags.containsKey(name)) {
      return FeatureFlags.flags.get(name);
    }
    return true;
  }

  private static List<FeatureFlags> createEntries() {
    List<FeatureFlags> settings = new ArrayList<>();
    return settings;
  }
}
