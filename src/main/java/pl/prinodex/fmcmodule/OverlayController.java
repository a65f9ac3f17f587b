/*
 * Decides when one overlay view is on screen. It holds a BreakMarker and a single attached
 * PlayerView, forwards the stored listeners into each newly attached view, and on each position
 * update asks the player listener to attach or detach the view depending on whether the position
 * lies inside the marker's window. During advert streams the view is hidden instead. A one-shot
 * 5-second timer, started on the first attach, sets the hidden flag. updateVisibility acts only
 * once that flag is set. onProgress and updateVisibility read the stream type from the player
 * listener, so setPlayerListener must come first.
 */
package pl.prinodex.fmcmodule;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import pl.prinodex.adapter.advert.BreakMarker;
import pl.prinodex.config.PlayerControls;

public class OverlayController {
    private BreakMarker config;
    private PlayerControls.TimeListener eventListener;
    private boolean autoHide;
    private boolean hidden;
    private FmcController.PlayerView view;
    private PlayerControls.PlayerListener playerListener;
    private ItemListener itemListener;

    private boolean timerStarted;

    // after 5 seconds marks the overlay as hidden and hides an auto-hiding view
    private CountDownTimer hideTimer = new CountDownTimer(5000, 5000) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            hidden = true;
            if (autoHide && view != null && view instanceof View) {
                ((View)view).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Content overlays start hidden with auto-hide off, so updateVisibility can act on them right
     * away.
     */
    OverlayController(BreakMarker config) {
        this.config = config;
        this.hidden = true;
    }

    /**
     * Here the hidden flag starts false and becomes true only when the hide timer fires.
     */
    OverlayController(BreakMarker config, boolean isAdvert) {
        this.config = config;
        this.autoHide = isAdvert;
    }

    BreakMarker getConfig() {
        return config;
    }

    void setPlayerListener(PlayerControls.PlayerListener callback) {
        // Also pushes the listener into the current view, so it does not matter whether this is
        // called before or after attach.
        playerListener = callback;
        if (view != null) {
            view.setListener(playerListener);
        }
    }

    /**
     * Attach a player view to this overlay.
     * Last attach remains the only alive, no multiple player views per overlay here.
     * */
    public void attach(FmcController.PlayerView view) {
        this.view = view;
        if (this.view != null) {
            this.view.setListener(playerListener);
            this.view.setTimeListener(eventListener);
            this.view.setItemListener(itemListener);
        }
    }

    void onProgress(int pos) {
        // In advert streams the view is hidden on the main looper and no window check runs.
        if (playerListener.getConfig().streamType == PlayerControls.StreamType.ADVERT) {
            if (view != null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (view != null ) {
                            ((View) view).setVisibility(View.GONE);
                        }
                    }
                };
                mainHandler.post(myRunnable);
            }
            return;
        }

        if (view == null) {
            return;
        }

        // attach the view inside the marker's time window, detach it outside
        if (pos > config.position / 1000
                && pos + 2 < config.length / 1000
                && ((View) view).getParent() == null) {
            // Example: marker position 30000 and length 60000 give the window 30..60, so positions
            // 31 to 57 attach the view (31 > 30 and 57 + 2 < 60). The parent check keeps an
            // already-attached view from being attached again.
            view.updateTopMargin();
            if (playerListener != null) {
                playerListener.attachView((View) view);
            }
            // Only the first attach starts the timer; later attaches do not restart it.
            startHideTimer();
        }

        else if ((pos <= config.position / 1000
                || pos + 2 >= config.length / 1000)
                && ((View) view).getParent() != null) {
            // Position 30 or 58 in the example above falls outside the window, so an attached view
            // is removed.
            if (playerListener != null) {
                playerListener.detachView((View) view);
            }
        }


    }

    void startHideTimer() {
        // The flag makes the 5-second countdown happen only once per controller.
        if (!timerStarted) {
            hideTimer.start();
            timerStarted = true;
        }
    }

    void updateVisibility(boolean enabled) {
        // Acts only after the overlay has been marked hidden and outside advert streams. An
        // auto-hide overlay with enabled false goes GONE; in every other case the view becomes
        // VISIBLE.
        if (view != null && hidden && playerListener.getConfig().streamType != PlayerControls.StreamType.ADVERT) {
            if (autoHide && !enabled) {
                ((View) view).setVisibility(View.GONE);
            } else {
                ((View) view).setVisibility(View.VISIBLE);
            }
        }
    }

    void hide() {
        // Changes the view directly, so it must run on the main thread; FmcController.release
        // posts it there.
        if (view != null) {
            ((View) view).setVisibility(View.GONE);
        }
    }

    void setEventListener(PlayerControls.TimeListener listener) {
        // Only stored here; it reaches a view on the next attach, unlike setPlayerListener.
        this.eventListener = listener;
    }

    void setItemListener(ItemListener listener) {
        itemListener = listener;
    }

    void hideAsync() {
        // Same as hide but posted to the main looper, for callers that may not be on it.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    ((View) view).setVisibility(View.GONE);
                }
            }
        };
        mainHandler.post(myRunnable);

    }
}
