/*
 * Adapts a list of MediaDef channels for a RecyclerView and adds one footer row after the last
 * channel. Channel rows load a thumbnail. They show a shadow button when the channel lacks access,
 * and a watching label on the selected channel. The footer switches between 80 dp and zero width.
 * selectMediaId and setFooterVisible change adapter state and then notify only the rows affected.
 * A click on a row's icon or shadow passes that row's MediaDef to the ChannelClickListener.
 */
package pl.prinodex.cpgo.flexiplayer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Components.TextWithBackground;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ImageUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.flexigui.utils.DisplayUtils;

public class ChannelAdapter extends RecyclerView.Adapter {

    /**
     * Channels use view type 0 and the single trailing footer uses 1; getItemViewType picks one by
     * position.
     */
    private static final int VIEW_TYPE_CHANNEL = 0;
    private static final int VIEW_TYPE_FOOTER = 1;

    private List<MediaDef> items = new ArrayList<>();
    private ChannelClickListener clickListener;

    /**
     * Fixed width in pixels forced onto each channel layout; 0 leaves the width from the layout
     * resource untouched.
     */
    int itemWidth;
    /**
     * Media id of the channel marked as watching, compared ignoring case; null means no channel is
     * marked.
     */
    private String selectedMediaId;

    /**
     * Read when the footer binds; change it through setFooterVisible so the footer row rebinds.
     */
    boolean footerVisible;

    ChannelAdapter(List<MediaDef> items, ChannelClickListener clickListener) {
        // Copies the list, so later addItems calls leave the caller's list unchanged.
        this.items = new ArrayList<>(items);
        this.clickListener = clickListener;
    }

    public void addItems(List<MediaDef> newItems) {
        // Appends without notifying observers, so the new rows show up only after a later notify
        // call or rebind.
        items.addAll(newItems);
    }

    public void setItemWidth(int width) {
        itemWidth = width;
    }

    /**
     * Marks mediaId as watching and rebinds both the new and the previous selected rows. Returns
     * the index of the last row whose id matches, or 0 when none matches. Example: with ids A, B,
     * C and B selected, selectMediaId("c") notifies rows 1 and 2 and returns 2. mediaId and every
     * item's media id must be non-null, since equalsIgnoreCase is called on both.
     */
    public int selectMediaId(String mediaId) {
        String previousSelectedId = selectedMediaId;
        selectedMediaId = mediaId;
        int selectedPosition = 0;
        for(int i = 0; i < items.size(); i++) {
            if(mediaId.equalsIgnoreCase(items.get(i).getMediaId())) {
                notifyItemChanged(i);
                selectedPosition = i;
            }
            // On the first call previousSelectedId is null and equalsIgnoreCase(null) is false, so
            // only the new row is notified.
            if(items.get(i).getMediaId().equalsIgnoreCase(previousSelectedId)) {
                notifyItemChanged(i);
            }
        }

        return selectedPosition;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            if(viewType == VIEW_TYPE_CHANNEL) {
                View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_item, parent, false);
                return new ChannelViewHolder(layout, parent.getContext());
            } else if (viewType == VIEW_TYPE_FOOTER) {
                View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_wheel, parent, false);
                return new FooterViewHolder(layout);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        // Reached when inflation throws or viewType is neither known type; getItemViewType
        // produces only the two known types.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ChannelViewHolder) {
            ChannelViewHolder channelHolder = (ChannelViewHolder) holder;
            // The MediaDef comes from getAdapterPosition while the thumbnail below uses position;
            // both index the channel list.
            MediaDef channel = items.get(holder.getAdapterPosition());
            // The thumbnail is requested at the width of one grid column, which is screen width
            // divided by column count.
            ImageUtils.loadImage(channelHolder.getContext(), channelHolder.icon,
                    items.get(position).getThumbnails(), ScreenUtils.getScreenWidth() / ScreenUtils.getGridColumnCount(),
                    true);
            // The shadow button covers the icon only when the channel has no access.
            channelHolder.shadowButton.setVisibility(channel.hasAccess() ? View.GONE : View.VISIBLE);

            if (itemWidth != 0) {
                channelHolder.layout.getLayoutParams().width = itemWidth;
            }

            //show watching indicator
            if(selectedMediaId != null && selectedMediaId.equalsIgnoreCase(items.get(holder.getAdapterPosition()).getMediaId())) {
                channelHolder.watchLabel.setText(channelHolder.getContext().getString(R.string.channel_watching));
                channelHolder.watchLabel.setColor(channelHolder.getContext().getResources().getColor(R.color.cpgo_highlight_orange));
                channelHolder.watchLabel.setVisibility(View.VISIBLE);
            } else {
                channelHolder.watchLabel.setVisibility(View.GONE);
            }
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // A hidden footer also gets width 0 so it takes no space; a visible footer is 80 dp
            // wide.
            footerHolder.footerView.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
            footerHolder.footerView.getLayoutParams().width = footerVisible ? DisplayUtils.dpToPx(80) : 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A position equal to items.size() is one past the last channel, which is the footer slot.
        return items.size() == position ? VIEW_TYPE_FOOTER : VIEW_TYPE_CHANNEL;
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer, so even an empty channel list yields one row.
        return items.size() + 1;
    }

    public int getChannelCount() {
        return items.size();
    }

    void setFooterVisible(boolean visible) {
        footerVisible = visible;
        // The footer sits at the last index, which equals items.size().
        notifyItemChanged(getItemCount() - 1);
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Context context;
        RelativeLayout layout;
        TextWithBackground watchLabel;
        SimpleDraweeView icon;
        ImageButton shadowButton;

        public Context getContext() {
            return context;
        }

        ChannelViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;

            layout = (RelativeLayout) itemView.findViewById(R.id.channel_item_layout);
            icon = itemView.findViewById(R.id.channels_grid_item_icon);
            shadowButton = itemView.findViewById(R.id.channels_grid_item_shadow);
            watchLabel = itemView.findViewById(R.id.channels_grid_item_watch);

            // The icon and the shadow overlay both use the same click handler.
            shadowButton.setOnClickListener(this);
            icon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION comes back while the row is not bound to data, for example after
            // removal, so no stale item is looked up.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            clickListener.onChannelClick(items.get(position));
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        View footerView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            footerView = itemView;
        }
    }

    /**
     * Receives the MediaDef of the channel row that was clicked.
     */
    interface ChannelClickListener {
        void onChannelClick(MediaDef channel);
    }

}
