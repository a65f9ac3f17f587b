/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): Representation of a DASH
 * adaptation set. Only the single-segment kind is built; the fork's field on it, named segmentBase here,
 * keeps the SegmentBase it was parsed from.
 */
package com.google.android.exoplayer2.source.dash.manifest;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

public abstract class Representation {

    public final Format format;
    /** Absolute URL of the representation's media. */
    public final String baseUrl;

    private final RangedUri initializationUri;

    private Representation(Format format, String baseUrl, RangedUri initializationUri) {
        this.format = format;
        this.baseUrl = baseUrl;
        this.initializationUri = initializationUri;
    }

    public RangedUri getInitializationUri() {
        return initializationUri;
    }

    public static class SingleSegmentRepresentation extends Representation {

        /** Fork-only: the segment base of this representation. */
        public final SegmentBase segmentBase;

        /** Without an Initialization element the initialization URI is the whole media file. */
        public SingleSegmentRepresentation(Format format, String baseUrl, SegmentBase.SingleSegmentBase segmentBase) {
            super(format, baseUrl, segmentBase.initialization != null ? segmentBase.initialization
                    : new RangedUri(null, 0, C.LENGTH_UNSET));
            this.segmentBase = segmentBase;
        }
    }
}
