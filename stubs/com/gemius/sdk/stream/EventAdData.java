/*
 * Stand-in for the Gemius SDK stream ad event data (com.gemius.sdk.stream.EventAdData): analytics
 * stand-in holding the values the app sets; nothing is sent.
 */
package com.gemius.sdk.stream;

public class EventAdData {

    private Integer adPosition;
    private Integer breakSize;

    public void setAdPosition(Integer adPosition) {
        this.adPosition = adPosition;
    }

    public void setBreakSize(Integer breakSize) {
        this.breakSize = breakSize;
    }

    @Override
    public String toString() {
        return "adPosition=" + adPosition + " breakSize=" + breakSize;
    }
}
