/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): DashManifest.
 */
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.List;

public class DashManifest {

    /** C.TIME_UNSET when the MPD gives no mediaPresentationDuration. */
    public final long durationMs;
    public final long minBufferTimeMs;
    public final boolean dynamic;

    private final List<Period> periods;

    public DashManifest(long durationMs, long minBufferTimeMs, boolean dynamic, List<Period> periods) {
        this.durationMs = durationMs;
        this.minBufferTimeMs = minBufferTimeMs;
        this.dynamic = dynamic;
        this.periods = periods;
    }

    public final int getPeriodCount() {
        return periods.size();
    }

    public final Period getPeriod(int index) {
        return periods.get(index);
    }
}
