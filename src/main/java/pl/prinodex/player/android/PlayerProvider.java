/*
 * Declares a single factory method that builds a Player2 from a DRM provider, a probe and a flag.
 */
package pl.prinodex.player.android;

import pl.prinodex.ads.provider.Provider;
import pl.prinodex.hls.proxy.Player2;
import pl.prinodex.hls.proxy.SourceProbe;

public interface PlayerProvider {
    Player2 createPlayer(Provider drm, SourceProbe probe, boolean loc);
}
