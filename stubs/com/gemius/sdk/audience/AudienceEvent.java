/*
 * Stand-in for the Gemius SDK audience event (com.gemius.sdk.audience.AudienceEvent): analytics
 * stand-in. sendEvent() records the event type in memory (see getSentEvents) and sends nothing.
 */
package com.gemius.sdk.audience;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudienceEvent extends BaseEvent {

    private static final List<EventType> SENT = Collections.synchronizedList(new ArrayList<EventType>());

    public AudienceEvent(Context context) {
    }

    public void sendEvent() {
        SENT.add(eventType);
    }

    /** Stand-in only: the event types recorded by sendEvent, oldest first. */
    public static List<EventType> getSentEvents() {
        synchronized (SENT) {
            return new ArrayList<EventType>(SENT);
        }
    }
}
