package com.obteria.media;

/**
 * Holds the SDK version string, which a static initializer sets.
 */
public class SdkInfo {
    static String VERSION = "";

    static {
        VERSION = "6.4.2-774.5a64e814";
    }
}
