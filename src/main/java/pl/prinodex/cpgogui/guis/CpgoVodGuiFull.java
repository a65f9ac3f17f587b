/*
 * Abstract base for full VOD overlays. It adds a quality label and a settings button to the VOD
 * layout and standard bottom bar, and applies the dark theme. Subclasses supply the quality and
 * settings click behaviour through two abstract listener factories. setupAdControls wires the
 * seek, quality, settings, volume and play/pause listeners, and adds an aspect-ratio menu item.
 * Quality and playback-range updates are posted through handler, so the label, volume icon,
 * progress text, seek bar and callback change in one task. It is seekable and its controls are
 * enabled.
 */
package pl.prinodex.cpgogui.guis;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.cpgogui.R;
import pl.prinodex.cpgogui.VolumeUtils;
import pl.prinodex.flexigui.PlayerController;
import pl.prinodex.flexigui.utils.AspectRatio;
import pl.prinodex.flexigui.utils.AspectRatios;
import pl.prinodex.flexigui.utils.ProgressCalculator;
import pl.prinodex.flexigui.utils.TimeFormatter;

public abstract class CpgoVodGuiFull extends CpgoBaseGui {

    protected TextView qualityText;
    protected ImageButton settingsButton;

    public CpgoVodGuiFull(Context context, AspectRatio ratio) {
        super(context, ratio);
        // The auto-hide is scheduled as soon as the overlay is built.
        scheduleHideTask();
    }

    @Override
    void setupAdControls() {
        seekBar.setOnSeekBarChangeListener(seekListener);
        // Each listener factory is called once here. qualityText and settingsButton must already
        // be found by setViews.
        qualityText.setOnClickListener(getQualityClickListener());
        settingsButton.setOnClickListener(getSettingsClickListener());

        volumeButton.setOnClickListener(volumeClickListener);

        // guiState.aspectRatio must be non-null here, because its label becomes the item's current
        // value.
        addMenuItem(createAspectItem(guiState.aspectRatio.getLabel(), AspectRatios.labels()));

        // playPauseButton may be absent from the layout, so it alone is null-checked.
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(playPauseListener);
        }
    }

    abstract View.OnClickListener getQualityClickListener();

    abstract View.OnClickListener getSettingsClickListener();

    @Override
    int getViewId() {
        return R.layout.cpgo_vod_gui;
    }

    @Override
    int getBottomLayout() {
        return R.layout.cpgo_gui_bottom;
    }

    @Override
    protected void setViews(View view) {
        super.setViews(view);
        qualityText = (TextView) view.findViewById(R.id.cpgo_gui_quality);
        settingsButton = (ImageButton) view.findViewById(R.id.cpgo_gui_settings);
    }

    @Override
    protected void applyTheme() {
        theme = new CpgoBaseGui.Theme();
        theme.backgroundColor = R.color.player_hud_grey_transparent;
        theme.barColor = R.color.player_hud;
        theme.textColor = R.color.white245;
        theme.playIcon = R.drawable.cpgo_player_play_btn;
        theme.pauseIcon = R.drawable.cpgo_player_pause_btn;
        theme.closeIcon = R.drawable.cpgo_player_close_btn;
        theme.replayIcon = R.drawable.cpgo_player_replay_btn;
        theme.volumeIcons = new int[]{R.drawable.cpgo_player_volume_mute,
                R.drawable.cpgo_player_volume_low,
                R.drawable.cpgo_player_volume_mid,
                R.drawable.cpgo_player_volume_max};
        super.applyTheme();
    }

    @Override
    public void setQualities(List<Resolution> qualities, Resolution quality) {
        super.setQualities(qualities, quality);
        // The task is posted only when super.setQualities leaves a selected quality. Otherwise the
        // label keeps its previous text and visibility.
        if (guiState.selectedQuality != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    qualityText.setText(guiState.selectedQuality.getLabel());
                    qualityText.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void setAdPositions(List<Integer> positions) {
        super.setAdPositions(positions);
        // The same positions list goes to setMidrollMarkers after the superclass handles it.
        setMidrollMarkers(positions);
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public boolean isControlsEnabled() {
        return true;
    }

    @Override
    public void setPlaybackRange(final long start, final long end) {
        super.setPlaybackRange(start, end);
        handler.post(new Runnable() {
            @Override
            public void run() {
                long duration = start;
                updateCallback.onPlayingChanged(isPlaying());
                // The volume icon is refreshed only when a theme with icons exists.
                if (theme != null && theme.volumeIcons != null) {
                    VolumeUtils.setVolumeIcon(theme.volumeIcons, volumeButton, getContext());
                }
                // When end differs from PlayerController.DEFAULT_OFFSET, the text shows end as a
                // time of day and start is left unclamped. Otherwise start is capped at position
                // and shown as a duration. For example, start 120, position 100 and the default
                // end show 100.
                if (end != PlayerController.DEFAULT_OFFSET) {
                    progressText.setText(TimeFormatter.formatTimeOfDay(end));
                } else {
                    if (duration > guiState.position) {
                        duration = guiState.position;
                    }
                    progressText.setText(TimeFormatter.formatDuration(duration));
                }
                // The bar and the callback both use the same percent, from the possibly clamped
                // value against position.
                seekBar.setProgress(ProgressCalculator.calculatePercent(duration, guiState.position));
                updateCallback.onProgressChanged(ProgressCalculator.calculatePercent(duration, guiState.position));
            }
        });
    }

    @Override
    String getLabel(int progress) {
        // The label is the seek offset plus currentPosition, formatted as a duration.
        return TimeFormatter.formatDuration(progress + currentPosition);
    }

    @Override
    public void setControlsShown(boolean isShown) {
        // ignore
    }
}
