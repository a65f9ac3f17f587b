/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric; not served), the crash-report platform that
 * Crashlytics runs on. Plain stand-in: with() only keeps the kits it is given; nothing is started
 * and nothing is sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(Kit[] kits) {
        this.kits = Collections.unmodifiableList(Arrays.asList(kits));
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
