/*
 * Stand-in for the Gemius SDK stream player (com.gemius.sdk.stream.Player): analytics stand-in.
 * Every program, ad and event the app reports is recorded in memory as one line of text (see
 * getRecordedEvents); nothing is sent over the network.
 */
package com.gemius.sdk.stream;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Player {

    public enum EventType {
        PLAY,
        PAUSE,
        SEEK,
        CHANGE_QUAL,
        CHANGE_VOL,
        BREAK,
        COMPLETE,
        CLOSE,
        NEXT
    }

    private static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    private final String playerID;
    private final String hitCollectorHost;
    private final String scriptIdentifier;
    private final PlayerData playerData;
    private Context context;

    public Player(String playerID, String hitCollectorHost, String scriptIdentifier, PlayerData playerData) {
        this.playerID = playerID;
        this.hitCollectorHost = hitCollectorHost;
        this.scriptIdentifier = scriptIdentifier;
        this.playerData = playerData;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void newProgram(String programID, ProgramData programData) {
        record("newProgram " + programID + " {" + programData + "}");
    }

    public void programEvent(String programID, Integer offset, EventType type, EventProgramData data) {
        record("programEvent " + programID + " " + offset + " " + type + " {" + data + "}");
    }

    public void newAd(String adID, AdData adData) {
        record("newAd " + adID + " {" + adData + "}");
    }

    public void adEvent(String programID, String adID, Integer offset, EventType type, EventAdData data) {
        record("adEvent " + programID + " " + adID + " " + offset + " " + type + " {" + data + "}");
    }

    private void record(String line) {
        RECORDED.add(playerID + ": " + line);
    }

    /** Stand-in only: the lines recorded by every player, oldest first. */
    public static List<String> getRecordedEvents() {
        synchronized (RECORDED) {
            return new ArrayList<String>(RECORDED);
        }
    }
}
