package pl.prinodex.cpgo.flexiplayer;

/**
 * Channel player for phones.
 */
public class ChannelMobileActivity extends BaseChannelActivity {

	/**
	 * Leaves the player for the channel list it was opened from.
	 */
	public void showChannelSelection() {
		// This only closes this screen; the channel list is whatever lies under it.
		finish();
	}
}
