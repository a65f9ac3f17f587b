/*
 * Plays one media item full screen, taking its id, cpid, description, image URL and child-mode
 * flag from the launching Intent. onCreate sets window flags and the shared RuntimeState session,
 * picks a GuiFragment type from child mode, device and cpid, then builds a PlayerPresenter whose
 * PlayerView callbacks place that fragment into player_frame. Resume, pause and destroy are
 * forwarded to the presenter. When loaded data has tracks, the first track's id and cpid are
 * stored on the fragment, and playerViewListener later restarts the presenter with them. A
 * playback error finishes with result code -9, and so does a network loss outside offline mode,
 * without a result.
 */
package pl.prinodex.cpgo.flexiplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import java.net.HttpURLConnection;

import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.cache.HttpClientProvider;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.Network.NetworkStateListener;
import pl.prinodex.cpgo.flexiplayer.presenter.PlayerPresenter;
import pl.prinodex.cpgogui.GuiFragment;
import pl.prinodex.flexigui.PlayerController;
import pl.prinodex.flexigui.utils.ScreenUtils;
import pl.prinodex.gmapi.RuntimeState;
import pl.prinodex.hls.proxy.Player2;
import pl.prinodex.hls.proxy.PlayerError;

/**
 * Full screen player for a single media item.
 */
public class FlexiPlayerActivity extends AppCompatActivity implements NetworkStateListener {

	private static final String TAG = "FlexiPlayerActivity";

	/**
	 * These extra keys are read by readIntentExtras and written by launch and launchChildMode;
	 * TabletListActivity uses the same strings for its first three extras.
	 */
	private static final String MEDIA_ID_KEY = "mediaId";
	private static final String CPID_KEY = "cpid";
	private static final String DESC_KEY = "desc";
	private static final String IMAGE_URL_KEY = "imageUrl";
	private static final String CHILD_MODE_KEY = "childMode";

	private String mediaId;
	private int cpId;
	private String description;
	private String imageUrl;
	private boolean childMode;
	private boolean restoredState;

	private PlayerPresenter playerPresenter;

	private GuiFragment playerView;

	@Override
	@RequiresApi(api = 18)
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		AppLog.verbose(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flexi_activity);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// RuntimeState is a process-wide singleton, so enabling it and setting its session affects
		// every screen using it; TabletListActivity does the same setup in its own onCreate.
		RuntimeState.getInstance().setEnabled(true);
		// lets the app prepare each outgoing HTTP connection
		RuntimeState.getInstance().setSession(new com.thetransactioncompany.jsonrpc2.client.ConnectionConfigurator() {
			@Override
			public void configure(HttpURLConnection connection) {
				HttpClientProvider.configureConnection(connection);
			}
		});

		pl.prinodex.cpgo.Utils.helpers.ScreenUtils.enterImmersiveMode(this);
		this.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Must run before getPlayerType and GuiFragment.newInstance, because both read childMode,
		// cpId and imageUrl.
		readIntentExtras();
		restoredState = savedInstanceState != null;

		// The fragment is only created and sized to the whole screen here; the presenter adds it
		// to player_frame later through attachPlayer.
		playerView = GuiFragment.newInstance(getPlayerType(), imageUrl);
		playerView.setSize(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
		// Needs playerView to be set already, since the PlayerView callbacks and start4 hand it to
		// the presenter.
		initPlayer();
	}

	/**
	 * In child mode and on a phone the type depends on cpId: 0 gives the live GUI, any other value
	 * gives VOD. The tablet check applies only outside child mode.
	 */
	GuiFragment.GuiType getPlayerType() {
		if(childMode) {
			return cpId == 0 ? GuiFragment.GuiType.CHILD_LIVE : GuiFragment.GuiType.CHILD_VOD;
		} else if(ScreenUtils.isTabletDevice(this)) {
			return GuiFragment.GuiType.VOD_TABLET;
		} else {
			return cpId == 0 ? GuiFragment.GuiType.LIVE_FULL_MOBILE : GuiFragment.GuiType.VOD_MOBILE;
		}
	}

	void readIntentExtras() {
		mediaId = getIntent().getStringExtra(MEDIA_ID_KEY);
		// A missing cpid reads as 1, which counts as VOD.
		cpId = getIntent().getIntExtra(CPID_KEY, 1);
		description = getIntent().getStringExtra(DESC_KEY);
		imageUrl = getIntent().getStringExtra(IMAGE_URL_KEY);
		childMode = getIntent().getBooleanExtra(CHILD_MODE_KEY, false);
	}

	private void initPlayer() {
		// The language, both listeners and the view are all registered before start4 is called at
		// the end of this method.
		playerPresenter = new PlayerPresenter(this);
		playerPresenter.setLanguage(description);
		playerPresenter.setErrorListener(playerErrorListener);
		playerPresenter.setLoadListener(playerDataListener);
		playerPresenter.setView(new PlayerPresenter.PlayerView() {
			@Override
			public void attachPlayer() {
				try {
					// commitAllowingStateLoss lets the add go through even after the state was
					// saved; any exception is printed and swallowed, so the activity keeps running
					// without an attached player.
					getSupportFragmentManager().beginTransaction().add(R.id.player_frame, playerView, "playerFragment").commitAllowingStateLoss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public PlayerController getPlayerController() {
				return playerView;
			}

			@Override
			public View.OnClickListener getBackClickListener() {
				return new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				};
			}

			@Override
			public View.OnClickListener getFullscreenClickListener() {
				// Returns null because this screen has no fullscreen toggle, unlike
				// TabletListActivity, which returns a listener here.
				return null;
			}

			@Override
			public View.OnClickListener getSecondaryClickListener() {
				return null;
			}

			@Override
			public void showProgress() {
				// The next-material promo was clicked: play the next material.
				playerViewListener.onReady();
			}
		});
		// The same fragment, with the current mediaId and cpId, is later passed to restart by
		// playerViewListener.
		playerPresenter.start4(playerView, mediaId, cpId);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		AppLog.verbose(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(configuration);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.verbose(TAG, "onResume");
		playerPresenter.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLog.verbose(TAG, "onPause");
		playerPresenter.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLog.verbose(TAG, "onDestroy");
		// Releases the presenter, then shows the system UI again, undoing enterImmersiveMode from
		// onCreate.
		playerPresenter.release();

		pl.prinodex.cpgo.Utils.helpers.ScreenUtils.showSystemUi(this);
	}

	private PlayerPresenter.LoadListener playerDataListener = new PlayerPresenter.LoadListener() {

		@Override
		public void onLoaded(PlaybackData tracks) {
			// Only the first track's image and version are used. The completion listener is
			// installed only when the track list has an entry.
			if(tracks.tracks != null && tracks.tracks.items != null && !tracks.tracks.items.isEmpty()) {
				// Example: if the first item has id "x" and cpid 3, the fragment stores "x" and 3,
				// which playerViewListener reads back through getImageUrl and getImageVersion as
				// the next mediaId and cpId.
				playerView.setImage(tracks.tracks.items.get(0).id, tracks.tracks.items.get(0).cpid);
				playerView.setCompletionListener(playerViewListener);
			} else {
				// An empty or missing track list stores null and -1 on the fragment and installs
				// no completion listener.
				playerView.setImage(null, -1);
			}
		}
	};

	private Player2.ErrorListener playerErrorListener = new Player2.ErrorListener() {
		@Override
		public void onError(PlayerError playerError, int i, int il, Object o) {
			// Only an error carrying an error value is logged in detail and reported through
			// PlaybackErrorReporter together with the current mediaId and cpId.
			if (playerError != null && playerError.getError() != null) {
				AppLog.verbose(TAG, "onError - playerError: " + playerError.toString() + "( " + playerError.getError().name() + " ) i: " + i + " il: " + il);
				PlaybackErrorReporter.reportError(playerError, mediaId, cpId);
			} else {
				AppLog.verbose(TAG, "onError - playerError unknown");
			}

			// The code goes under "ERROR" only when it is known, but result code -9 is always set
			// before finishing, so the caller sees it for request 9 either way.
			Intent resultIntent = new Intent();
			if (playerError != null && playerError.getError() != null) {
				resultIntent.putExtra("ERROR", playerError.getError().getCode());
			}
			setResult(-9, resultIntent);

			finish();

		}
	};

	/**
	 * Starts for a result with request code 9 and sets no image URL or child flag, so
	 * readIntentExtras reads them as null and false.
	 */
	public static void launch(String mediaId, int cpId, String description, Activity activity) {
		Intent intent = new Intent(activity, FlexiPlayerActivity.class);
		intent.putExtra(MEDIA_ID_KEY, mediaId);
		intent.putExtra(CPID_KEY, cpId);
		intent.putExtra(DESC_KEY, description);
		activity.startActivityForResult(intent, 9);
	}

	/**
	 * Same as launch but with childMode true, so getPlayerType yields CHILD_LIVE for cpid 0 and
	 * CHILD_VOD for any other value, whatever the device.
	 */
	public static void launchChildMode(String id, int cpId, String description, String imageUrl, Activity activity) {
		Intent intent = new Intent(activity, FlexiPlayerActivity.class);
		intent.putExtra(MEDIA_ID_KEY, id);
		intent.putExtra(CPID_KEY, cpId);
		intent.putExtra(DESC_KEY, description);
		intent.putExtra(IMAGE_URL_KEY, imageUrl);
		intent.putExtra(CHILD_MODE_KEY, true);
		activity.startActivityForResult(intent, 9);
	}

	@Override
	public void onNetworkStateChanged(boolean isOn) {
		// Finishes only when the network went off and the process is not in offline mode;
		// regaining the network does nothing.
		if (!isOn && !CpGoProcess.getInstance().isOfflineMode()) {
			finish();
		}
	}

 	public GuiFragment.ReadyListener playerViewListener = new GuiFragment.ReadyListener() {
		@Override
		public void onReady() {
			// Removes the fragment first, then copies the URL and version stored on it by onLoaded
			// into mediaId and cpId before restart, so both restart and a later onBackPressed use
			// the new item.
			getSupportFragmentManager().beginTransaction().remove(playerView).commitAllowingStateLoss();
			cpId = playerView.getImageVersion();
			mediaId = playerView.getImageUrl();
			playerPresenter.restart(playerView, mediaId, cpId);
		}
	};

	@Override
	public void onBackPressed() {
		// After a restart, the returned mediaId is the next item's id, not the one from the
		// Intent; it is sent with RESULT_CANCELED.
		Intent intent = new Intent();
		intent.putExtra("keyMediaId", mediaId);
		setResult(Activity.RESULT_CANCELED, intent);

		// Only when the portrait_only resource is true is the orientation forced back to portrait
		// before finishing.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		finish();
	}
}
