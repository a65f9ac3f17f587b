/*
 * Stand-in for the native loader of the ActiveCloak DRM/player SDK (com.ir.app.NativeLoader;
 * proprietary, not served). Plain device stand-in: constructing it loads nothing.
 */
package com.ir.app;

import android.content.Context;

public class NativeLoader {

    public NativeLoader(String vmName, Context context, Object options) {
    }
}
