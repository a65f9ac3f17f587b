/*
 * Stand-in for the Gemius SDK base audience event (com.gemius.sdk.audience.BaseEvent): analytics
 * stand-in holding the event type; nothing is sent.
 */
package com.gemius.sdk.audience;

public abstract class BaseEvent {

    public enum EventType {
        FULL_PAGEVIEW,
        PARTIAL_PAGEVIEW
    }

    protected EventType eventType;

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }
}
