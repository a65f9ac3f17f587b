/*
 * Map from string keys to boolean flags, created on the first putValue; getValues returns null
 * until then and the live map afterwards.
 */
package pl.prinodex.player.track;

import java.util.HashMap;
import java.util.Map;

public class StringFlagMap {

    private Map<String, Boolean> values;

    public Map<String, Boolean> getValues() {
        return values;
    }

    public void putValue(String key, boolean value) {
        if (values == null) {
            values = new HashMap<>();
        }

        values.put(key, value);
    }
}
