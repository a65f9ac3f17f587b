/*
 * A mutable string-keyed bag of request values backed by a HashMap; getAll returns the live map,
 * so changes made through it affect this object.
 */
package pl.prinodex.session;

import java.util.HashMap;
import java.util.Map;

public abstract class Params {
    private Map<String, Object> params = new HashMap<>();

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public Map<String, Object> getAll() {
        return params;
    }

    public Object get(String key) {
        return params.get(key);
    }

    @Override
    public String toString() {
        // Each entry prints as "key: <key>val: <value>" on its own line, followed by the entry
        // count; keys must be Strings and values non-null.
        StringBuilder builder = new StringBuilder();

        for (Map.Entry entry: params.entrySet()) {
            final String key = (String) entry.getKey();
            builder.append("key: " + key + "val: " + entry.getValue().toString() + "\n");
        }

        return builder.append(", params size: " + params.keySet().size()).toString();
    }
}
