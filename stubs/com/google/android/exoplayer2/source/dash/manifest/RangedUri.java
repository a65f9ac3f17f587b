/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): RangedUri, a byte range of a
 * URI that may be relative to the representation's base URL.
 */
package com.google.android.exoplayer2.source.dash.manifest;

import com.google.android.exoplayer2.util.UriUtil;

public final class RangedUri {

    public final long start;
    /** C.LENGTH_UNSET when the range runs to the end. */
    public final long length;

    private final String referenceUri;

    public RangedUri(String referenceUri, long start, long length) {
        this.referenceUri = referenceUri == null ? "" : referenceUri;
        this.start = start;
        this.length = length;
    }

    public String resolveUriString(String baseUri) {
        return UriUtil.resolve(baseUri, referenceUri);
    }
}
