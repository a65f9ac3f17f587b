package com.obteria.media;

/**
 * The values the native library reports with an event: three numbers whose meaning depends on the
 * event, the event level and a message.
 *
 * <p>Progress events read the numbers as timestamp, position and duration; error events read the
 * same three as error code, result and extra value.
 */
class PlaybackStatus {
    private final int first;
    private final int second;
    private final int third;
    private final int level;
    private final String message;

    PlaybackStatus(int first, int second, int third, int level, String message) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.level = level;
        this.message = message;
    }

    long getTimestamp() {
        return first;
    }

    long getPosition() {
        return second;
    }

    long getDuration() {
        return third;
    }

    long getErrorCode() {
        return first;
    }

    long getResult() {
        return second;
    }

    long getExtra() {
        return third;
    }

    /**
     * Events below the level set with option 18 are not passed to event listeners.
     */
    int getLevel() {
        return level;
    }

    String getMessage() {
        return message;
    }
}
