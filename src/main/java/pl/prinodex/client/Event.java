/*
 * Describes one playback event as a set of optional fields filled through the nested Builder and
 * serialized by toJson(), which EventSender extends with client and device data before posting. A
 * builder creates its Event, and with it the random UUID id, as soon as the builder itself is
 * created. Each setter writes straight into that object, and build() returns it. Only id is put
 * unconditionally; every other field is a boxed or reference type, so leaving it unset keeps it
 * out of the JSON.
 */
package pl.prinodex.client;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * One playback event. Every event gets its own id when built; the next event of the same playback
 * points back to it through previousEventId.
 */
public class Event {

    /**
     * Serialized by its constant name; for example, BEGIN_PREROLL becomes the string
     * "BEGIN_PREROLL".
     */
    public enum EventType {
        BEGIN, TRY, BEGIN_PREROLL, END_PREROLL, BEGIN_MIDROLL, END_MIDROLL, BEGIN_POSTROLL, END_POSTROLL,
        CHANGE_QUALITY, BEGIN_DRM, CYCLE, STOP, SEEK, PAUSE, END
    }

    public enum VideoType {
        LIVE, VOD
    }

    /**
     * Random UUID string assigned in the constructor with no setter; it is the value
     * EventSender.sendEvent returns so the next event can be chained to it.
     */
    private String id;
    private EventType eventType;
    private Integer limit;
    private Integer maxRetries;
    private Float percentage;
    private Integer duration;
    private VideoType videoType;
    private String previousEventId;
    private String name;
    private String profileId;
    private String sessionId;
    private String accessToken;
    private String deviceId;
    private Integer timeout;
    private String tag2;

    /**
     * Private, so an Event exists only through Builder; because the builder's field initializer
     * calls this, the id is fixed when new Builder() runs, not at build().
     */
    private Event() {
        this.id = UUID.randomUUID().toString();
    }

    public String getId() {
        return id;
    }

    public EventType getEventType() {
        return eventType;
    }

    /**
     * Fields that were not set (null) are left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.putOpt("eventType", eventType != null ? eventType.name() : null);
        json.putOpt("limit", limit);
        json.putOpt("maxRetries", maxRetries);
        // org.json rejects a NaN or infinite number with JSONException, which sendEvent catches
        // and turns into a null result.
        json.putOpt("percentage", percentage);
        json.putOpt("duration", duration);
        json.putOpt("videoType", videoType != null ? videoType.name() : null);
        json.putOpt("previousEventId", previousEventId);
        json.putOpt("name", name);
        json.putOpt("profileId", profileId);
        json.putOpt("sessionId", sessionId);
        json.putOpt("accessToken", accessToken);
        json.putOpt("deviceId", deviceId);
        json.putOpt("timeout", timeout);
        json.putOpt("tag2", tag2);
        return json;
    }

    public static class Builder {
        /**
         * The single instance every setter writes to; calls made after build() still change the
         * Event that was returned.
         */
        private Event event = new Event();

        public Builder eventType(EventType eventType) {
            event.eventType = eventType;
            return this;
        }

        public Builder limit(Integer limit) {
            event.limit = limit;
            return this;
        }

        public Builder maxRetries(Integer maxRetries) {
            event.maxRetries = maxRetries;
            return this;
        }

        public Builder percentage(Float percentage) {
            event.percentage = percentage;
            return this;
        }

        public Builder duration(Integer duration) {
            event.duration = duration;
            return this;
        }

        public Builder videoType(VideoType videoType) {
            event.videoType = videoType;
            return this;
        }

        public Builder previousEventId(String previousEventId) {
            event.previousEventId = previousEventId;
            return this;
        }

        public Builder name(String name) {
            event.name = name;
            return this;
        }

        public Builder profileId(String profileId) {
            event.profileId = profileId;
            return this;
        }

        public Builder sessionId(String sessionId) {
            event.sessionId = sessionId;
            return this;
        }

        public Builder accessToken(String accessToken) {
            event.accessToken = accessToken;
            return this;
        }

        public Builder deviceId(String deviceId) {
            event.deviceId = deviceId;
            return this;
        }

        public Builder timeout(Integer timeout) {
            event.timeout = timeout;
            return this;
        }

        public Builder tag2(String tag2) {
            event.tag2 = tag2;
            return this;
        }

        /**
         * Returns that same object without checks, so an event with no eventType is accepted and
         * simply lacks that key.
         */
        public Event build() {
            return event;
        }
    }
}
