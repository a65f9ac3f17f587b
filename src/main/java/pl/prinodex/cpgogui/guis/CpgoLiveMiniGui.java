/*
 * A compact live-stream overlay built on the live GUI. It uses its own mini layout and bottom bar
 * and adds a full-screen button and an on-air label. It reports itself as not seekable, not
 * allowed to go full screen and without enabled controls. Each playback range update posts one
 * task that compares the range start with guiState.position. That task shows the on-air label and
 * the watch-live label as opposites.
 */
package pl.prinodex.cpgogui.guis;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import pl.prinodex.cpgogui.R;
import pl.prinodex.flexigui.utils.AspectRatio;
import pl.prinodex.flexigui.utils.ControlsConfig;

public class CpgoLiveMiniGui extends CpgoLiveGui {

    /**
     * Assigned only in setViews; setConfig attaches the listener named "fullScreen" to it.
     */
    private ImageButton fullScreenButton;
    private TextView onAirText;

    public CpgoLiveMiniGui(Context context, AspectRatio ratio) {
        super(context, ratio);
        // Runs after the super constructor returns, so watchLiveLabel must already be assigned by
        // then.
        setupSandboxTouch();
    }

    @Override
    int getViewId() {
        return R.layout.cpgo_live_gui_mini;
    }

    @Override
    protected void setViews(View view) {
        super.setViews(view);
        fullScreenButton = (ImageButton) view.findViewById(R.id.cpgo_gui_full);
        onAirText = (TextView) view.findViewById(R.id.cpgo_gui_on_air);
    }

    void setupSandboxTouch() {
        watchLiveLabel.setOnClickListener(watchLiveClickListener);
    }

    @Override
    int getBottomLayout() {
        return R.layout.cpgo_gui_live_mini_bottom;
    }

    @Override
    public void setConfig(ControlsConfig config) {
        super.setConfig(config);
        // Any exception is printed and swallowed, including a null button or a failing getListener
        // lookup. super.setConfig has already run by this point.
        try {
            fullScreenButton.setOnClickListener(config.getListener("fullScreen"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPlaybackRange(final long start, final long end) {
        super.setPlaybackRange(start, end);
        // Both visibility changes run inside one task posted to handler, so they happen together
        // on the handler's thread and not on the caller's.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateOnAirVisibility(start);
                updateWatchLiveVisibility(start);
            }
        });
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public boolean isFullscreenAllowed() {
        return false;
    }

    private void updateOnAirVisibility(long start) {
        if (onAirText == null) return;
        // A start at or past the stored position counts as on air. For example, start 500 with
        // position 500 shows the on-air label and hides the watch-live label. Start 400 with
        // position 500 does the reverse.
        if (start >= guiState.position) {
            onAirText.setVisibility(View.VISIBLE);
        } else {
            onAirText.setVisibility(View.GONE);
        }
    }

    private void updateWatchLiveVisibility(long start) {
        // Mirror of updateOnAirVisibility. The watch-live label is hidden exactly when the on-air
        // label is shown.
        if (watchLiveLabel == null) return;
        if (start >= guiState.position) {
            watchLiveLabel.setVisibility(View.GONE);
        } else {
            watchLiveLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isControlsEnabled() {
        return false;
    }

    @Override
    protected void applyTheme() {
        // A new Theme is filled completely before super.applyTheme() is called last.
        theme = new CpgoBaseGui.Theme();

        theme.backgroundColor = R.color.player_hud_grey_transparent;
        theme.barColor = R.color.player_hud;
        theme.textColor = R.color.white245;
        theme.playIcon = R.drawable.cpgo_player_play_btn;
        theme.pauseIcon = R.drawable.cpgo_player_pause_btn;
        theme.closeIcon = R.drawable.cpgo_player_close_btn;
        theme.replayIcon = R.drawable.cpgo_player_replay_btn;
        // The four icons are ordered mute, low, mid and max.
        theme.volumeIcons = new int[]{R.drawable.cpgo_player_volume_mute,
                R.drawable.cpgo_player_volume_low,
                R.drawable.cpgo_player_volume_mid,
                R.drawable.cpgo_player_volume_max};

        super.applyTheme();
    }
}
