package com.obteria.media;

class ApiReadyAdapter implements ObteriaAndroidPlayerAPI.SeekCompleteListener {
    final ObteriaPlayerEngine engine;

    ApiReadyAdapter(ObteriaPlayerEngine playerEngine) {
        this.engine = playerEngine;
    }

    @Override
    public void onSeekComplete(ObteriaAndroidPlayerAPI player) {
        // A pending state of 2 resets the engine and 1 resumes it; either way onStart fires only
        // once, then the pending state is cleared.
        engine.prepared = true;

        if (!engine.captionsEnabled) {
            if (engine.playbackState == 2) {
                engine.reset();

                if (!engine.playing) {
                    engine.playing = true;
                    engine.eventListener.onStart();
                }
            }
            else if (engine.playbackState == 1) {
                engine.resume();

                if (!engine.playing) {
                    engine.playing = true;
                    engine.eventListener.onStart();
                }
            }

            engine.playbackState = 0;

            // With the integrated DRM flag off, the method returns here; when it is on, the engine
            // is paused and then resumed.
            if (!PlayerEngine.integratedDrmFlag) {
                return;
            }

            engine.pause();
        }

        // Reached at once when captions are enabled, and after the pause when the integrated DRM
        // flag is set.
        engine.resume();
    }
}
