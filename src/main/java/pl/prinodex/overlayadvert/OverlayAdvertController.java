/*
 * Schedules overlay adverts on top of the player from playback position updates. setAdverts keeps
 * a private list of playable adverts, and each position change scans it for one whose offset has
 * passed; a shown advert is attached through the player listener as an OverlayView. Adverts move
 * from WAIT to ON_AIR here and to SHOWN in the view, after which a later position update drops
 * them. setListener must be called before positions arrive, since both scanning and attaching go
 * through the listener.
 */
package pl.prinodex.overlayadvert;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.ads.breaks.Ad;
import pl.prinodex.config.PlayerControls;

public class OverlayAdvertController implements PlayerControls {
    private float ratio = 0.0f;
    private List<Ad> adverts;
    private Context context;
    private PlayerControls.PlayerListener listener;
    private OverlayView overlay;
    private int viewWidth;
    private int viewHeight;

    public OverlayAdvertController(Context context) {
        this.context = context;
    }

    @Override
    public void onPositionChanged(int positionMs, boolean advert) {
        showNextAdvert(positionMs);
    }

    @Override
    public void setListener(PlayerControls.PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void setTimeListener(TimeListener timeListener) {
    }

    @Override
    public void setTextListener(TextChangeListener textListener) {
    }

    @Override
    public void release() {
    }

    @Override
    public void setEnabled(boolean isEnabled) {
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setAdverts(List<Ad> adverts) {
        if (adverts == null)
            return;
        // A fresh filtered copy means later removals never touch the caller's list; a null
        // argument keeps the previous list.
        this.adverts = new ArrayList<>();
        for (Ad ad : adverts) {
            if (ad.isPlayable())
                this.adverts.add(ad);
        }
    }

    @Override
    public void setSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * Adverts are checked in list order. The first passed one in WAIT is shown and ends the scan,
     * and one in ON_AIR also ends it, so only one overlay is up at a time. SHOWN adverts are noted
     * and the last one seen is removed after the loop, so the list is not modified during
     * iteration. Example: with offsets 5000 and 20000, position 6000 shows the first; once it is
     * closed, the next update removes it.
     */
    private void showNextAdvert(int positionMs) {
        if (adverts == null || listener.getConfig().streamType == PlayerControls.StreamType.ADVERT)
            return;
        int index = -1;
        for (Ad a : adverts) {
            if (a.getOffset() < positionMs) {
                switch (a.getState()) {
                    case WAIT:
                        showAdvert(a);
                        a.setState(Ad.AdState.ON_AIR);
                        return;
                    case ON_AIR:
                        return;
                    case SHOWN:
                        index = adverts.indexOf(a);
                        break;
                }
            }
        }
        if (index != -1)
            adverts.remove(index);
    }

    private void showAdvert(Ad ad) {
        overlay = new OverlayView(context, ad, ratio, new OverlayView.Listener() {
            @Override
            public void onClose() {
                // Detaches whichever overlay the field holds at close time, which is the most
                // recently created one.
                listener.detachView(overlay);
            }

            @Override
            public int[] getPosition() {
                return new int[]{viewWidth, viewHeight};
            }
        });
        if (overlay.getParent() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            overlay.setLayoutParams(params);
            overlay.trackImpression();
            listener.attachView(overlay);
        }
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void showControls() {
    }

    @Override
    public void hideControls() {
    }
}
