/*
 * Stand-in for Hawk 1.x's builder (com.orhanobut.hawk.HawkBuilder; Hawk 1.x is not served). Part
 * of the key-value store stand-in (see Hawk): the storage is a SharedPreferences file, values are
 * kept unencrypted whatever encryption method is asked for.
 */
package com.orhanobut.hawk;

import android.content.Context;
import android.content.SharedPreferences;

public class HawkBuilder {

    public enum EncryptionMethod {
        NO_ENCRYPTION
    }

    private static final String STORAGE_NAME = "Hawk";

    private final Context context;
    private EncryptionMethod encryptionMethod = EncryptionMethod.NO_ENCRYPTION;
    private SharedPreferences storage;
    private LogLevel logLevel = LogLevel.NONE;

    HawkBuilder(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static SharedPreferences newSharedPrefStorage(Context context) {
        return context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Ignored here, so values stay plain, while Hawk 1.x encrypts with MEDIUM or HIGHEST.
     */
    public HawkBuilder setEncryptionMethod(EncryptionMethod encryptionMethod) {
        this.encryptionMethod = encryptionMethod;
        return this;
    }

    public HawkBuilder setStorage(SharedPreferences storage) {
        this.storage = storage;
        return this;
    }

    public HawkBuilder setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public void build() {
        Hawk.onBuilt(storage != null ? storage : newSharedPrefStorage(context), logLevel);
    }
}
