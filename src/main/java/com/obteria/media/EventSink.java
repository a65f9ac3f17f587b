package com.obteria.media;

/**
 * Abstract callback whose subclasses receive a ten-argument report.
 */
abstract class EventSink {
    abstract void report(String str, int i, String str2, String str3, int i2, float f, long j, long j2, int i3, int i4);

    EventSink() {
    }
}
