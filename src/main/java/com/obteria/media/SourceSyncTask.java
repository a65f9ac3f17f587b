package com.obteria.media;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs every 500 ms on the player's handler. Each run matches the engine's tracks to those the
 * settings report as active at the current position. Tracks in pendingTasks that are no longer
 * active are removed from the engine and from the set, and newly active tracks are added. A
 * PlayerException skips the rest of the run but still reschedules the task.
 */
class SourceSyncTask implements Runnable {
    final ActiveCloakMediaPlayer player;

    SourceSyncTask(ActiveCloakMediaPlayer mediaPlayer) {
        this.player = mediaPlayer;
    }

    @Override
    public void run() {
        try {
            List<TrackInfo> updates = this.player.settings.getActiveTracks(this.player.handle, this.player.getPosition());
            List<TrackInfo> removals = new ArrayList<>();
            for (TrackInfo source : this.player.pendingTasks) {
                if (!updates.contains(source)) {
                    if (this.player.engine != null) {
                        this.player.engine.removeTrack(source);
                    }
                    removals.add(source);
                }
            }
            // Removals are applied after the scan, so pendingTasks is not changed while it is
            // being iterated.
            for (TrackInfo source2 : removals) {
                this.player.pendingTasks.remove(source2);
            }
            for (TrackInfo source3 : updates) {
                if (this.player.pendingTasks.contains(source3)) {
                    continue;
                }
                if (this.player.engine != null) {
                    this.player.engine.addTrack(source3);
                    // A track is recorded only when an engine exists, so without one it is tried
                    // again on the next run.
                    this.player.pendingTasks.add(source3);
                }
            }
        } catch (PlayerException e) {
        }
        this.player.handler.postAtTime(this, SystemClock.uptimeMillis() + 500L);
    }
}
