// Stand-in replacing the product's JSON-RPC backend, for tests and local runs (not product code):
// JSON building and reading over Gson's tree model.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

final class Json {
    private Json() {
    }

    static JsonElement parse(String text) {
        return new JsonParser().parse(text);
    }

    /** An object from key/value pairs; a null value leaves its key out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) o.add((String) kv[i], of(kv[i + 1]));
        }
        return o;
    }

    static JsonElement of(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        JsonArray a = new JsonArray();
        for (Object item : (Collection<?>) v) a.add(of(item));
        return a;
    }

    // --- lenient reading of the data file: absent or null gives the fallback ---

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int integer(JsonObject o, String key, int fallback) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : fallback;
    }

    static double dbl(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsDouble() : 0;
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    static JsonObject child(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(key);
        for (JsonElement item : e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray()) {
            if (item.isJsonObject()) list.add(item.getAsJsonObject());
        }
        return list;
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(key);
        for (JsonElement item : e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray()) {
            if (item.isJsonPrimitive()) list.add(item.getAsString());
        }
        return list;
    }

    // --- strict reading of request params: a wrong type is an invalid-params error ---

    static String optStr(JsonObject p, String key) throws RpcError {
        JsonElement e = p.get(key);
        if (e != null && !e.isJsonNull() && !e.isJsonPrimitive()) throw RpcError.badParams("'" + key + "' must be a string");
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String reqStr(JsonObject p, String key) throws RpcError {
        String s = optStr(p, key);
        if (s == null || s.trim().isEmpty()) throw RpcError.badParams("'" + key + "' is required");
        return s;
    }

    static int optInt(JsonObject p, String key, int fallback) throws RpcError {
        try {
            String s = optStr(p, key);
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException | RpcError e) {
            throw RpcError.badParams("'" + key + "' must be an integer");
        }
    }

    static int reqInt(JsonObject p, String key) throws RpcError {
        reqStr(p, key);
        return optInt(p, key, 0);
    }

    static JsonObject reqObj(JsonObject p, String key) throws RpcError {
        if (child(p, key) == null) throw RpcError.badParams("'" + key + "' must be an object");
        return child(p, key);
    }

    static List<JsonElement> reqArray(JsonObject p, String key) throws RpcError {
        JsonElement e = p.get(key);
        if (e == null || !e.isJsonArray()) throw RpcError.badParams("'" + key + "' must be an array");
        List<JsonElement> list = new ArrayList<>();
        e.getAsJsonArray().forEach(list::add);
        return list;
    }

    static List<String> reqStrings(JsonObject p, String key) throws RpcError {
        List<String> list = new ArrayList<>();
        for (JsonElement item : reqArray(p, key)) {
            if (!item.isJsonPrimitive()) throw RpcError.badParams("'" + key + "' must hold plain values");
            list.add(item.getAsString());
        }
        return list;
    }

    /** Lower case without diacritics, for search and codes: "Żółta łódź" gives "zolta lodz". */
    static String norm(String s) {
        String plain = Normalizer.normalize(s.replace('ł', 'l').replace('Ł', 'L'), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT).trim();
    }
}
