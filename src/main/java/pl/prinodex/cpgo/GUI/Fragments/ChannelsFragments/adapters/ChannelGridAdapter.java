/*
 * Binds a list of MediaDef channels into RecyclerView rows, adding a trailing loading-footer row
 * unless hideFooter was called. getItemCount and getItemViewType treat the last position as that
 * footer, so onCreateViewHolder builds either a channel card or the footer view. Each bind sizes
 * the thumbnail for the current DisplayMode, badges the row whose title matches the playback
 * channel title held in AppContext, and attaches a click handler that either plays the media or
 * reports a selection. selectPosition and setCurrentChannel write that shared title, and
 * configureLayout supplies the span count and spacing that HORIZONTAL rows use.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.GUI.Common.MediaElementClickHandler;
import pl.prinodex.cpgo.GUI.Components.TextWithBackground;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.ChannelNoAccessDialog;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.ProgramSelectListener;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.ImageUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.report.StatsManager;

public class ChannelGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int ITEM_VIEW_TYPE = 1;
    private static final int FOOTER_VIEW_TYPE = 2;
    /**
     * Backing list; row positions below items.size() map straight to its entries, and the position
     * after them is the footer.
     */
    private List<MediaDef> items;
    private Context          context;
    private boolean          footerHidden;
    // View need to stop loading wheel when section is hidden
    private View             footerView;
    private RetryListener    retryListener;
    private ProgramSelectListener selectListener;
    private boolean highlightEnabled = true;
    /**
     * Last position passed to selectPosition or found by bindWatchingBadge to match the playing
     * channel title.
     */
    private int selectedPosition;

    private int spanCount = 0;
    private int spacing = 0;

    /**
     * Square side in pixels for HORIZONTAL rows, computed from spanCount; stays 0 until
     * configureLayout runs.
     */
    private int             cachedHorizontalSize = 0;
    /**
     * Fallback HORIZONTAL side read from a dimension resource whenever a channel holder is
     * created, used while spanCount is 0.
     */
    private int             horizontalItemSize;
    private DisplayMode     displayMode;
    /**
     * When true, clicks hand the media to MediaElementClickHandler instead of the select listener.
     */
    private boolean playOnClick;

    public void enablePlayOnClick() {
        playOnClick = true;
    }

    public enum DisplayMode {HORIZONTAL, GRID_IMAGE, GRID_TEXT, LEFT_GRID, SELECT}

    public ChannelGridAdapter(List<MediaDef> items, DisplayMode displayMode, Context context) {
        // Copies the caller's list, so later addItems calls grow this adapter's copy and leave the
        // caller's list unchanged.
        this.items = new ArrayList<MediaDef>();
        this.items.addAll(items);
        this.context = context;
        this.displayMode = displayMode;
    }

    public ChannelGridAdapter(List<MediaDef> items, DisplayMode displayMode, Context context,
                              RetryListener lis) {
        // Unlike the other constructor, this keeps the caller's list itself, so addItems also
        // grows that list.
        this.items = items;
        this.context = context;
        this.displayMode = displayMode;
        this.retryListener = lis;
    }

    /**
     * Recomputes the cached horizontal size at once; for example 4 spans on a 1080 px screen give
     * 270 px per span and a 243 px square.
     */
    public void configureLayout(int spans, int spacing) {
        this.spanCount = spans;
        this.spacing = spacing;
        this.cachedHorizontalSize = computeHorizontalSize();
    }

    public List<MediaDef> getItems() {
        return items;
    }

    /**
     * Replaces the list reference without notifying the RecyclerView; callers refresh the view
     * themselves.
     */
    public void setItems(List<MediaDef> items) {
        this.items = items;
    }

    public void addItems(List<MediaDef> items) {
        this.items.addAll(items);
    }

    /**
     * Positions at or past the end are ignored; otherwise the title becomes the playback channel
     * title that bindWatchingBadge compares against, but rows only show the new badge once they
     * rebind.
     */
    public void selectPosition(int position) {
        if (position < items.size()) {
            this.selectedPosition = position;
            AppContext.getInstance().getPlayback().setChannelTitle(items.get(position).getTitle());
        }
    }

    public static void setCurrentChannel(MediaDef media) {
        AppContext.getInstance().getPlayback().setChannelTitle(media.getTitle());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh;

        switch (viewType) {
            case ITEM_VIEW_TYPE: {
                View view = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.channels_grid_item, viewGroup, false);

                vh = new ChannelGridViewHolder(view);
                // Reading the dimension here guarantees horizontalItemSize is set before any
                // channel row is bound.
                horizontalItemSize = context.getResources().getDimensionPixelSize(R.dimen.channel_program_horizontal_list_item_height);
                break;
            }

            case FOOTER_VIEW_TYPE: {
                // Keeps the most recently inflated footer so setFooterVisible can change it later.
                footerView = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.media_adapter_footer_loading_wheel, viewGroup, false);
                // setup visibility
                if (DisplayMode.LEFT_GRID.equals(displayMode)) {
                    // INVISIBLE keeps the footer's space in LEFT_GRID while hiding the wheel.
                    footerView.setVisibility(View.INVISIBLE);
                }
                vh = new FooterViewHolder(footerView);

                break;
            }

            default:
                // getItemViewType returns only the two known types, so this branch is not reached
                // by the adapter itself.
                vh = null;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ChannelGridViewHolder) {

            final ChannelGridViewHolder viewHolder = (ChannelGridViewHolder) holder;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.thumbnail.getLayoutParams();

            // Access Indication
            if(items.get(position).hasAccess()) {
                viewHolder.shadowButton.setActivated(true);
                viewHolder.titleView.setActivated(false);
            } else {
                viewHolder.shadowButton.setActivated(false);
                viewHolder.titleView.setActivated(true);
            }


            Resources res = context.getResources();
            //calculating things just for left channelList
            int marginSize = res.getDimensionPixelSize(R.dimen.channel_card_margins);
            int smallMargin = res.getDimensionPixelSize(R.dimen.margin_xxsmall);
            // LEFT_GRID cards share 35 percent of the screen width less the card margins, three
            // per row.
            int entireWidth = (int) ((ScreenUtils.getScreenWidth() - marginSize) * 0.35);
            int colSize = entireWidth / 3;
            int finalWidth = 0;
            int finalHeight;


            switch(displayMode) {
                case SELECT:
                    viewHolder.iconLayout.setVisibility(View.VISIBLE);
                    viewHolder.titleLayout.setVisibility(View.GONE);
                    // SELECT rows take a third of the screen width, less a small margin, as the
                    // thumbnail height.
                    finalHeight = (ScreenUtils.getScreenWidth() - res.getDimensionPixelSize(R.dimen.margin_xxsmall)) / 3;
                    params.height = finalHeight;
                    break;
                case LEFT_GRID:

                    viewHolder.iconLayout.setVisibility(View.VISIBLE);
                    viewHolder.titleLayout.setVisibility(View.GONE);
                    finalHeight = colSize;
                    params.height = finalHeight;

                    // sizeCount is what the three truncated columns add up to; its gap to
                    // entireWidth is the remainder 0, 1 or 2 of the division by 3.
                    int sizeCount = colSize * 3;
                    int multiplier = 20;

                    // The multiplier is in tenths of smallMargin: remainder 0 adds one margin, 1
                    // adds one and a half, 2 adds two. For example entireWidth 371 gives colSize
                    // 123 and sizeCount 369, so with smallMargin 4 the width is 123 + 80 / 10 =
                    // 131.
                    if(sizeCount == entireWidth) {
                        multiplier = 10;
                    } else if(Math.abs(sizeCount - entireWidth) == 1){
                        multiplier = 15;
                    }

                    finalWidth = colSize + (smallMargin * multiplier) / 10;

                    params.width = finalWidth;
                    bindWatchingBadge(items.get(position).getTitle(), viewHolder, position);
                    break;
                case HORIZONTAL:
                    int finalSize;

                    // With a span count the cached span-based size is used; otherwise the
                    // dimension read in onCreateViewHolder.
                    if(spanCount > 0) {
                        finalSize = cachedHorizontalSize;
                    } else {
                        finalSize = horizontalItemSize;
                    }

                    if(spanCount > 0 && cachedHorizontalSize == 0) {
                        cachedHorizontalSize = computeHorizontalSize();
                    }

                    // spacing is in dp and becomes a right margin in pixels.
                    if(spacing > 0) {
                        params.rightMargin = ScreenUtils.dpToPx(spacing);
                    }

                    params.width = finalSize;
                    params.height = finalSize;

                    bindWatchingBadge(items.get(position).getTitle(), viewHolder, position);
                default:
                    viewHolder.titleLayout.setVisibility(View.GONE);
                    bindWatchingBadge(items.get(position).getTitle(), viewHolder, position);
                    break;
            }

            View.OnClickListener onClickListener;

            // position is captured when the row is bound; the play handler checks it against the
            // current list size before using it.
            if(playOnClick) {
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(items != null && position < items.size()) {
                            MediaDef media = items.get(position);

                            if(media != null) {
                                MediaElementClickHandler.onKidModeMediaClick(media, context, CpGoProcess.getInstance().isKidModeEnabled());
                            }
                        }
                    }
                };
            } else {
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Offline clicks show the loading dialog tagged NoInternetDialog instead
                        // of acting.
                        if (NetworkUtils.isConnected()) {
                            // Only SELECT mode with a listener reports the click; the media id
                            // must be a numeric string for Integer.valueOf.
                            if (displayMode == DisplayMode.SELECT && selectListener != null) {
                                selectListener.onProgramSelected(position,
                                        Integer.valueOf(items.get(position).getMediaId()), items.get(position).getMediaCpid());
                            }
                        } else {
                            AppUtils.showLoadingDialog(context, "NoInternetDialog");
                        }
                    }
                };
            }

            // Both the shadow button and the item layout share one handler, so a tap on either
            // acts the same way.
            viewHolder.shadowButton.setOnClickListener(onClickListener);
            viewHolder.itemLayout.setOnClickListener(onClickListener);

            if(params != null) {
                viewHolder.thumbnail.setLayoutParams(params);
            }

            viewHolder.titleView.setText(items.get(position).getTitle());
            // Images are requested at the width of one grid column across the full screen.
            ImageUtils.loadImage(context, viewHolder.thumbnail, items.get(position).getThumbnails(), ScreenUtils.getScreenWidth() / ScreenUtils.getGridColumnCount(), true);
        }
    }

    /**
     * Width of one span minus a tenth of it; spanCount must be positive here.
     */
    private int computeHorizontalSize() {
        int width = ScreenUtils.getScreenWidth() / this.spanCount;

        int ninetyPercentOfSize = width * 10 / 100;

        return (width - ninetyPercentOfSize);
    }

    private void bindWatchingBadge(String itemName, ChannelGridViewHolder holder, int position) {
        String watchingChannel = AppContext.getInstance().getPlayback().getChannelTitle();

        // Every bind also sets StatsManager's maximum retries to 2 and its limit to -1.
        StatsManager.getInstance().setMaxRetries(2);
        StatsManager.getInstance().setLimit(-1);

        // CASE:
        // - list item name matches with watched channel name
        // - highlighting is enabled
        if(itemName.equalsIgnoreCase(watchingChannel) && highlightEnabled) {
            holder.watchBadge.setText(context.getString(R.string.channel_watching));
            holder.watchBadge.setColor(context.getResources().getColor(R.color.cpgo_highlight_orange));
            holder.watchBadge.setVisibility(View.VISIBLE);

            selectedPosition = position;
        } else {
            holder.watchBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Only drops the footer from getItemCount; the RecyclerView is not notified here.
     */
    public void hideFooter() {
        footerHidden = true;
    }

    public void setFooterVisible(boolean b) {
        // Nothing happens until a footer view has been created by onCreateViewHolder.
        if (footerView == null) {
            return;
        }

        if (b) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            // Hiding also shrinks the footer's layout params to zero width and height so it takes
            // no space.
            if (footerView.getLayoutParams() != null) {
                footerView.getLayoutParams().width = 0;
                footerView.getLayoutParams().height = 0;
            }
            footerView.setVisibility(View.GONE);
        }
        notifyItemRangeChanged(getItemCount(), 1);
    }

    private static class ChannelGridViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView thumbnail;
        TextView titleView;
        ImageButton shadowButton;
        RelativeLayout itemLayout;
        TextWithBackground watchBadge;
        RelativeLayout iconLayout;
        LinearLayout titleLayout;

        public ChannelGridViewHolder(View itemView) {
            super(itemView);
            thumbnail = (SimpleDraweeView) itemView.findViewById(R.id.channels_grid_item_icon);
            shadowButton = (ImageButton) itemView.findViewById(R.id.channels_grid_item_shadow);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.channels_grid_item_layout);
            watchBadge = (TextWithBackground) itemView.findViewById(R.id.channels_grid_item_watch);
            iconLayout = (RelativeLayout) itemView.findViewById(R.id.channels_grid_item_icon_layout);
            titleView = (TextView) itemView.findViewById(R.id.channels_grid_item_title);
            titleLayout = (LinearLayout) itemView.findViewById(R.id.channels_grid_item_title_layout);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shows the dialog only when the activity is a FragmentActivity; any other activity leaves
     * nothing shown.
     */
    public static void showNoAccessDialog(String channelName, Activity activity) {

        FragmentManager fm = null;

        if (activity instanceof FragmentActivity) {
            fm = ((FragmentActivity) activity).getSupportFragmentManager();
        }

        if (fm != null) {
            ChannelNoAccessDialog channelNoAccessDialog = new ChannelNoAccessDialog();
            channelNoAccessDialog.setChannelName(channelName);
            // The fragment is added without a container under the tag channelNoAccessDialog.
            fm.beginTransaction().add(channelNoAccessDialog, "channelNoAccessDialog").commit();
        }
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    public int getItemCount() {
        // A null or empty list counts as zero items, so with the footer shown the count is 1, only
        // the footer.
        int count = 0;

        if (items != null && items.size() > 0) {
            count = items.size();
        }

        count += (footerHidden ? 0 : 1);

        return count;
    }

    /**
     * Includes the footer when it is shown, so it is the footer's position rather than the last
     * channel's.
     */
    public int getLastPosition() {
        return this.getItemCount() - 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isFooterPosition(position)) {
            return FOOTER_VIEW_TYPE;
        }

        return ITEM_VIEW_TYPE;
    }

    private boolean isFooterPosition(int position) {
        if (footerHidden) {
            return false;
        }

        // With 5 items and the footer shown the count is 6, so position 5 is the footer.
        return position == getItemCount() - 1;
    }

    public void setSelectListener(ProgramSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    private int indexOf(MediaDef item){
        for (int i = 0; i<items.size(); i++) {
            MediaDef tmp = items.get(i);

            if (item.getMediaId().equalsIgnoreCase(tmp.getMediaId())) {
                return i;
            }
        }
        return -1;
    }

    public interface RetryListener {
        void onRetry();
    }
}
