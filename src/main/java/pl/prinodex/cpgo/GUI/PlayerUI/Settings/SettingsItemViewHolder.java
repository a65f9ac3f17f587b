/*
 * Looks up the child views of one settings row once, when the holder is built, so the adapter can
 * fill the title, state text, arrow, check mark and divider without repeated lookups. The content
 * view is where the fragment attaches the click listener and stores the bound item as its tag.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.Settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pl.prinodex.cpgo.R;

public class SettingsItemViewHolder extends RecyclerView.ViewHolder {

    public View contentView;
    public TextView titleText;
    public TextView stateText;
    public ImageView nextArrow;
    public ImageView selectedSign;

    public View divider;

    public SettingsItemViewHolder(View view) {
        super(view);

        contentView = view.findViewById(R.id.player_settings_item_content);
        titleText = (TextView) view.findViewById(R.id.player_settings_item_title);
        stateText = (TextView) view.findViewById(R.id.player_settings_item_state);
        nextArrow = (ImageView) view.findViewById(R.id.player_settings_item_next_arrow);
        selectedSign = (ImageView) view.findViewById(R.id.player_settings_item_selected_sign);

        divider = view.findViewById(R.id.player_settings_item_divider);
    }
}
