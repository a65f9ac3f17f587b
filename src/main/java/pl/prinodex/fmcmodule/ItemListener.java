/*
 * Callbacks through which the recommendation overlay reports autoplay-next and user-selected
 * items.
 */
package pl.prinodex.fmcmodule;

import pl.prinodex.adapter.advert.model.PlaybackState;

public interface ItemListener {
	void onNextItem(PlaybackState item);
	void onItemSelected(PlaybackState item);
}
