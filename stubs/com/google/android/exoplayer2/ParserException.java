/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): ParserException,
 * thrown by the DASH manifest parser for input that is not a media presentation description.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public class ParserException extends IOException {

    public ParserException(String message) {
        super(message);
    }

    public ParserException(Throwable cause) {
        super(cause);
    }
}
