/*
 * A kid-themed live player GUI built on the shared base GUI. It inflates the VOD layout with a
 * live bottom bar, binds a volume slider, a guide icon and the on-air and watch-live labels, and
 * fills a light theme before the base applies it. Each setPlaybackRange call posts a UI update: it
 * sets the progress text, sets the seek bar against guiState.position, and toggles the two labels
 * by whether the position has reached guiState.position. setupAdControls ties the slider to the
 * music stream and makes watch-live seek back to guiState.position.
 */
package pl.prinodex.cpgogui.guis;

import android.content.Context;
import android.media.AudioManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import pl.prinodex.cpgogui.R2;
import pl.prinodex.cpgogui.VolumeUtils;
import pl.prinodex.flexigui.PlayerController;
import pl.prinodex.flexigui.utils.AspectRatio;
import pl.prinodex.flexigui.utils.ProgressCalculator;
import pl.prinodex.flexigui.utils.TimeFormatter;

public class CpgoLiveChildGui extends CpgoBaseGui {

    protected SimpleDraweeView liveGuideIcon;
    TextView onAirLabel;
    protected TextView watchLiveLabel;
    /**
     * Bound in setViews and wired to the music stream only in setupAdControls; every
     * setPlaybackRange call also re-syncs it to the current volume.
     */
    SeekBar volumeSeekBar;

    @Override
    int getViewId() {
        // The VOD layout id is reused here; the live-specific controls come from the bottom layout
        // returned just below.
        return R2.layout.cpgo_vod_gui;
    }

    @Override
    int getBottomLayout() {
        return R2.layout.cpgo_child_live_gui_bottom;
    }

    public CpgoLiveChildGui(Context context, AspectRatio aspectRatio) {
        super(context, aspectRatio);
    }

    @Override
    protected void setViews(View view) {
        super.setViews(view);
        volumeSeekBar = (SeekBar) view.findViewById(R2.id.cpgo_gui_volume_seekbar);
        // findViewById returns null when the inflated layout lacks an id; liveGuideIcon and
        // onAirLabel are null-checked wherever they are used later.
        liveGuideIcon = (SimpleDraweeView) view.findViewById(R2.id.live_guide_icon);
        onAirLabel = (TextView) view.findViewById(R2.id.cpgo_gui_on_air);
        watchLiveLabel = (TextView) view.findViewById(R2.id.cpgo_gui_watch_live);
    }

    @Override
    protected void applyTheme() {
        // Every field is assigned before super.applyTheme() runs, so whatever the base does with
        // theme sees the kid values rather than a half-filled object.
        theme = new CpgoBaseGui.Theme();
        theme.backgroundColor = R2.color.white245;
        theme.barColor = R2.color.white245;
        theme.playIcon = R2.drawable.cpgo_player_play_btn_kids;
        theme.pauseIcon = R2.drawable.cpgo_player_pause_btn_kids;
        theme.closeIcon = R2.drawable.cpgo_player_close_btn_kids;
        theme.accentColor = R2.color.kid_mode_player_gray;
        theme.replayIcon = R2.drawable.cpgo_player_replay_btn_kids;
        theme.textColor = R2.color.kid_mode_player_gray;
        // The array holds four slots, but only the first is the mute icon. The other three all
        // point at the max icon, so every non-mute level shows the same picture.
        theme.volumeIcons = new int[]{R2.drawable.cpgo_player_volume_mute_kids, R2.drawable.cpgo_player_volume_max_kids, R2.drawable.cpgo_player_volume_max_kids, R2.drawable.cpgo_player_volume_max_kids};
        super.applyTheme();
    }

    private void setupVolumeBar(SeekBar volumeSeekBar) {
        // The range is the device's music-stream range, so one slider step equals one stream
        // volume step. The slider starts at the current volume.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so any change is written to the stream, including one made
                // by code. FLAG_REMOVE_SOUND_AND_VIBRATE keeps the write from making a click sound
                // or vibration.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Don't care
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Don't care
            }
        });
    }

    @Override
    public void setPlaybackRange(final long position, final long duration) {
        super.setPlaybackRange(position, duration);

        // The view updates are posted to handler, while the volume sync below runs straight away
        // on the calling thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateCallback.onPlayingChanged(isPlaying());
                // Example: a real duration is shown as a time of day. When duration equals
                // PlayerController.DEFAULT_OFFSET, the position is shown as an elapsed duration
                // instead.
                if (duration != PlayerController.DEFAULT_OFFSET) {
                    progressText.setText(TimeFormatter.formatTimeOfDay(duration));
                } else {
                    progressText.setText(TimeFormatter.formatDuration(position));
                }
                seekBar.setProgress(ProgressCalculator.calculatePercent(position, guiState.position));
                // Example: with guiState.position 100, a position of 100 shows on-air and hides
                // watch-live, while a position of 90 does the reverse.
                updateOnAirVisibility(position);
                updateWatchLiveVisibility(position);
            }
        });
        VolumeUtils.syncSeekBarToVolume(volumeSeekBar, getContext());
    }

    @Override
    public void setGuiState(GuiState guiState) {
        super.setGuiState(guiState);
        // The base state is applied first; the icon is then loaded from the new state's imageUrl
        // when the layout has one.
        if (liveGuideIcon != null) {
            liveGuideIcon.setImageURI(guiState.imageUrl);
        }
    }

    @Override
    void setupAdControls() {
        setupVolumeBar(volumeSeekBar);
        volumeButton.setOnClickListener(volumeClickListener);
        seekBar.setOnSeekBarChangeListener(seekListener);
        playPauseButton.setOnClickListener(playPauseListener);
        // guiState.position is read when the label is tapped, not when the listener is attached,
        // so the seek uses the latest state.
        watchLiveLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guiEventListener.onSeek(guiState.position);
            }
        });
        // theme must already be assigned here, because its textColor resource is read.
        watchLiveLabel.setTextColor(ContextCompat.getColor(getContext(), theme.textColor));
    }

    @Override
    String getLabel(int progress) {
        // progress is added to totalDuration and the sum is formatted as a time of day, so
        // progress acts as an offset here, not as a percentage.
        return TimeFormatter.formatTimeOfDay(totalDuration + progress);
    }

    private void updateOnAirVisibility(long position) {
        if (onAirLabel == null) {
            return;
        }

        // The comparison uses >=, so a position exactly equal to guiState.position already counts
        // as on air.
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

        // This is the mirror of the on-air rule: watch-live shows only while the position is
        // behind guiState.position.
        if (position >= guiState.position) {
            watchLiveLabel.setVisibility(View.GONE);
        } else {
            watchLiveLabel.setVisibility(View.VISIBLE);
        }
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

    @Override
    public void setControlsShown(boolean shown) {
        // Not needed here
    }
}
