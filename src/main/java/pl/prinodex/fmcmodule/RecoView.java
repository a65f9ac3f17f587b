/*
 * Horizontal strip of recommendation tiles: count rounded thumbnails for the first items, plus an
 * optional NextMaterial tile, inside an inner LinearLayout whose weights sum to 100 so all tiles
 * share the width equally. All thumbnails use one aspect ratio, and they start invisible until
 * showThumbnails. Tapping a thumbnail stops the next-item countdown and reports the item through
 * the internal listener, which arrives after construction through setInternalListener.
 */
package pl.prinodex.fmcmodule;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.adapter.advert.model.PlaybackState;

public class RecoView extends LinearLayout {
    private List<PlaybackState> items;
    private List<SimpleDraweeView>  thumbnails = new ArrayList<>();
    private FmcLayout.FmcListener internalListener;
    private int count;
    private NextMaterial nextMaterial;
    private PlaybackState nextItem;

    public RecoView(Context context, List<PlaybackState> items, int count, PlaybackState nextItem) {
        super(context);
        this.items = items;
        this.count = count;
        this.nextItem = nextItem;
        buildLayout();
    }

    void buildLayout(){
        // Computed once so every tile has the same shape.
        float aspectRatio = computeAspectRatio();

        LayoutParams paramsChain = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout chain = new LinearLayout(getContext());
        chain.setLayoutParams(paramsChain);
        chain.setWeightSum(100.0f);


        // count may exceed the list size; the extra thumbnails get no image but still take their
        // share of the width.
        for (int i = 0; i < count; i++) {
            SimpleDraweeView view = createItemView(i, aspectRatio);
            chain.addView(view);
            thumbnails.add(view);
        }
        if (nextItem != null) {
            nextMaterial = new NextMaterial(getContext(), nextItem);

            // Example: count 2 gives 100 / 3 ≈ 33.3 for this tile and for each thumbnail, so the
            // three weights add up to 100.
            paramsChain = new LayoutParams(0, LayoutParams.WRAP_CONTENT, WeightCalculator.weightPerItem(count, true));
            nextMaterial.setLayoutParams(paramsChain);

            chain.addView(nextMaterial);
        }

        addView(chain);
    }

    private SimpleDraweeView createItemView(final int index, float aspectRatio) {
        SimpleDraweeView view = new SimpleDraweeView(getContext());
        // Guards the index against a null list, a short list and null entries before reading the
        // image URI.
        if (items != null && index < items.size() && items.get(index) != null) {
            view.setImageURI(items.get(index).getServiceName());
        }
        view.setAspectRatio(aspectRatio);
        view.setVisibility(INVISIBLE);

        // Without a next tile, count 3 gives 33.3 each.
        float weight = WeightCalculator.weightPerItem(count, nextItem != null);
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight);
        view.setLayoutParams(params);
        // The 10 px right padding is the gap between tiles.
        view.setPadding(0, 0, 10, 0);

        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setRoundingParams(RoundingParams
                        .fromCornersRadius(20.0f))
                .build();

        view.setHierarchy(hierarchy);

        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stops the countdown first so autoplay cannot also fire. The bounds check
                        // means taps on imageless extra thumbnails report nothing.
                        if (nextMaterial != null) {
                            nextMaterial.stopCountdown();
                        }
                        if (internalListener != null && items != null && !items.isEmpty() && index < items.size()) {
                            internalListener.onRecoClicked(items.get(index));
                        }
                    }
                }
        );
        return view;
    }

    void showThumbnails() {
        if (thumbnails != null) {
            for (int i = 0; i < thumbnails.size(); i++) {
                SimpleDraweeView view = thumbnails.get(i);
                view.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Only has an effect when a next tile was built, i.e. a next item was supplied.
     */
    void startNextAutoplay() {
        if (nextMaterial != null) {
            nextMaterial.startCountdown();
        }
    }

    private float computeAspectRatio() {
        // Tries the first item's duration divided by its position, then the next item's, then
        // 1.67. Example: no items and a next item with 1280 / 720 gives about 1.78.
        return   items != null && items.size() > 0 && items.get(0).getPosition() != 0 ?
                items.get(0).getDuration() * 1.0f /
                        items.get(0).getPosition()
                :
                nextItem != null && nextItem.getPosition() != 0 ?
                nextItem.getDuration() * 1.0f /
                        nextItem.getPosition()
                : 1.67f;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    public void hideNextMaterial() {
        // Stops only the countdown; the tile itself stays visible.
        if (nextMaterial != null) {
            nextMaterial.stopCountdown();
        }
    }

    public void setInternalListener(FmcLayout.FmcListener internalListener) {
        // NextMaterial already exists from buildLayout, so the listener also reaches it here for
        // autoplay and tap events.
        this.internalListener = internalListener;
        if (nextMaterial != null){
            nextMaterial.setClose(internalListener);
        }
    }
}
