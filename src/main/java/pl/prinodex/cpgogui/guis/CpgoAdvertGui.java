/*
 * Adapts the base player controls for advert playback. It supplies the advert layouts and turns
 * off seeking, fullscreen, the audio-language menu and the show/hide hook. It also shows a
 * countdown of the remaining ad time. The base constructor calls getViewId, getBottomLayout and
 * setupAdControls, so these run before this class's constructor body.
 */
package pl.prinodex.cpgogui.guis;

import android.content.Context;

import java.util.List;

import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.cpgogui.R;
import pl.prinodex.flexigui.utils.AspectRatio;
import pl.prinodex.flexigui.utils.ProgressCalculator;
import pl.prinodex.flexigui.utils.TimeFormatter;

public class CpgoAdvertGui extends CpgoBaseGui {


    public CpgoAdvertGui(Context context, AspectRatio aspectRatio) {
        super(context, aspectRatio);
    }

    @Override
    int getViewId() {
        return R.layout.cpgo_advert_gui;
    }

    @Override
    int getBottomLayout() {
        return R.layout.cpgo_gui_advert_bottom;
    }

    @Override
    String getLabel(int resolutionIndex) {
        return null;
    }

    @Override
    public void setControlsShown(boolean controlsShown) {

    }

    @Override
    public void setPlaybackRange(final long position, final long duration) {
        // The base call stores position and duration synchronously and refreshes the volume icon
        // before the countdown below is posted.
        super.setPlaybackRange(position, duration);

        this.handler.post(new Runnable() {

            @Override
            public void run() {
                // Remaining time is guiState.position (set by setBufferRange) minus position; for
                // example, 30000 and 12000 give 18000 ms, which is formatted into the R.string.ad
                // template.
                int progress = (int) (guiState.position - position);

                progressText.setText(String.format(getContext().getString(R.string.ad), TimeFormatter.formatDuration(progress)));
                // The bar shows the ProgressCalculator percent of position against
                // guiState.position, so it fills as the ad plays.
                seekBar.setProgress(ProgressCalculator.calculatePercent(position, guiState.position));
            }
        });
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
        return false;
    }


    @Override
    public void setAudioLangs(List<Resolution> availableLangs, Resolution currentLang) {

    }

    @Override
    void setupAdControls() {
        removeAdButton.setOnClickListener(adClickListener);

        // Touch handling is removed and the bar is disabled, so the viewer cannot drag it. The
        // alpha reset is posted to run after the disabled state is drawn, keeping the progress
        // fully opaque instead of dimmed.
        seekBar.setOnTouchListener(null);
        seekBar.setEnabled(false);

        seekBar.post(new Runnable() {
            @Override
            public void run() {
                seekBar.getProgressDrawable().setAlpha(255);
            }

        });
        volumeButton.setOnClickListener(volumeClickListener);

    }


}
