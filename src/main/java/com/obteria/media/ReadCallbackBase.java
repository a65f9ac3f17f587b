/*
 * Subclasses implement onRead. dispatchRead converts an integer event code with
 * MediaEventType.fromCode before calling onRead, and it swallows any exception from the conversion
 * or from onRead.
 */
package com.obteria.media;

abstract class ReadCallbackBase {

    abstract void onRead(long position, MediaEventType eventType, MediaContext context, PlaybackStatus status);

    void dispatchRead(long position, int eventTypeCode, MediaContext context, PlaybackStatus status) {
        try {
            onRead(position, MediaEventType.fromCode(eventTypeCode), context, status);
        } catch (Exception e){

        }
    }
}
