/*
 * Stand-in for the Gemius SDK stream program event data (com.gemius.sdk.stream.EventProgramData):
 * analytics stand-in holding the values the app sets; nothing is sent.
 */
package com.gemius.sdk.stream;

public class EventProgramData {

    private Boolean autoPlay;
    private Integer partID;

    public void setAutoPlay(Boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setPartID(Integer partID) {
        this.partID = partID;
    }

    @Override
    public String toString() {
        return "autoPlay=" + autoPlay + " partID=" + partID;
    }
}
