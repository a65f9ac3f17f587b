/*
 * Coordinates up to two overlays during playback: one built from the advert marker, which
 * auto-hides and shows a HeadLayout, and one from the content marker, which shows an FmcLayout of
 * recommendations. Player callbacks arrive through the PlayerControls methods and are forwarded to
 * whichever OverlayController exists, each guarded by a null check. Views are built lazily on the
 * first non-advert position update, then each overlay decides from the position whether its view
 * is attached. The video size, item list and current item are kept here so views can be built or
 * rebuilt later. Most view changes are posted to the main looper.
 */
package pl.prinodex.fmcmodule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import pl.prinodex.adapter.advert.BreakMarker;
import pl.prinodex.adapter.advert.model.PlaybackState;
import pl.prinodex.config.PlayerControls;

public class FmcController implements PlayerControls {

    private OverlayController advertController, contentController;
    private Context context;
    private HeadLayout headLayout;

    private FmcLayout fmcLayout;

    private int videoWidth, videoHeight;

    private List<PlaybackState> items;
    private PlaybackState currentItem;

    /**
     * A null marker leaves that overlay absent, and every forwarding method then skips it. The
     * advert overlay is built with auto-hide on, while the content overlay uses the one-argument
     * constructor, which starts it in the hidden state.
     */
    public FmcController(Context context, BreakMarker advertConfig, BreakMarker contentConfig, List<PlaybackState> items, PlaybackState currentItem) {
        this.context = context;
        if (advertConfig != null) {
            advertController = new OverlayController(advertConfig, true);
        }
        if (contentConfig != null) {
            contentController = new OverlayController(contentConfig);
        }
        this.items = items;
        this.currentItem = currentItem;
    }

    /**
     * Only the content overlay receives the item listener; the overlay stores it and hands it to
     * its view on the next attach.
     */
    public void setItemListener(ItemListener listener) {
        if (contentController != null) {
            contentController.setItemListener(listener);
        }
    }

    @Override
    public void onPositionChanged(int position, boolean advert) {
        if (advert) {
            releaseControllers();
        } else {
            createLayouts();
            if (advertController != null) {
                advertController.onProgress(position);
            }
            if (contentController != null) {
                contentController.onProgress(position);
            }
        }
    }

    private void releaseControllers() {
        if (advertController != null) {
            advertController.hideAsync();
        }
        if (contentController != null) {
            contentController.hideAsync();
        }
    }

    @Override
    public void setListener(PlayerControls.PlayerListener playerCallback) {
        if (advertController != null) {
            advertController.setPlayerListener(playerCallback);
        }
        if (contentController != null) {
            contentController.setPlayerListener(playerCallback);
        }
    }

    @Override
    public void setTextListener(TextChangeListener listener) {

    }

    @Override
    public void release() {
        // Hiding is posted to the main looper, so the views change only when the queue runs, after
        // this call has returned.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (advertController != null) {
                    advertController.hide();
                }
                if (contentController != null) {
                    contentController.hide();
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (advertController != null) {
            advertController.updateVisibility(enabled);
        }
        if (contentController != null) {
            contentController.updateVisibility(enabled);
        }
    }

    @Override
    public void hideControls() {
        // Stops the next-item countdown before the layout reference is dropped. The head layout is
        // kept, but with both controllers null, createLayouts and every forwarding method do
        // nothing afterwards.
        if (fmcLayout != null) {
            fmcLayout.releaseRecoView();
        }
        fmcLayout = null;
        advertController = null;
        contentController = null;
        advertController = null;
    }

    /**
     * Each view is built at most once, and only when its controller exists. Attaching pushes the
     * listeners the controller already stored into the new view.
     */
    void createLayouts() {
        if (headLayout == null && advertController != null) {
            // The provider reads the fields on every call, so after setSize(1920, 1080) it returns
            // {1920, 1080} even for a layout built earlier.
            headLayout = new HeadLayout(context, new SizeProvider() {
                @Override
                public int[] getSize() {
                    return new int[]{videoWidth, videoHeight};
                }
            }, advertController.getConfig());
            advertController.attach(headLayout);
        }
        if (fmcLayout == null && contentController != null) {
            fmcLayout = new FmcLayout(context, items, currentItem);
            contentController.attach(fmcLayout);
        }
    }

    @Override
    public void setTimeListener(TimeListener listener) {
        if (contentController != null) {
            contentController.setEventListener(listener);
        }
        if (advertController != null) {
            advertController.setEventListener(listener);
        }
    }

    @Override
    public void showControls() {
    }

    @Override
    public void setSize(int width, int height) {
        // Only stores the size; HeadLayout reads it when built and in updateTopMargin.
        videoWidth = width;
        videoHeight = height;
    }

    @Override
    public void setTitle(String title) {

    }

    /**
     * Builds a fresh FmcLayout on the main looper and attaches it, which replaces the content
     * overlay's previous view. With a non-null item the new layout shows two thumbnails plus a
     * next-item tile instead of three thumbnails.
     */
    public void setCurrentItem(final PlaybackState item) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                currentItem = item;
                fmcLayout = null;
                fmcLayout = new FmcLayout(context, items, item);
                if (contentController != null) {
                    contentController.attach(fmcLayout);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Same rebuild as setCurrentItem, keeping the stored current item but using the new list.
     */
    public void updateItems(final List<PlaybackState> items) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                FmcController.this.items = items;
                fmcLayout = null;
                fmcLayout = new FmcLayout(context, items, currentItem);
                if (contentController != null) {
                    contentController.attach(fmcLayout);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Contract for views an OverlayController can attach. The overlay calls updateTopMargin just
     * before asking the player to attach the view.
     */
    interface PlayerView {
        void setListener(PlayerControls.PlayerListener callback);
        void setTimeListener(PlayerControls.TimeListener listener);
        void setItemListener(ItemListener listener);
        void updateTopMargin();
    }

    /**
     * Returns {width, height}; HeadLayout reads index 1 to place itself.
     */
    interface SizeProvider {
        int[] getSize();
    }

}
