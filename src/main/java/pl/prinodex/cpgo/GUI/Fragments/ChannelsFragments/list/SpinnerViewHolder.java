/*
 * Holds the loading-spinner row; SPINNER_ITEM is the one shared item the adapter recognises by
 * identity as the spinner.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpinnerViewHolder extends RecyclerView.ViewHolder
{
    public static final ChannelItem2 SPINNER_ITEM = new ChannelItem2(ChannelItem2.ItemType.SPINNER);

    public SpinnerViewHolder(View view)
    {
        super(view);
    }

}
