/*
 * Kids-mode VOD overlay with a light theme, kid icons and a volume seek bar wired straight to the
 * device music stream. It is not seekable, but its controls are enabled, it may go full screen,
 * and it ignores setControlsShown. On each playback range update it posts a task that clamps the
 * elapsed value to guiState.position. That task then updates the time text, the seek bar and the
 * callback. Afterwards the volume bar is synced to the current volume. setupAdControls wires the
 * volume, seek and play/pause listeners.
 */
package pl.prinodex.cpgogui.guis;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

import pl.prinodex.cpgogui.R;
import pl.prinodex.cpgogui.VolumeUtils;
import pl.prinodex.flexigui.utils.AspectRatio;
import pl.prinodex.flexigui.utils.ProgressCalculator;
import pl.prinodex.flexigui.utils.TimeFormatter;

public class CpgoVodChildGui extends CpgoBaseGui {
    /**
     * Found in setViews. Its max and progress are device volume steps, not percent.
     */
    SeekBar volumeSeekBar;

    @Override
    int getViewId() {
        return R.layout.cpgo_vod_gui;
    }

    @Override
    int getBottomLayout() {
        return R.layout.cpgo_child_gui_bottom;
    }

    public CpgoVodChildGui(Context context, AspectRatio ratio) {
        super(context, ratio);
        setupSandboxTouch();
    }

    @Override
    protected void setViews(View view) {
        super.setViews(view);
        volumeSeekBar = (SeekBar) view.findViewById(R.id.cpgo_gui_volume_seekbar);
    }

    @Override
    protected void applyTheme() {
        theme = new CpgoBaseGui.Theme();
        theme.backgroundColor = R.color.white245;
        theme.barColor = R.color.white245;
        theme.playIcon = R.drawable.cpgo_player_play_btn_kids;
        theme.pauseIcon = R.drawable.cpgo_player_pause_btn_kids;
        theme.closeIcon = R.drawable.cpgo_player_close_btn_kids;
        theme.textColor = R.color.kid_mode_player_gray;
        theme.replayIcon = R.drawable.cpgo_player_replay_btn_kids;
        // Only slot zero differs. Every non-zero volume level shows the same max kid icon.
        theme.volumeIcons = new int[]{R.drawable.cpgo_player_volume_mute_kids,
                R.drawable.cpgo_player_volume_max_kids,
                R.drawable.cpgo_player_volume_max_kids,
                R.drawable.cpgo_player_volume_max_kids};
        super.applyTheme();
    }

    private void setupVolumeSeekBar(SeekBar seekBar) {
        // The bar's range equals the stream's own steps, so progress maps one-to-one to volume.
        // For example, a stream max of 15 and a volume of 7 put the bar at 7 of 15.
        seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // fromUser is not checked. Any progress change made after this listener is set,
                // including one from code, also writes the stream volume.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // empty
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // empty
            }
        });
    }

    @Override
    public void setPlaybackRange(final long start, final long end) {
        super.setPlaybackRange(start, end);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The elapsed value starts as the range start and is capped at the stored
                // position. For example, start 95 with position 90 is shown and measured as 90.
                long duration = start;
                // The playing state is reported on every range update, before the progress values.
                updateCallback.onPlayingChanged(isPlaying());
                if (duration > guiState.position) {
                    duration = guiState.position;
                }
                progressText.setText(TimeFormatter.formatDuration(duration));
                seekBar.setProgress(ProgressCalculator.calculatePercent(duration, guiState.position));
                updateCallback.onProgressChanged(ProgressCalculator.calculatePercent(duration, guiState.position));
            }
        });
        // Runs directly on the caller's thread, outside the posted task. It may therefore run
        // before the posted progress update.
        VolumeUtils.syncSeekBarToVolume(volumeSeekBar, getContext());
    }

    @Override
    void setupAdControls() {
        // volumeSeekBar must already be set by setViews; setupVolumeSeekBar dereferences it at
        // once.
        setupVolumeSeekBar(volumeSeekBar);
        volumeButton.setOnClickListener(volumeClickListener);
        seekBar.setOnSeekBarChangeListener(seekListener);
        playPauseButton.setOnClickListener(playPauseListener);
    }

    @Override
    String getLabel(int progress) {
        // The label is the seek offset plus currentPosition, formatted as a duration.
        return TimeFormatter.formatDuration(progress + currentPosition);
    }

    @Override
    public void showReplayIcon() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The pending hide task is cancelled first. The button then gets the kid replay
                // drawable directly, not theme.replayIcon.
                cancelHideTask();
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.cpgo_player_replay_btn_kids));
            }
        });
    }

    /**
     * Kept as a no-op so the constructor call has nothing to wire in this mode.
     */
    private void setupSandboxTouch() {
        //ignore
    }

    @Override
    public void setControlsShown(boolean isShown) {
        //ignore
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public boolean isControlsEnabled() {
        return true;
    }

    @Override
    public boolean isFullscreenAllowed() {
        return true;
    }
}
