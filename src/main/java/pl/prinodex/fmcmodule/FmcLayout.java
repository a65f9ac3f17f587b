/*
 * Recommendation overlay for content playback. It inflates its layout and puts a RecoView into the
 * images container: three thumbnails, or two thumbnails plus a next-item tile when a current item
 * exists. Label and close-button visibility follow from whether items and a current item are
 * present. The internal FmcListener links RecoView and NextMaterial events to the outer listeners:
 * when autoplay ends, this view is detached and the next item requested, and a thumbnail tap
 * reports the selection. OverlayController supplies those listeners through the PlayerView setters
 * on attach.
 */
package pl.prinodex.fmcmodule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import pl.prinodex.adapter.advert.model.PlaybackState;
import pl.prinodex.config.PlayerControls;

public class FmcLayout extends RelativeLayout implements FmcController.PlayerView {
    private LinearLayout imagesContainer;
    private ImageButton closeButton;
    private RecoView recoView;

    private PlayerControls.PlayerListener playerCallback;
    private static final int MAX_RECOMMENDATIONS = 3;
    private PlaybackState currentItem;
    private List<PlaybackState> items;
    private ItemListener listener;

    private TextView watchAlsoLabel, nextLabel;

    /**
     * initViews must run first because refreshVisibility uses the labels, the close button and
     * recoView that it creates.
     */
    public FmcLayout(Context context, List<PlaybackState> items, PlaybackState currentItem) {
        super(context);
        this.items = items;
        this.currentItem = currentItem;
        initViews();
        refreshVisibility();
    }

    /**
     * Examples: with no current item and three items, the next label and close button hide and the
     * thumbnails show at once. With a current item, the thumbnails stay invisible (RecoView
     * creates them that way) until the close button is pressed. With no items, "watch also" stays
     * hidden.
     */
    void refreshVisibility() {
        if (items == null || items.size() == 0) {
            watchAlsoLabel.setVisibility(INVISIBLE);
        }
        if (currentItem == null) {
            nextLabel.setVisibility(INVISIBLE);
            closeButton.setVisibility(INVISIBLE);
        }
        if (currentItem == null && items != null && !items.isEmpty()) {
            watchAlsoLabel.setVisibility(VISIBLE);
            recoView.showThumbnails();
        }
        // Pressing close reveals the "watch also" label, removes the button, stops the countdown
        // and shows the thumbnails.
        closeButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        internalListener.showWatchAlso();
                        closeButton.setVisibility(GONE);
                        if (recoView != null) {
                            recoView.hideNextMaterial();
                            recoView.showThumbnails();
                        }
                    }
                }
        );
    }

    void initViews() {
        // Inflated with attachToRoot false and then added by hand, so this layout is the parent.
        View v = LayoutInflater.from(getContext()).inflate(R2.LayoutIds.fmc_layout, this, false);
        addView(v);

        imagesContainer = v.findViewById(R2.ViewIds.images_container);
        closeButton = v.findViewById(R2.ViewIds.autoplay_close);
        watchAlsoLabel = v.findViewById(R2.ViewIds.reco_watch_also);
        nextLabel = v.findViewById(R2.ViewIds.reco_next);

        // Starts hidden; refreshVisibility or the close button may show it later.
        watchAlsoLabel.setVisibility(INVISIBLE);

        // One slot goes to the next-item tile when a current item exists: 3 - 1 = 2 thumbnails
        // plus that tile, or 3 thumbnails without one.
        int count = MAX_RECOMMENDATIONS - (currentItem != null ? 1 : 0);

        recoView = new RecoView(getContext(), items, count, currentItem);
        recoView.setInternalListener(internalListener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        recoView.setLayoutParams(params);
        imagesContainer.addView(recoView);
        imagesContainer.setWeightSum(100.0f);

        LayoutParams paramsRelative = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsRelative.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        setLayoutParams(paramsRelative);
    }

    @Override
    public void updateTopMargin() {
        if (recoView != null) {
            recoView.startNextAutoplay();
        }
    }

    @Override
    public void setListener(PlayerControls.PlayerListener playerCallback) {
        this.playerCallback = playerCallback;
    }

    @Override
    public void setTimeListener(PlayerControls.TimeListener listener) {

    }

    @Override
    public void setItemListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Stops the countdown and drops the reference, so later internal callbacks skip the RecoView.
     */
    public void releaseRecoView() {
        if (recoView != null) {
            recoView.hideNextMaterial();
        }
        recoView = null;
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * initViews hands it to RecoView.
     */
    private FmcListener internalListener = new FmcListener() {
        @Override
        public void showWatchAlso() {
            watchAlsoLabel.setVisibility(VISIBLE);
        }

        @Override
        public void onAutoplayFinished() {
            playerCallback.detachView(FmcLayout.this);
            if (listener != null) {
                listener.onNextItem(currentItem);
                if (recoView != null) {
                    recoView.hideNextMaterial();
                }
            }
        }

        @Override
        public void onRecoClicked(PlaybackState item) {
            if (listener != null) {
                listener.onItemSelected(item);
                if (recoView != null) {
                    recoView.hideNextMaterial();
                }
            }
        }
    };

    /**
     * Callbacks from RecoView and NextMaterial back into the owning layout.
     */
    interface FmcListener {
        void showWatchAlso();
        void onRecoClicked(PlaybackState item);
        void onAutoplayFinished();
    }
}
