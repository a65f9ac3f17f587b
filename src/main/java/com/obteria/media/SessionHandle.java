package com.obteria.media;

/**
 * Empty type passed as the handle argument of session commands.
 */
class SessionHandle {
    SessionHandle() {
    }
}
