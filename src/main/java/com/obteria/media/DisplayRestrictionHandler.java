package com.obteria.media;

/**
 * Handles display-restriction callbacks for a player. An enforced event, or a changed event while
 * DisplayMonitor reports a restricted display, marks the player restricted, turns on integrated
 * DRM and pauses the engine if there is one. Any exception in those steps clears the player's
 * engine and replaces the event with EXTERNAL_DISPLAY_RESTRICTION_FAILURE, carrying the exception
 * text. Other event types are forwarded unchanged.
 */
class DisplayRestrictionHandler extends ReadCallbackBase {
    final MediaEventListener callback;
    final ActiveCloakMediaPlayer player;

    DisplayRestrictionHandler(ActiveCloakMediaPlayer player2, MediaEventListener eventHandler) {
        this.player = player2;
        this.callback = eventHandler;
    }

    @Override
    public void onRead(long msmct, MediaEventType eventType, MediaContext data, PlaybackStatus status) {
        // Enforcement turns on integrated DRM and pauses the engine; any exception drops the
        // engine and reports a failure event instead.
        if (eventType == MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_ENFORCED) {
            try {
                this.player.displayRestricted = true;
                this.player.displayRestrictedState = true;
                if (this.player.engine != null) {
                    PlayerEngine.setIntegratedDrm(this.player.displayRestrictedState);
                    this.player.engine.pause();
                }
            } catch (Exception e) {
                this.player.engine = null;
                eventType = MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_FAILURE;
                status = new PlaybackStatus(0, 0, 0, 0, e.toString());
            }
        }
        else if (eventType == MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_CHANGED) {
            try {
                // Without a restricted display, the CHANGED event is forwarded unchanged by the
                // final call.
                if (DisplayMonitor.getInstance().hasRestrictedDisplay()) {
                    this.player.displayRestricted = true;
                    this.player.displayRestrictedState = true;
                    if (this.player.engine != null) {
                        PlayerEngine.setIntegratedDrm(this.player.displayRestrictedState);
                        this.player.engine.pause();
                    }
                    // In the restricted case the listener receives two events: CHANGED here, then
                    // ENFORCED from the final call with the same status values.
                    this.callback.onEvent(eventType, status.getErrorCode(), status.getResult(), status.getExtra(), status.getMessage());
                    eventType = MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_ENFORCED;
                }
            } catch (Exception e2) {
                this.player.engine = null;
                eventType = MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_FAILURE;
                status = new PlaybackStatus(0, 0, 0, 0, e2.toString());
            }
        }
        // The status is the original one unless an exception replaced it with a failure status.
        this.callback.onEvent(eventType, status.getErrorCode(), status.getResult(), status.getExtra(), status.getMessage());
    }
}
