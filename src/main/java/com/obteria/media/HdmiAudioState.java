package com.obteria.media;

import android.content.Intent;
import android.media.AudioManager;

/**
 * The audio capabilities read from an HDMI audio plug broadcast.
 */
final class HdmiAudioState extends AudioCapabilities {

    private HdmiAudioState(int[] formats, int maxChannels) {
        super(formats, maxChannels);
    }

    /**
     * A null intent, or one that reports the plug as removed, gives plain stereo PCM. A plugged
     * receiver without a channel count is taken to accept 8 channels.
     */
    static HdmiAudioState fromIntent(Intent intent) {
        if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
            return new HdmiAudioState(DEFAULT_FORMATS, DEFAULT_MAX_CHANNELS);
        }
        return new HdmiAudioState(intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
                intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 8));
    }
}
