/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): AdaptationSet of a DASH manifest.
 */
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.Collections;
import java.util.List;

public class AdaptationSet {

    public static final int ID_UNSET = -1;

    public final int id;
    /** A C.TRACK_TYPE_* value. */
    public final int type;
    public final List<Representation> representations;

    public AdaptationSet(int id, int type, List<Representation> representations) {
        this.id = id;
        this.type = type;
        this.representations = Collections.unmodifiableList(representations);
    }
}
