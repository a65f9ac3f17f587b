package pl.prinodex.cpgogui;

import android.content.Context;
import android.media.AudioManager;
import android.widget.ImageButton;
import android.widget.SeekBar;

/**
 * Maps the music stream volume onto icons and a seek bar.
 */
public class VolumeUtils {

    /**
     * Updates volume icon in 4 different levels of volume according to passed icons array.
     *
     * @param iconsIds           array of 4 icons to set for player
     * @param volumeIcon         player view containing icon of volume control.
     */
    public static void setVolumeIcon(int[] iconsIds, ImageButton volumeIcon, Context context) {
        // Reads STREAM_MUSIC; the seek bar sync uses the same stream so the icon and bar agree.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (volumeIcon != null) {
            // Thresholds scale with max volume; with max 15, volume 4 (under 4.5) picks
            // iconsIds[1], volume 10 (under 10.5) picks iconsIds[2], and 11 picks iconsIds[3].
            // iconsIds must hold at least 4 entries.
            if (currentVolume <= 0)
                volumeIcon.setImageDrawable(context.getResources().getDrawable(iconsIds[0]));
            else if (currentVolume < 0.3 * maxVolume)
                volumeIcon.setImageDrawable(context.getResources().getDrawable(iconsIds[1]));
            else if (currentVolume < 0.7 * maxVolume)
                volumeIcon.setImageDrawable(context.getResources().getDrawable(iconsIds[2]));
            else
                volumeIcon.setImageDrawable(context.getResources().getDrawable(iconsIds[3]));
        }
    }

    /**
     * Synchronizes seekBar position with device's current volume level
     *
     * @param volumeSeekBar seek bar to update.
     */
    public static void syncSeekBarToVolume(SeekBar volumeSeekBar, Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Sets raw volume steps as progress, so the bar's max is expected to match the stream's
        // max volume.
        volumeSeekBar.setProgress(currentVolume);
    }

}
