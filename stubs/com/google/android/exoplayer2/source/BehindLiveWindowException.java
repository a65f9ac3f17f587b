/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): BehindLiveWindowException.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {

    public BehindLiveWindowException() {
        super();
    }
}
