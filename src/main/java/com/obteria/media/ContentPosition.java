/*
 * Mutable pair of a content id and a playback position. It starts as an empty id and position 0
 * when built without arguments.
 */
package com.obteria.media;

class ContentPosition {
    private String contentId = "";
    private long position = 0;

    ContentPosition() {
    }

    ContentPosition(String mediaSource, long mediaBookmark) {
        this.contentId = mediaSource;
        this.position = mediaBookmark;
    }

    String getContentId() {
        return this.contentId;
    }

    void setPosition(long bookmark) {
        this.position = bookmark;
    }

    void setContentId(String source) {
        this.contentId = source;
    }

    long getPosition() {
        return this.position;
    }
}
