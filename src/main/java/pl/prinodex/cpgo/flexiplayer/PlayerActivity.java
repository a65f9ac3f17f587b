package pl.prinodex.cpgo.flexiplayer;

import android.support.v4.app.FragmentActivity;

/**
 * Starts playback of a single media item.
 */
public class PlayerActivity {

	public static void preloadStartInfo(String mediaId, int cpId, FragmentActivity activity) {
		// The player is launched right away, with null as the third argument.
		FlexiPlayerActivity.launch(mediaId, cpId, null, activity);
	}
}
