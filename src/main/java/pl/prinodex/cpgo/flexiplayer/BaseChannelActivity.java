package pl.prinodex.cpgo.flexiplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.List;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.MediaListLoader2;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.ChannelProgramFragment;
import pl.prinodex.cpgo.GUI.Fragments.Misc.ProgramCardFragment;
import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.flexigui.utils.ScreenUtils;

/**
 * Channel player screen: shows the programme of the channel named in the intent
 * (ChannelProgramFragment), plays the channel and lets the user switch channels or open a program card.
 */
public class BaseChannelActivity extends AppCompatActivity {

	private static final String MEDIA_ID_KEY = "keyMediaId";
	private static final String CPID_KEY = "keyMediaCpid";

	protected String mediaId;
	protected int cpId;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a fresh start the programme fragment is added and playback starts. After recreation
		// the fragment manager restores the fragment, so only the channel is read back and the
		// player is not launched again.
		if (savedInstanceState == null) {
			Fragment program = new ChannelProgramFragment();
			// The fragment gets the same extras as the activity, channel id and cpid included.
			program.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, program).commit();
			// A missing cpid extra becomes 0.
			selectChannel(getIntent().getStringExtra(MEDIA_ID_KEY), getIntent().getIntExtra(CPID_KEY, 0));
		} else {
			mediaId = savedInstanceState.getString(MEDIA_ID_KEY);
			cpId = savedInstanceState.getInt(CPID_KEY, 0);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept so that a recreated activity still has the channel that showProgramDetail passes
		// on.
		outState.putString(MEDIA_ID_KEY, mediaId);
		outState.putInt(CPID_KEY, cpId);
	}

	/**
	 * Opens the channel player for the given channel: on a tablet the tablet channel screen, once
	 * the channel's programme is in the channel cache its list reads (the phone's channel screen
	 * loads it itself).
	 */
	public static void openChannel(final String mediaId, final int cpId, final Activity activity) {
		if (ScreenUtils.isTabletDevice(activity)) {
			// Every outcome, loaded, empty, error or failure, still opens the tablet screen. The
			// launch is posted to the UI thread because it starts an activity.
			AppContext.getInstance().getChannelCache().loadChannels(mediaId, new MediaListLoader2.ChannelItemsCallback() {
				public void onLoaded(HashMap<String, List<ChannelItem>> channelItems) { launch(); }
				public void onEmpty() { launch(); }
				public void onError(RpcException error) { launch(); }
				public void onFailure() { launch(); }

				private void launch() {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TabletListActivity.launch(mediaId, cpId, null, activity);
						}
					});
				}
			});
			return;
		}
		Intent intent = new Intent(activity, ChannelMobileActivity.class);
		intent.putExtra(MEDIA_ID_KEY, mediaId);
		intent.putExtra(CPID_KEY, cpId);
		activity.startActivity(intent);
	}

	/**
	 * Switches playback to another channel.
	 */
	public void selectChannel(String mediaId, int cpId) {
		// Stored before the player launches, so a later save or program card refers to this
		// channel.
		this.mediaId = mediaId;
		this.cpId = cpId;
		FlexiPlayerActivity.launch(mediaId, cpId, null, this);
	}

	/**
	 * Opens the program card of a channel's program.
	 */
	public void showProgramDetail(ChannelItem program, String sourceName, int openedFrom) {
		Intent intent = new Intent(this, MediaCardActivity.class);
		intent.putExtra(MediaCardActivity.MEDIA_TYPE_KEY, MediaCardActivity.MEDIA_TYPE_CHANNEL);
		intent.putExtra(MEDIA_ID_KEY, mediaId);
		intent.putExtra("keyChannelItem", program);
		intent.putExtra(ProgramCardFragment.openedFromKey, openedFrom);
		startActivity(intent);
	}
}
