/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): SegmentBase of a DASH
 * representation. Only the single-segment kind is parsed; the fork's getters on SingleSegmentBase are
 * given names here (getIndexStart, getIndexLength, getTimescale), since no release has them.
 */
package com.google.android.exoplayer2.source.dash.manifest;

public abstract class SegmentBase {

    final RangedUri initialization;
    final long timescale;

    public SegmentBase(RangedUri initialization, long timescale) {
        this.initialization = initialization;
        this.timescale = timescale;
    }

    public static class SingleSegmentBase extends SegmentBase {

        final long indexStart;
        final long indexLength;

        public SingleSegmentBase(RangedUri initialization, long timescale, long indexStart, long indexLength) {
            super(initialization, timescale);
            this.indexStart = indexStart;
            this.indexLength = indexLength;
        }

        public SingleSegmentBase() {
            this(null, 1, 0, 0);
        }

        /** Fork-only: first byte of the segment index (sidx). */
        public long getIndexStart() {
            return indexStart;
        }

        /** Fork-only: length in bytes of the segment index. */
        public long getIndexLength() {
            return indexLength;
        }

        /** Fork-only: timescale of the segment base. */
        public long getTimescale() {
            return timescale;
        }
    }
}
