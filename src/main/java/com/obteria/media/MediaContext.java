package com.obteria.media;

/**
 * Empty type passed as the data argument of read callbacks.
 */
class MediaContext {
    MediaContext() {
    }
}
