/*
 * Binds a list of MediaGridItem models into fixed-width cards for a horizontally scrolling
 * RecyclerView. The constructor reads two colors from resources, derives a card width from the
 * screen width and column count, and sets the shared text size and label height by device type.
 * onCreateViewHolder applies that width to each inflated card. onBindViewHolder fills in the
 * title, the optional second label line, the image height, the spacers and click handling, then
 * loads the image from its URL. Clicks forward the item's media definition, the source type set
 * through setSourceType and the current kid-mode flag to MediaElementClickHandler.
 */
package pl.prinodex.cpgo.GUI.Components.HorizontalList;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import pl.prinodex.cpgo.GUI.Common.MediaElementClickHandler;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGrid;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridItem;
import pl.prinodex.cpgo.GUI.Components.MediaGridViewHolder;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class HorizontalMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "b";

	/**
	 * Number of cards meant to fit across the screen; computeItemWidth divides the screen width by
	 * it, and onBindViewHolder uses it to choose spacer heights.
	 */
	private int columnCount;
	/**
	 * Card width in pixels, computed once in the constructor. Example: a 1080 px screen with 3
	 * columns gives 360 per column, minus 36 (10 %), so 324; the image height is then 324 * 0.5655
	 * = 183.2, cut to 183 px.
	 */
	private int itemWidth;
	private ArrayList<MediaGridItem> items;
	private MediaGrid.SourceType sourceType;
	private Context context;

	/**
	 * Static, so every adapter instance shares it, and each construction overwrites it through
	 * updateSizeConstants; the value is in sp.
	 */
	private static int titleTextSize = 12;
	/**
	 * Height of the label strip in dp, converted to pixels when a card is bound; it is static and
	 * shared like titleTextSize.
	 */
	private static int labelHeight = 28;

	private int labelColor;
	private int backgroundColor;
	/**
	 * Chooses the second label line: 0 hides it, 2 shows the detail text, and any other value
	 * shows the subtitle; in every case it shows only when the subtitle is non-null.
	 */
	private int labelMode = 0;

    /**
     * Creates an adapter.
     */
    public HorizontalMediaAdapter(ArrayList<MediaGridItem> items, int columnCount, Context context) {
        this.items = items;
        this.columnCount = columnCount;
        this.context = context;

        // colors
        this.backgroundColor = this.context.getResources().getColor(R.color.transparent);
        this.labelColor = this.context.getResources().getColor(R.color.media_grid_black_label);

        // compute width
        computeItemWidth();
        // Runs after columnCount is stored, because computeItemWidth divides by it, so the count
        // must not be zero.
        updateSizeConstants();
    }

    /**
     * Sets column count.
     */
    public void setColumnCount(int columnCount) {
        // Spacer heights on later binds follow the new count, while the card width keeps the value
        // computed in the constructor.
        this.columnCount = columnCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // create a new view
        View v = inflater.inflate(R.layout.media_grid_element, parent, false);

        { // set view params
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // These margins are raw pixels, not dp.
            params.setMargins(7, 0, 7, 0);

            // Replaces MATCH_PARENT so each card has the computed fixed width inside the
            // horizontal list.
            params.width = this.itemWidth;

            v.setLayoutParams(params);
        }

        return new MediaGridViewHolder(v);
    }

    /**
     * Updates constants depending on device type.
     */
    private void updateSizeConstants() {
        titleTextSize = ScreenUtils.isTablet() ? 16 : 12;
        labelHeight = ScreenUtils.isTablet() ? 50 : 28;
    }

    /**
     * Computes width of elements based on screen size.
     */
    private void computeItemWidth() {
        // screen width
        int screenWidth = ScreenUtils.getScreenWidth();

        // width of one element
        int singleWidth = screenWidth / this.columnCount;

        // subtract 10% for spaces
        this.itemWidth = singleWidth - (singleWidth * 10 / 100);
    }

    /**
     * Returns a model item on given position.
     */
    private MediaGridItem getItem(int pos) {
        // A null list or a position past the end gives null instead of an exception.
        if (this.items != null && this.items.size() > pos) {
            return this.items.get(pos);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // A position with no model leaves the recycled holder as it was.
        if (getItem(position) == null) {
            return;
        }

        // Only MediaGridViewHolder cards are filled, and onCreateViewHolder creates only that
        // type.
        if (holder instanceof MediaGridViewHolder) {

            MediaGridItem item = getItem(position);
            MediaGridViewHolder gridHolder = (MediaGridViewHolder) holder;

            // label
            {
                // set height
                gridHolder.textLayout.setBackgroundColor(labelColor);
                ViewGroup.LayoutParams params = gridHolder.textLayout.getLayoutParams();
                // labelHeight is in dp, and ScreenUtils.dpToPx turns it into pixels.
                params.height = ScreenUtils.dpToPx(labelHeight);

                // set labels visibility: visible
                gridHolder.image.setVisibility(View.VISIBLE);
                gridHolder.transparentImageSeparator.setVisibility(View.VISIBLE);

                // set labels visibility: invisible
                gridHolder.progressIcons.setVisibility(View.GONE);
                // These four views are hidden on every bind, so a recycled holder does not keep
                // them from an earlier use.
                gridHolder.shadow.setVisibility(View.GONE);
                gridHolder.iconsLayout.setVisibility(View.GONE);
                gridHolder.removeCheckBox.setVisibility(View.GONE);

                // set main title
                gridHolder.titleText.setText(item.getTitle());
                // COMPLEX_UNIT_SP makes the size follow the user's font scale, with 16 sp on
                // tablets and 12 sp otherwise.
                gridHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);

                // store items image url
                gridHolder.label = item.getImageUrl();

                // set subtitle text field
                if (item.getSubtitle() != null && labelMode != 0) {

                    gridHolder.categoryText.setVisibility(View.VISIBLE);

                    // Mode 2 shows the detail text, although the line becomes visible only when a
                    // subtitle exists.
                    if(labelMode == 2) {
                        gridHolder.categoryText.setText(item.getDetailText());
                    } else {
                        gridHolder.categoryText.setText(item.getSubtitle());
                    }

                } else {
                    gridHolder.categoryText.setVisibility(View.GONE);
                }

                // hide label bg if title does not exists
                if (item.getTitle() == null && (item.getSubtitle() == null || labelMode == 0)) {
                    // The strip is hidden only when there is no title and no second line would be
                    // shown.
                    gridHolder.textLayout.setVisibility(View.GONE);
                } else {
                    gridHolder.textLayout.setVisibility(View.VISIBLE);
                }

            }

            // height
            {
                // 16x9
                float height = this.itemWidth * 0.5655f;

                // set layout params height
                gridHolder.image.getLayoutParams().height = (int) height;

                // spacers
                gridHolder.transparentImageSeparator.getLayoutParams().height = columnCount > 1 ? 14 : 10;
                // Both spacers get 14 px when more than one column is set and 10 px for a single
                // column.
                gridHolder.transparentSeparator.getLayoutParams().height = columnCount > 1 ? 14 : 10;
            }

            // bind click events
            {
                // The listener keeps this bind's item, but it reads sourceType and the kid-mode
                // flag only at click time, so later changes to them still apply.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaElementClickHandler.onMediaClickFull(item.getMediaDef(), context,
                                false, false, HorizontalMediaAdapter.this.sourceType,
                                CpGoProcess.getInstance().isKidModeEnabled());
                    }
                };

                // click on image or label
                gridHolder.image.setOnClickListener(clickListener);
                // The image and the label strip both open the same item.
                gridHolder.textLayout.setOnClickListener(clickListener);
            }

            // Runs last, after the image height has been set for this card.
            loadImage(item, gridHolder);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return this.items != null ? this.items.size() : 0;
    }

    /**
     * Returns the data set within adapter.
     */
    public ArrayList<MediaGridItem> getItems() {
        // Returns the same list the constructor received, not a copy.
        return items;
    }

    /**
     * Loads an image from image url assigned to item.
     */
    private void loadImage(MediaGridItem item, MediaGridViewHolder holder) {

        try {

            // An item without a URL leaves whatever image the recycled holder showed last.
            if (item == null || item.getImageUrl() == null) {
                return;
            }

            // The empty catch below swallows any failure to parse or set the URI, and the card
            // keeps its previous image.
            Uri uri = Uri.parse(item.getImageUrl());
            holder.image.setImageURI(uri);

        } catch (Throwable ex) {
        }
    }

    /**
     * Sets label mode.
     */
    public void setLabelMode(int labelMode) {
        // Takes effect on the next bind; cards already bound are not refreshed.
        this.labelMode = labelMode;
    }

    /**
     * Assigns a listener for grid element click.
     */
    public void setSourceType(MediaGrid.SourceType sourceType) {
        // Each card's click listener reads this value at click time.
        this.sourceType = sourceType;
    }
}
