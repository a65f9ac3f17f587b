/*
 * Stand-in for the Gemius SDK stream ad data (com.gemius.sdk.stream.AdData): analytics stand-in
 * holding the values the app sets; nothing is sent.
 */
package com.gemius.sdk.stream;

public class AdData {

    private Integer duration;

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "duration=" + duration;
    }
}
