/*
 * Polls the music stream volume and notifies the listener when the volume differs from the last
 * value seen; the caller must call checkVolume repeatedly, since nothing here schedules it.
 */
package pl.prinodex.player.quality;

import android.content.Context;
import android.media.AudioManager;

public class VolumeObserver {

    public interface VolumeListener {
        void onVolumeChanged(int currentVolume, int maxVolume);
    }

    private VolumeListener listener;
    private int lastVolume;
    private Context context;

    public VolumeObserver(Context context, VolumeListener listener) {
        this.listener = listener;
        this.context = context;
    }

    public void checkVolume() {
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // lastVolume starts at 0, so the first check reports any nonzero volume and reports
            // nothing if the first reading is 0.
            if (lastVolume != currentVolume) {
                int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                listener.onVolumeChanged(currentVolume, maxVolume);
                // Updated only after the listener returns; if the listener throws, lastVolume
                // stays unchanged and the next check reports the change again.
                lastVolume = currentVolume;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
