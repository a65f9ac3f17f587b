/*
 * Sets up the Hawk store to keep data unencrypted in shared preferences with full logging; it must
 * run before any other Hawk call.
 */
package pl.prinodex.cpgo.Utils;

import android.content.Context;

import com.orhanobut.hawk.LogLevel;

public class ImageLoaderInitializer {

    public static void init(Context context) {
        com.orhanobut.hawk.Hawk.init(context)
                .setEncryptionMethod(com.orhanobut.hawk.HawkBuilder.EncryptionMethod.NO_ENCRYPTION)
                .setStorage(com.orhanobut.hawk.HawkBuilder.newSharedPrefStorage(context))
                .setLogLevel(LogLevel.FULL)
                .build();

    }


    public enum ListObservationType {OBSERVED_LIST}
}
