/*
 * Looks up a device name to get a tier level and an enabled flag. The maps are filled once, when
 * the class loads, from the entries readEntries returns. Names absent from the maps give level 1
 * and enabled true; for a duplicate name the last entry wins.
 */
package pl.prinodex.cpgo.Utils.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class RatingTable {

    static {
        // This runs before any static method. The two map fields below have no initializers, so
        // nothing overwrites what load assigns. Adding an initializer would reset the maps after
        // load.
        load();
    }
    private static HashMap<String, Integer> levelMap;
    private static HashMap<String, Boolean> enabledMap;
    private String name;
    private int level;
    private boolean enabled;

    RatingTable(String name, int level, boolean enabled) {
        this.name = name;
        this.level = level;
        this.enabled = enabled;
    }

    private static void load() {
        List<RatingTable> rates = readEntries();
        levelMap = new HashMap<String, Integer>();
        enabledMap = new HashMap<String, Boolean>();
        for (RatingTable table : rates) {
            levelMap.put(table.name,table.level);
            enabledMap.put(table.name,table.enabled);
        }
    }

    static boolean contains(String deviceName) {
        return (levelMap.containsKey(deviceName));
    }

    static int getLevel(String deviceName) {
        if (levelMap.containsKey(deviceName)) {
            return levelMap.get(deviceName);
        }
        return 1;
    }

    static boolean isEnabled(String deviceName) {
        if (enabledMap.containsKey(deviceName)) {
            return enabledMap.get(deviceName);
        }
        return true;
    }

    private static List<RatingTable> readEntries() {
        ArrayList<RatingTable> tableList = new ArrayList<RatingTable>();
        return tableList;
    }
}
