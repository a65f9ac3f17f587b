/*
 * Stand-in for the application manager of the ActiveCloak DRM/player SDK
 * (com.ir.app.ApplicationManager; proprietary, not served). Plain device stand-in: constructing it
 * starts nothing.
 */
package com.ir.app;

import android.content.Context;

public class ApplicationManager {

    public ApplicationManager(String vmName, Context context, Object options) {
    }
}
