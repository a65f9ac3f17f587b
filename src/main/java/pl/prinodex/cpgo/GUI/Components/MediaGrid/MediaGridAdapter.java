/*
 * A RecyclerView adapter that shows MediaGridItem rows as a grid or a list, with an optional
 * header row first and a footer row (a loading view) always last. Adapter positions map to list
 * indices through getHeaderOffset: position 0 is the header when one is shown, positions 1 to n
 * hold items, and position n+1 is the footer. onBindViewHolder reads the adapter's mode fields
 * (viewMode, labelMode, wideThumbs, columns) together with each item's flagged, check, pinned,
 * download and status state. Setters on those fields therefore take effect at the next bind, and
 * the screen changes only after a notify call. Check boxes write straight back into the items,
 * which the getChecked helpers then read.
 */
package pl.prinodex.cpgo.GUI.Components.MediaGrid;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.prinodex.cpgo.GUI.Common.MediaElementClickHandler;
import pl.prinodex.cpgo.GUI.Components.IconBox;
import pl.prinodex.cpgo.GUI.Components.MediaGridViewHolder;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.downloader.DownloadItem;

public class MediaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the same list object the caller passed in; updateItems, addItems and clearItems
     * replace or change it without copying.
     */
    private ArrayList<MediaGridItem> items;
    /**
     * A single footer view, inflated in each constructor and shared by every footer holder.
     */
    private View footerView;
    private View headerView;
    private View.OnClickListener clickListener;

    // header is displayed only when true
    private boolean headerEnabled;

    /**
     * Holds an empty container into which the caller-supplied headerView is moved at bind time.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout headerContainer;

        public HeaderViewHolder(View view) {
            super(view);
            headerContainer = (LinearLayout) view.findViewById(R.id.media_adapter_header_container);
        }
    }

   public static class FooterViewHolder extends RecyclerView.ViewHolder {
       public FooterViewHolder(View view) {
           super(view);
       }
   }

    /**
     * A linear search using equalsIgnoreCase on the media id. The first match wins, and items with
     * a null id are skipped.
     */
    public MediaGridItem findItemById(String id) {

        if (items == null) {
            return null;
        }

        for (MediaGridItem item : items) {

            if (item.getMediaId() != null && item.getMediaId().equalsIgnoreCase(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the ids of items whose state is CHECKED, in list order, or an empty list when there
     * are none or items is null.
     */
    public List<String> getCheckedMediaIds() {
        ArrayList<String> result = new ArrayList<>();
        if (items != null) {
            for (MediaGridItem item : items) {
                if(item.getCheckState().equals(MediaGridItem.CheckState.CHECKED)) {
                    result.add(item.getMediaId());
                }
            }
        }
        return result;
    }

    /**
     * Titles of the checked items, in the order of getCheckedMediaIds.
     */
    public List<String> getSelectedNames() {
        ArrayList<String> result = new ArrayList<>();
        if (items != null) {
            for (MediaGridItem item : items) {
                if(item.getCheckState().equals(MediaGridItem.CheckState.CHECKED)) {
                    result.add(item.getTitle());
                }
            }
        }
        return result;
    }

    /**
     * Items whose MediaDef or product is missing throw inside the try and are left out silently,
     * so this list can be shorter than getCheckedMediaIds.
     */
    public List<String> getCheckedProductIds() {
        ArrayList<String> result = new ArrayList<>();
        if (items != null) {
            for (MediaGridItem item : items) {
                if(item.getCheckState().equals(MediaGridItem.CheckState.CHECKED)) {
                    try {
                        result.add(item.getMediaDef().product.getId());
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Shared by all item check boxes. It takes the item from the view tag set in onBindViewHolder
     * and copies the box's new checked state into it before the outer clickListener is called.
     */
    private View.OnClickListener checkBoxListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (view != null && view instanceof CheckBox) {
                        boolean isChecked = ((CheckBox) view).isChecked();
                        MediaGridItem item = (MediaGridItem) view.getTag();

                        if (isChecked) {
                            item.setCheckState(MediaGridItem.CheckState.CHECKED);
                        } else {
                            item.setCheckState(MediaGridItem.CheckState.UNCHECKED);
                        }

                        if (clickListener != null) {
                            clickListener.onClick(view);
                        }
                    }
                }
    };

    private Context context;
    private MediaGrid.SourceType sourceType;
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_FOOTER = 2;
    private int columns;
    private boolean wideThumbs = false;
    /**
     * 0 hides subtitles, 2 shows the detail text, and any other value shows the subtitle.
     */
    private int labelMode = 0;
    private boolean fullDetails;
    /**
     * 0 is grid and 1 is list, set through setGridMode and setListMode.
     */
    private int viewMode = 0;
    public static final String TAG = "c";
    private int transparentColor;
    private int labelColor;

    public void setHeaderView (View headerView) {
        this.headerView = headerView;
    }

    /**
     * The variant with a header. Colors are read once here, so later resource changes are not
     * picked up.
     */
    public MediaGridAdapter(View headerView, ArrayList<MediaGridItem> items, int columns, Context ctx, View.OnClickListener clickListener) {
        this.items = items;
        this.columns = columns;
        this.headerView = headerView;
        headerEnabled = true;
        this.context = ctx;
        footerView = LayoutInflater.from(ctx).inflate(R.layout.media_adapter_footer_loading_wheel, null, false);
        transparentColor = context.getResources().getColor(R.color.transparent);
        labelColor = context.getResources().getColor(R.color.media_grid_black_label);
        this.clickListener = clickListener;
    }

    /**
     * The variant without headerView; headerEnabled keeps its default of false, so no header
     * position exists.
     */
    public MediaGridAdapter(ArrayList<MediaGridItem> items, int columns, Context ctx, View.OnClickListener clickListener) {
        this.items = items;
        this.columns = columns;
        this.context = ctx;
        footerView = LayoutInflater.from(ctx).inflate(R.layout.media_adapter_footer_loading_wheel, null, false);
        transparentColor = context.getResources().getColor(R.color.transparent);
        labelColor = context.getResources().getColor(R.color.media_grid_black_label);
        this.clickListener = clickListener;
    }

    /**
     * Replaces the list reference and column count without notifying, so the caller has to trigger
     * a refresh. After 200 ms it builds a map from media id to status from the download manager,
     * and it applies that map and refreshes on the main thread only when the map is not empty. new
     * Handler() binds to the calling thread's Looper, so this must be called on a thread that has
     * one.
     */
    public void updateItems(ArrayList<MediaGridItem> items, int columns) {
        this.columns = columns;
        this.items = items;

        new Handler().postDelayed(new Runnable() {
            public void run() {
                final Map<String, MediaGridItem.ItemStatus> map = new HashMap<>();
                Map<String, DownloadItem> downloads = CpGoProcess.getInstance().getDownloadManager().getDownloads();
                if (downloads == null) {
                    downloads = new HashMap<>();
                }
                for (DownloadItem di : downloads.values()) {
                }
                if (!map.isEmpty()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            applyItemStatuses(map);
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }, 200);
    }

    public void setListMode() {
        viewMode = 1;
    }

    public void setGridMode() {
        viewMode = 0;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * Hiding zeroes the footer's layout size as well as setting GONE, so the row takes no space;
     * showing only sets VISIBLE.
     */
    public void setFooterVisible(boolean visible) {
        if (footerView == null) {
            return;
        }

        if (visible) {
            footerView.setVisibility(View.VISIBLE);
        }
        else {
            if (footerView.getLayoutParams() != null) {
                footerView.getLayoutParams().width = 0;
                footerView.getLayoutParams().height = 0;
            } else {
                footerView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            }
            footerView.setVisibility(View.GONE);
        }
    }

    public void setSourceType(MediaGrid.SourceType sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * The header is checked before the footer, so with a header and an empty list, position 0 is
     * the header and position 1 the footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return VIEW_TYPE_HEADER;
        }
        if (isFooterPosition(position)) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_ITEM;
    }

    public boolean isHeaderPosition(int position) {
        return this.headerEnabled && position == 0;
    }

    /**
     * The footer is always the last position because getItemCount adds one for it.
     */
    public boolean isFooterPosition(int position) {
        return position == getItemCount()-1;
    }

    public boolean hasHeaderView() {
        return headerView != null && this.headerEnabled == true;
    }

    /**
     * Flagging an item shows its check box at the next bind. Turning flags off also resets every
     * check to UNCHECKED, while turning them on keeps existing checks.
     */
    public void setAllChecked(boolean checked) {

        if (items == null || items.size() <= 0) {
            return;
        }

        for (MediaGridItem item : items) {
            item.setFlagged(checked);
            if (!checked) {
                item.setCheckState(MediaGridItem.CheckState.UNCHECKED);
            }
        }

        notifyDataSetChanged();
    }

    public void setAllCheckState(MediaGridItem.CheckState state) {

        if (items != null) {
            for (MediaGridItem item : items) {
                item.setCheckState(state);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Looks the item up by the download's path, compared against media ids, then refreshes only
     * that row.
     */
    public void updateDownload(DownloadItem download) {

        MediaGridItem item = findItemById(download.getPath());

        if (item != null) {
            item.setDownload(download);
            // Position is the list index shifted by the header offset.
            notifyItemChanged(items.indexOf(item) + getHeaderOffset());
        }
    }

    /**
     * Map keys are media ids, and unknown keys are ignored. One full refresh follows even if
     * nothing matched.
     */
    public void applyItemStatuses(Map<String, MediaGridItem.ItemStatus> items) {
        for (Map.Entry<String, MediaGridItem.ItemStatus> entry : items.entrySet()) {
            MediaGridItem item = findItemById(entry.getKey());
            if (item != null) {
                item.setItemStatus(entry.getValue());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Item rows get 7 px side margins when there is more than one column. The footer case always
     * wraps the single shared footerView.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                View headerLayoutView;
                headerLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_adapter_header, parent, false);
                viewHolder = new HeaderViewHolder(headerLayoutView);
                break;
            case VIEW_TYPE_ITEM:
                View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_grid_element, parent, false);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                if (columns > 1) {
                    params.setMargins(7, 0, 7, 0);
                } else {
                    params.setMargins(0, 0, 0, 0);
                }

                itemLayoutView.setLayoutParams(params);
                viewHolder = new MediaGridViewHolder(itemLayoutView);
                break;
            case VIEW_TYPE_FOOTER:
                viewHolder = new FooterViewHolder(footerView);
            default:
                break;
        }
        return viewHolder;
    }

    /**
     * Converts an adapter position to a list index and returns null for positions past the items,
     * such as the footer. Example: 3 items with a header give a count of 5; position 4 maps to
     * index 3, and since 3 <= 3 the method returns null.
     */
    private MediaGridItem getItemAt(int position) {
        if (items == null || items.size() <= position-getHeaderOffset()) {
            return null;
        }

        return items.get(position - getHeaderOffset());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder && getItemViewType(position) == VIEW_TYPE_HEADER) {
            HeaderViewHolder headerHolder;
            headerHolder = (HeaderViewHolder) holder;
            // The empty-container check keeps the header from being added again on rebind. The
            // view is detached from any earlier parent first because an Android view can have only
            // one parent.
            if (headerView != null && headerHolder.headerContainer.getChildCount()==0) {

                if (headerView.getParent() != null) {
                    ((ViewGroup) headerView.getParent()).removeView(headerView);
                }

                headerHolder.headerContainer.addView(headerView);
            }
        }
        else if (holder instanceof MediaGridViewHolder && getItemViewType(position) == VIEW_TYPE_ITEM && getItemAt(position) != null) {
             final MediaGridItem item = getItemAt(position);

            MediaGridViewHolder itemHolder = (MediaGridViewHolder) holder;

            try {

                // List mode hides the image and places the icons at the right, centered
                // vertically; grid mode shows the image with the label background.
                if (viewMode == 1) {
                    itemHolder.textLayout.setBackgroundColor(transparentColor);
                    itemHolder.image.setVisibility(View.GONE);
                    itemHolder.transparentImageSeparator.setVisibility(View.GONE);
                    itemHolder.separatorLine.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    itemHolder.iconsLayout.setLayoutParams(layoutParams);
                } else {
                    itemHolder.textLayout.setBackgroundColor(labelColor);
                    itemHolder.image.setVisibility(View.VISIBLE);
                    itemHolder.transparentImageSeparator.setVisibility(View.VISIBLE);
                    itemHolder.separatorLine.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    itemHolder.iconsLayout.setLayoutParams(layoutParams);
                }
            }
            catch (Throwable t)
            {
                AppUtils.logError("MediaGridAdapter.onBindView", t);
            }

            // The tag is set so checkBoxListener can find this item, and the listener is attached
            // only when an outer clickListener exists.
            if (item.isFlagged()) {
                itemHolder.removeCheckBox.setVisibility(View.VISIBLE);
                itemHolder.removeCheckBox.setTag(item);

                switch (item.getCheckState()) {
                    case CHECKED:
                        itemHolder.removeCheckBox.setChecked(true);
                        break;
                    case UNCHECKED:
                        itemHolder.removeCheckBox.setChecked(false);
                        break;
                }

                if (clickListener != null) {
                    itemHolder.removeCheckBox.setOnClickListener(checkBoxListener);
                }
            } else {
                itemHolder.removeCheckBox.setVisibility(View.GONE);
            }

            // Progress icons are hidden whenever the check box is visible, so selection and
            // download progress never show together. Codes 0 and 5 show progress, 1 and 2 show
            // paused, 4 and 7 show an error, and any other code hides the icons.
            if (item.isPinned()
                    && item.getDownload() != null
                    && itemHolder.removeCheckBox.getVisibility() != View.VISIBLE ) {
                switch (item.getDownload().getStatusCode()) {
                    case 0:
                    case 5:
                        itemHolder.progressIcons.setVisibility(View.VISIBLE);
                        itemHolder.progressIcons.setProgress(item.getDownloadProgress());
                        itemHolder.progressIcons.setProgressState(IconBox.ProgressState.PROGRESS);
                        break;
                    case 1:
                    case 2:
                        itemHolder.progressIcons.setPausedProgress(item.getDownloadProgress());
                        itemHolder.progressIcons.setVisibility(View.VISIBLE);
                        itemHolder.progressIcons.setProgressState(IconBox.ProgressState.PAUSED);
                        break;
                    case 4:
                    case 7:
                        itemHolder.progressIcons.setProgress(item.getDownloadProgress());
                        itemHolder.progressIcons.setVisibility(View.VISIBLE);
                        itemHolder.progressIcons.setProgressState(IconBox.ProgressState.ERROR);
                        break;
                    default:
                        itemHolder.progressIcons.setVisibility(View.GONE);
                        break;
                }
            }
            else {
                itemHolder.progressIcons.setVisibility(View.GONE);
            }

            // INACTIVE adds the shadow and, in list mode, grays the title; such items also ignore
            // clicks below.
            switch (item.getItemStatus()) {
                case DEFAULT:
                    itemHolder.shadow.setVisibility(View.GONE);
                    break;

                case INACTIVE:
                    itemHolder.shadow.setVisibility(View.VISIBLE);
                    if (viewMode == 1) {
                        itemHolder.titleText.setTextColor(CpGoProcess.getInstance().getResources().getColor(R.color.gray));
                    }
                    break;

            }

            // In list mode, with a download whose code is not 6, the title width is capped at the
            // screen width minus the progress donut and a margin so the text stays clear of the
            // icons.
            if (viewMode == 1 && item.getDownload() != null && item.getDownload().getStatusCode() != 6) {

                ViewGroup.LayoutParams lp = itemHolder.titleText.getLayoutParams();

                lp.width = ScreenUtils.getScreenWidth()
                        - itemHolder.progressIcons.getDonutWidth()
                        - ScreenUtils.dpToPx((int)context.getResources().getDimension(R.dimen.margin_normal));

                itemHolder.titleText.setLayoutParams(lp);
            }

            itemHolder.titleText.setText(item.getTitle());
            itemHolder.label = item.getImageUrl();
            String subtitle;

            // Example: labelMode 2 shows getDetailText, labelMode 1 shows getSubtitle, and
            // labelMode 0 hides the category line even when a subtitle exists.
            if (labelMode == 2) {
                subtitle = item.getDetailText();
            } else {
                subtitle = item.getSubtitle();
            }

            if (subtitle != null && labelMode != 0) {
                itemHolder.categoryText.setVisibility(View.VISIBLE);
                itemHolder.categoryText.setText(subtitle);
            } else {
                itemHolder.categoryText.setVisibility(View.GONE);
            }

            if (item.getTitle() != null || (item.getSubtitle() != null && labelMode != 0)) {
                itemHolder.textLayout.setVisibility(View.VISIBLE);
            } else {
                itemHolder.textLayout.setVisibility(View.GONE);
            }

            // Row height scales with the width of one column. Example: a 1080 px screen with 3
            // columns gives 360 px, and 360 * 0.5655 = 203.58, cast to 203. Only premium items
            // with wide thumbs use 1.4091, which gives 507 px for the same width.
            int gridElementWidth = ScreenUtils.getScreenWidth() / columns;

            //  Resize gridElement height
            float height;

            if (!wideThumbs) {
                height = 0.5655f; //gridElementWidth / gridElementHeight = 16 / 9
                height *= gridElementWidth;
            } else if (item.isPremium()) {
                height = 1.4091f;  //gridElementWidth / gridElementHeight = 9 / 12,72
                height *= gridElementWidth;
            } else {
                height = 0.5655f; //gridElementWidth / gridElementHeight = 16 / 9
                height *= gridElementWidth;
            }

            itemHolder.image.getLayoutParams().height = (int) height;

            // Grid mode uses 14 px separators with several columns and 10 px with one; list mode
            // removes them and sets the text height from a dimension.
            if (viewMode == 0) {
                itemHolder.transparentImageSeparator.getLayoutParams().height = columns > 1 ? 14 : 10;
                itemHolder.transparentSeparator.getLayoutParams().height = columns > 1 ? 14 : 10;
            } else if (viewMode == 1) {
                itemHolder.transparentImageSeparator.getLayoutParams().height = 0;
                itemHolder.transparentSeparator.getLayoutParams().height = 0;
                itemHolder.textLayout.getLayoutParams().height = (int)context.getResources().getDimension(R.dimen.media_grid_text_layout_height);
            }

            // The click reads the item status at click time, so a later setItemStatus applies
            // without a rebind.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getItemStatus() != MediaGridItem.ItemStatus.INACTIVE) {
                        MediaElementClickHandler.onMediaClickFull(item.getMediaDef(), context, fullDetails, item.isUsingParent(),
                                sourceType, CpGoProcess.getInstance().isKidModeEnabled());
                    }
                }
            };

            itemHolder.image.setOnClickListener(onClickListener);
            itemHolder.textLayout.setOnClickListener(onClickListener);

            bindThumbnail(item, itemHolder);
        }
    }

    /**
     * Appends to the current list without notifying; items must already be non-null.
     */
    public void addItems (ArrayList<MediaGridItem> items) {
        this.items.addAll(items);
    }

    private int getHeaderOffset() {
        return hasHeaderView()? 1 : 0;
    }

    /**
     * Always one more than the items plus the header offset, to make room for the footer; with a
     * null list only the header and footer remain.
     */
    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size() + getHeaderOffset() + 1;
        }
        else {
            return getHeaderOffset()+1;
        }
    }

    /**
     * The number of media items alone, excluding header and footer.
     */
    public int getDataSize() {
        if (items != null) {
            return items.size();
        }
        else {
            return 0;
        }
    }

    public ArrayList<MediaGridItem> getItems() {
        return items;
    }

    /**
     * Items without an image URL keep whatever image the recycled holder showed, and parse or load
     * failures are swallowed.
     */
    private void bindThumbnail(MediaGridItem item, MediaGridViewHolder holder) {
        String imageUrl;
        Uri uri;

        if (item != null && item.getImageUrl() != null) {
            imageUrl = item.getImageUrl();
        } else {
            return;
        }

        try {
            uri = Uri.parse(imageUrl);
            holder.image.setImageURI(uri);
        }
        catch (Throwable e2) {
            return;
        }
    }

    public void enableWideThumbs() {
        wideThumbs = true;
    }

    public void setLabelMode(int labelMode) {
        this.labelMode = labelMode;
    }

    public void setFullDetails(boolean fullDetails) {
        this.fullDetails = fullDetails;
    }

    /**
     * Empties the shared list in place, so the caller's list is emptied too.
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
        }
        notifyDataSetChanged();
    }
}
