package com.obteria.media;

/**
 * Polls every 100 ms until the player sets joiningThread. On selected ticks it copies the player's
 * position and duration into lastTimestamp and lastSeek. It then saves them as a bookmark for
 * licenseSourceUrl. A failed save is reported to the player's listener as SET_BOOKMARK_ERROR.
 */
class BookmarkSaveTask implements Runnable {
    final BookmarkManager bsm;
    final ActiveCloakMediaPlayer player;

    BookmarkSaveTask(ActiveCloakMediaPlayer mediaPlayer, BookmarkManager manager) {
        this.player = mediaPlayer;
        this.bsm = manager;
    }

    @Override
    public void run() {
        int tick = 0;
        while (!this.player.joiningThread) {
            try {
                Thread.sleep(100);
                if (tick % (this.player.licenseSourceFlags / 10) != 0) {
                    this.player.lastTimestamp = this.player.getPosition();
                    this.player.lastSeek = this.player.getDuration();
                    int result = 0;
                    int errorCode = 0;
                    try {
                        this.bsm.saveBookmark(this.player.licenseSourceUrl, this.player.lastTimestamp, this.player.lastSeek);
                    } catch (PlayerException e) {
                        errorCode = e.getErrorCode();
                        result = e.getResult();
                    }
                    // A failure is reported only when it carries a non-zero error code and a
                    // listener is set.
                    if (!(errorCode == 0 || this.player.eventListener == null)) {
                        this.player.eventListener.onEvent(MediaEventType.SET_BOOKMARK_ERROR, errorCode, result, 0, "");
                    }
                    tick = 0;
                }
                tick++;
            } catch (Exception e2) {
            }
        }
    }
}
