/*
 * Chooses the player implementation for a source from the mode its SourceProbe detects. ANDROID
 * sources get the second factory only when secure mode is on and the caller asks for the fallback
 * player; otherwise they get the standard Android factory with the configured fallback flag. DASH
 * sources get the DASH player with the flag map, but only on KitKat or later. Any other mode, or
 * DASH below KitKat, returns null, so callers must handle a null player.
 */
package pl.prinodex.source.factory;

import android.os.Build;

import pl.prinodex.ads.provider.Provider;
import pl.prinodex.dash.PlayerFactory2;
import pl.prinodex.player.track.StringFlagMap;
import pl.prinodex.hls.proxy.Player2;
import pl.prinodex.hls.proxy.SourceProbe;
import pl.prinodex.player.android.PlayerFactory;
import pl.prinodex.player.android.PlayerProvider;

public class SourceFactory implements PlayerProvider {

    private boolean fallbackEnabled = false;
    private boolean secureEnabled = false;
    /**
     * Stays null unless the three-argument constructor sets it, and is passed to the DASH factory
     * as it is.
     */
    private StringFlagMap playerFlags;

    public SourceFactory() {
    }

    public SourceFactory(boolean playerFallbackEnabled) {
        this.fallbackEnabled = playerFallbackEnabled;
    }

    public SourceFactory(boolean playerFallbackEnabled, boolean secureEnabled, StringFlagMap playerFlags) {
        this.fallbackEnabled = playerFallbackEnabled;
        this.secureEnabled = secureEnabled;
        this.playerFlags = playerFlags;
    }

    @Override
    public Player2 createPlayer(Provider provider, SourceProbe probe, boolean useFallbackPlayer) {
        Player2 player = null;
        switch (probe.detectMode()) {
            case ANDROID:
                // Both the instance's secure setting and the per-call useFallbackPlayer flag must
                // be true; fallbackEnabled plays no part in this branch.
                if (secureEnabled && useFallbackPlayer) {
                    player = PlayerFactory2.create(provider);
                    break;
                }
                player = PlayerFactory.create(fallbackEnabled, provider);
                break;
            case DASH:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    player = pl.prinodex.dash.PlayerFactory.createPlayer(provider, playerFlags);
                }
                break;
            default:
                break;
        }
        return player;
    }
}
