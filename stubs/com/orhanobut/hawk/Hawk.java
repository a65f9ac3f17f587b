/*
 * Stand-in for the Hawk 1.x key-value store (com.orhanobut.hawk.Hawk; Hawk 1.x is not served, and
 * 2.x has another API). Values are really stored: each one is written to the SharedPreferences
 * given to the HawkBuilder as JSON (Gson), behind a short type tag so that get() gives back the
 * same class, lists, sets and maps with their element classes included.
 * Using the store before HawkBuilder.build() throws IllegalStateException.
 */
package com.orhanobut.hawk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Hawk {

    private static final String TAG = "Hawk";
    private static final char SEPARATOR = '@';

    private static final Gson GSON = new Gson();
    private static SharedPreferences storage;
    private static LogLevel logLevel = LogLevel.NONE;

    private Hawk() {
    }

    public static HawkBuilder init(Context context) {
        return new HawkBuilder(context);
    }

    static synchronized void onBuilt(SharedPreferences sharedPreferences, LogLevel level) {
        storage = sharedPreferences;
        logLevel = level;
    }

    private static synchronized SharedPreferences storage() {
        if (storage == null) {
            throw new IllegalStateException("Hawk is not built, call Hawk.init(context)...build() first");
        }
        return storage;
    }

    public static <T> boolean put(String key, T value) {
        if (key == null) {
            throw new NullPointerException("key");
        }
        if (value == null) {
            return remove(key);
        }
        // Values are stored as plain JSON behind this stub's own type tag, whatever encryption
        // method was set, unlike Hawk 1.x, which encrypts values before writing them.
        String encoded = typeTag(value) + SEPARATOR + GSON.toJson(value);
        log("put " + key + " = " + encoded);
        return storage().edit().putString(key, encoded).commit();
    }

    public static <T> T get(String key) {
        String encoded = storage().getString(key, null);
        log("get " + key + " = " + encoded);
        if (encoded == null) {
            return null;
        }
        try {
            int at = encoded.indexOf(SEPARATOR);
            @SuppressWarnings("unchecked")
            T value = (T) GSON.fromJson(encoded.substring(at + 1), typeOf(encoded.substring(0, at)));
            return value;
        } catch (Exception e) {
            Log.w(TAG, "cannot read " + key, e);
            return null;
        }
    }

    public static <T> T get(String key, T defaultValue) {
        T value = get(key);
        return value == null ? defaultValue : value;
    }

    public static boolean remove(String key) {
        log("remove " + key);
        return storage().edit().remove(key).commit();
    }

    // Tag forms: "O<class>", "C<collection class>#<element class>", "M<map class>#<key class>#<value class>".
    private static String typeTag(Object value) {
        if (value instanceof Collection) {
            Class<?> fallback = value instanceof Set ? LinkedHashSet.class : ArrayList.class;
            return "C" + containerClass(value, fallback) + "#" + firstClass(((Collection<?>) value).iterator());
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            return "M" + containerClass(value, LinkedHashMap.class) + "#" + firstClass(map.keySet().iterator())
                    + "#" + firstClass(map.values().iterator());
        }
        return "O" + value.getClass().getName();
    }

    // A container Gson cannot create (Arrays.asList, unmodifiable views...) is read back as the fallback.
    private static String containerClass(Object value, Class<?> fallback) {
        Class<?> type = value.getClass();
        try {
            if (Modifier.isPublic(type.getModifiers()) && type.getConstructor() != null) {
                return type.getName();
            }
        } catch (NoSuchMethodException e) {
            // no public no-argument constructor
        }
        return fallback.getName();
    }

    private static String firstClass(Iterator<?> it) {
        while (it.hasNext()) {
            Object item = it.next();
            if (item != null) {
                return item.getClass().getName();
            }
        }
        return Object.class.getName();
    }

    private static Type typeOf(String tag) throws ClassNotFoundException {
        String[] parts = tag.substring(1).split("#");
        Type[] classes = new Type[parts.length];
        for (int i = 0; i < parts.length; i++) {
            classes[i] = Class.forName(parts[i]);
        }
        if (tag.charAt(0) == 'O') {
            return classes[0];
        }
        Type[] arguments = new Type[classes.length - 1];
        System.arraycopy(classes, 1, arguments, 0, arguments.length);
        return TypeToken.getParameterized(classes[0], arguments).getType();
    }

    private static void log(String message) {
        if (logLevel == LogLevel.FULL) {
            Log.d(TAG, message);
        }
    }
}
