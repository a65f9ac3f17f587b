package com.obteria.media;

class ApiReadyAdapter implements ObteriaAndroidPlayerAPI.SeekCompleteListener {
    final ObteriaPlayerEngine engine;

    ApiReadyAdapter(ObteriaPlayerEngine playerEngine) {
        this.engine = playerEngine;
    }

    @Override
    public void onSeekComplete(ObteriaAndroidPlayerAPI player) {
        // A pending state of 2 plays the engine and 1 pauses it; either way onStart fires only
        // once, then the pending state is cleared.
        engine.prepared = true;

        if (!engine.captionsEnabled) {
            if (engine.pendingState == 2) {
                engine.play();

                if (!engine.playing) {
                    engine.playing = true;
                    engine.eventListener.onStart();
                }
            }
            else if (engine.pendingState == 1) {
                engine.pause();

                if (!engine.playing) {
                    engine.playing = true;
                    engine.eventListener.onStart();
                }
            }

            engine.pendingState = 0;

            // With the integrated DRM flag off, the method returns here; when it is on, the engine
            // is resumed and then paused.
            if (!PlayerEngine.integratedDrmFlag) {
                return;
            }

            engine.resume();
        }

        // Reached at once when captions are enabled, and after the resume when the integrated DRM
        // flag is set.
        engine.pause();
    }
}
