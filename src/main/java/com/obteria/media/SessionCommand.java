package com.obteria.media;

/**
 * Abstract command run with a session handle and two strings. executeQuietly discards any
 * PlayerException.
 */
abstract class SessionCommand {
    abstract void execute(SessionHandle sessionHandle, String str, String str2) throws PlayerException;

    SessionCommand() {
    }

    void executeQuietly(SessionHandle sessionHandle, String str, String str2) {
        try {
            execute(sessionHandle, str, str2);
        } catch (PlayerException e) {
        }
    }
}
