/*
 * Holds the views of one channel grid tile, looked up once per inflated view, so
 * ChannelListAdapter can bind it. The adapter sizes icon as a square, hides titleLayout and
 * toggles shadow by access.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.drawee.view.SimpleDraweeView;

import pl.prinodex.cpgo.R;

public class ChannelGridViewHolder extends RecyclerView.ViewHolder
{
    public SimpleDraweeView icon;
    public ImageButton shadow;
    public View titleLayout;

    public ChannelGridViewHolder(View view)
    {
        super(view);

        this.icon = view.findViewById(R.id.channels_grid_item_icon);
        this.shadow = view.findViewById(R.id.channels_grid_item_shadow);
        this.titleLayout = view.findViewById(R.id.channels_grid_item_title_layout);
    }
}
