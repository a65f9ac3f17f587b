/*
 * Stand-in for the Gemius SDK stream player data (com.gemius.sdk.stream.PlayerData): analytics
 * stand-in holding the values the app sets; nothing is sent.
 */
package com.gemius.sdk.stream;

public class PlayerData {

    private String resolution;
    private Integer volume;

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setVolume(Integer volume) {
        this.volume = volume;
    }

    @Override
    public String toString() {
        return "resolution=" + resolution + " volume=" + volume;
    }
}
