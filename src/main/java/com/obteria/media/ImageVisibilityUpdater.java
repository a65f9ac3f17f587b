/*
 * Shows or hides the owner's image overlay from its current overlay params: the view is made
 * VISIBLE only when the video codec entry is "0", otherwise its bitmap is cleared and it is set
 * INVISIBLE. Because it changes a View, it has to run on the thread that created that view, and
 * any exception thrown along the way is swallowed.
 */
package com.obteria.media;

import android.view.View;
import android.widget.ImageView;

import java.util.Map;

class ImageVisibilityUpdater implements Runnable {

    /**
     * Supplies both the overlay params and the imageOverlayView that each run reads and updates.
     */
    final ObteriaPlayerEngine owner;

    ImageVisibilityUpdater (ObteriaPlayerEngine owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            Map<String, String> overlayParams = owner.getOverlayParams();
            // Starts at INVISIBLE, so only the codec "0" branch has to switch it to VISIBLE.
            int visibility = View.INVISIBLE;
            ImageView view;
            // A null map, a missing key or any value other than "0" all lead to the hidden state.
            if (overlayParams != null && overlayParams.get(PlayerEngine.videoCodecKey) != null) {
                if (overlayParams.get(PlayerEngine.videoCodecKey).equals("0")) {
                    view = owner.imageOverlayView;
                    visibility = View.VISIBLE;
                } else {
                    // The bitmap is dropped before the view is hidden, so the hidden view holds no
                    // image.
                    owner.imageOverlayView.setImageBitmap(null);
                    view = owner.imageOverlayView;
                }
            } else {
                owner.imageOverlayView.setImageBitmap(null);
                view = owner.imageOverlayView;
            }
            view.setVisibility(visibility);
        } catch (Exception e) { }
    }
}
