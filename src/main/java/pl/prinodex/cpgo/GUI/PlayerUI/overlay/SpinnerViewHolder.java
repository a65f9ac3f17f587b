/*
 * Holder for the loading row at the end of the guide list; the adapter appends the shared
 * SPINNER_ITEM below while a further page loads and recognises it by identity.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.overlay;

import android.view.View;

public class SpinnerViewHolder extends TvGuideViewHolder
{
    // add special item for
    // loading indicator
    public static final TvGuideItem SPINNER_ITEM = new TvGuideItem(true);

    public SpinnerViewHolder(View itemView)
    {
        super(itemView);
    }
}
