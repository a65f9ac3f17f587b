/*
 * An abstract base for the dark-themed live player GUIs, adding the watch-live and on-air labels
 * to CpgoBaseGui and a shared listener that seeks to guiState.position. Each setPlaybackRange call
 * posts a UI update that refreshes the volume icon, sets the progress text, and sets the seek bar
 * against guiState.position. The same value is reported through updateCallback, and the labels are
 * toggled: on-air once the position reaches guiState.position, watch-live while it is behind.
 * resume() resets the labels to watch-live shown and on-air hidden until the next update.
 */
package pl.prinodex.cpgogui.guis;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import pl.prinodex.cpgogui.R2;
import pl.prinodex.cpgogui.VolumeUtils;
import pl.prinodex.flexigui.PlayerController;
import pl.prinodex.flexigui.utils.AspectRatio;
import pl.prinodex.flexigui.utils.ControlsConfig;
import pl.prinodex.flexigui.utils.ProgressCalculator;
import pl.prinodex.flexigui.utils.TimeFormatter;

public abstract class CpgoLiveGui extends CpgoBaseGui {

    protected TextView watchLiveLabel;
    private TextView onAirLabel;

    /**
     * This is shared with subclasses; guiState.position is read at tap time, so the seek always
     * targets the latest state.
     */
    View.OnClickListener watchLiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            guiEventListener.onSeek(guiState.position);
        }
    };

    public CpgoLiveGui(Context context, AspectRatio aspectRatio) {
        super(context, aspectRatio);
    }

    @Override
    protected void setViews(View view) {
        super.setViews(view);
        watchLiveLabel = (TextView) view.findViewById(R2.id.cpgo_gui_watch_live);
        onAirLabel = (TextView) view.findViewById(R2.id.cpgo_gui_on_air);
    }

    @Override
    public void setConfig(ControlsConfig config) {
        super.setConfig(config);
    }

    @Override
    public void setPlaybackRange(final long position, final long duration) {
        super.setPlaybackRange(position, duration);

        handler.post(new Runnable() {
            @Override
            public void run() {
                updateCallback.onPlayingChanged(isPlaying());
                // The icon refresh is skipped until a theme with volume icons has been assigned.
                if (theme != null && theme.volumeIcons != null) {
                    VolumeUtils.setVolumeIcon(theme.volumeIcons, volumeButton, getContext());
                }
                // Example: a real duration is shown as a time of day; DEFAULT_OFFSET instead shows
                // the position as an elapsed duration.
                if (duration != PlayerController.DEFAULT_OFFSET) {
                    progressText.setText(TimeFormatter.formatTimeOfDay(duration));
                } else {
                    progressText.setText(TimeFormatter.formatDuration(position));
                }
                seekBar.setProgress(ProgressCalculator.calculatePercent(position, guiState.position));
                // The same percentage is computed a second time for the callback, so the bar and
                // any listener get the same value.
                updateCallback.onProgressChanged(ProgressCalculator.calculatePercent(position, guiState.position));
                updateOnAirVisibility(position);
                updateWatchLiveVisibility(position);
            }
        });

    }

    private void updateOnAirVisibility(long position) {
        if (onAirLabel == null) {
            return;
        }

        // Example: with guiState.position 100, a position of 100 shows on-air and a position of 90
        // hides it. Watch-live below uses the opposite rule.
        if (position >= guiState.position) {
            onAirLabel.setVisibility(View.VISIBLE);
        } else {
            onAirLabel.setVisibility(View.GONE);
        }
    }

    private void updateWatchLiveVisibility(long position) {
        if (watchLiveLabel == null) {
            return;
        }

        if (position >= guiState.position) {
            watchLiveLabel.setVisibility(View.GONE);
        } else {
            watchLiveLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTheme() {
        theme = new CpgoBaseGui.Theme();
        theme.backgroundColor = R2.color.player_hud_grey_transparent;
        theme.barColor = R2.color.player_hud;
        theme.accentColor = R2.color.white245;
        theme.playIcon = R2.drawable.cpgo_player_play_btn;
        theme.pauseIcon = R2.drawable.cpgo_player_pause_btn;
        theme.closeIcon = R2.drawable.cpgo_player_close_btn;
        theme.replayIcon = R2.drawable.cpgo_player_replay_btn;
        theme.textColor = R2.color.white;
        // Four icons are listed in the order mute, low, mid and max, and VolumeUtils.setVolumeIcon
        // picks from them.
        theme.volumeIcons = new int[]{R2.drawable.cpgo_player_volume_mute, R2.drawable.cpgo_player_volume_low, R2.drawable.cpgo_player_volume_mid, R2.drawable.cpgo_player_volume_max};
        super.applyTheme();
    }

    @Override
    public boolean isControlsEnabled() {
        return true;
    }

    @Override
    void setupAdControls() {
        seekBar.setOnSeekBarChangeListener(seekListener);
        // Only playPauseButton is null-guarded; seekBar and watchLiveLabel must exist in every
        // layout that uses this class.
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(playPauseListener);
        }
        // theme must already be assigned, since its textColor resource id is resolved here.
        watchLiveLabel.setTextColor(ContextCompat.getColor(getContext(), theme.textColor));
    }

    @Override
    String getLabel(int progress) {
        // progress is added to totalDuration and the sum is formatted as a time of day, so
        // progress is an offset, not a percentage.
        return TimeFormatter.formatTimeOfDay(totalDuration + progress);
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public void setControlsShown(boolean shown) {
        // Not needed here
    }

    @Override
    public void resume() {
        super.resume();
        // The label reset is queued with post, so it runs after super.resume() finishes. It holds
        // until the next setPlaybackRange update recomputes both labels.
        post(new Runnable() {
            @Override
            public void run() {
                watchLiveLabel.setVisibility(View.VISIBLE);
                if (onAirLabel != null) {
                    onAirLabel.setVisibility(View.GONE);
                }
            }
        });
    }
}
