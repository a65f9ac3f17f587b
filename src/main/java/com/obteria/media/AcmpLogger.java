/*
 * Forwards ReLinker native-library loading messages to Android debug logging under a fixed tag.
 */
package com.obteria.media;

import android.util.Log;

final class AcmpLogger implements com.getkeepsafe.relinker.ReLinker.Logger {
    AcmpLogger() {
    }

    @Override
    public void log(String message) {
        Log.d("ACMP_ReLinker", message);
    }
}
