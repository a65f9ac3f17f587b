/*
 * Follows HDMI audio plug broadcasts and reports changes to a listener. register subscribes and
 * returns the state built from the sticky intent that registerReceiver hands back. After that, the
 * inner receiver compares each broadcast's state with currentState and calls the listener only
 * when they differ. unregister must follow a register on the same instance.
 */
package com.obteria.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class HdmiAudioReceiver {
    /** Treats N preview builds that still report API 23 as API 24. */
    public static final int SDK_LEVEL = android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.CODENAME.charAt(0) == 'N' ? android.os.Build.VERSION_CODES.N : android.os.Build.VERSION.SDK_INT;

    private final Context context;
    private final BroadcastReceiver receiver;
    private final HdmiListener listener;

    HdmiAudioState currentState;

    public HdmiAudioReceiver(Context context, HdmiListener listener) {
        if (context == null || listener == null) {
            throw new NullPointerException();
        }

        this.context = context;
        this.listener = listener;
        // Below API 21 no receiver exists, so register reports the state built from a null intent
        // and unregister does nothing.
        this.receiver = SDK_LEVEL >= 21 ? new HdmiPlugReceiver() : null;
    }

    public HdmiAudioState register() {
        Intent plugged = receiver != null ? this.context.registerReceiver(receiver, new IntentFilter("android.media.action.HDMI_AUDIO_PLUG")) : null;
        currentState = HdmiAudioState.fromIntent(plugged);
        return currentState;
    }

    public void unregister() {
        if (receiver != null) {
            this.context.unregisterReceiver(this.receiver);
        }
    }

    private final class HdmiPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky replay sent on registration is skipped, because register has already read
            // that state.
            if (!isInitialStickyBroadcast()) {
                HdmiAudioState newState = HdmiAudioState.fromIntent(intent);
                // Comparing with equals keeps repeated broadcasts of the same state from reaching
                // the listener.
                if (!newState.equals(currentState)) {
                    currentState = newState;
                    listener.onHdmiAudioChanged(newState);
                }
            }
        }
    }

    public interface HdmiListener {
        void onHdmiAudioChanged(AudioCapabilities state);
    }
}
