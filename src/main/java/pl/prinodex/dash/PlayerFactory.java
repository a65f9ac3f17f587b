package pl.prinodex.dash;

import pl.prinodex.ads.provider.Provider;
import pl.prinodex.player.track.StringFlagMap;
import pl.prinodex.hls.proxy.Player2;

public final class PlayerFactory
{
    /**
     * Factory method which creates a DASH {@link Player2} instance.
     *
     * @param provider Generalized media provider
     * @return {@link Player2} object which supports
     * DASH playback.
     */
    public static Player2 createPlayer(Provider provider) {
        // Passing null flags means prepare() skips applying any player flag values.
        return new DashPlayer(provider, null);
    }

    /**
     * Factory method which creates a DASH {@link Player2} instance.
     *
     * @param provider Generalized media provider
     * @param flags Map of player flags
     * @return {@link Player2} object which supports
     * DASH playback.
     */
    public static Player2 createPlayer(Provider provider, StringFlagMap flags) {
        // The flags, if non-null, are applied to the underlying player on each prepare().
        return new DashPlayer(provider, flags);
    }

}
