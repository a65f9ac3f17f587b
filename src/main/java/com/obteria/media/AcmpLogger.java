package com.obteria.media;

import android.util.Log;

/**
 * Writes each message to the Android debug log under the ACMP_ReLinker tag.
 */
final class AcmpLogger implements com.obteria.a.a.c_2.d_2 {
    AcmpLogger() {
    }

    @Override
    public void a(String message) {
        Log.d("ACMP_ReLinker", message);
    }
}
