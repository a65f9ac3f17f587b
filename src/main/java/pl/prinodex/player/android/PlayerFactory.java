/*
 * Exposes AndroidPlayer, which is package-private, as a Player2 through one static factory method.
 */
package pl.prinodex.player.android;

import pl.prinodex.ads.provider.Provider;
import pl.prinodex.hls.proxy.Player2;

public final class PlayerFactory {
    public static Player2 create(boolean pausesLocally, Provider drmManager) {
        return new AndroidPlayer(pausesLocally, drmManager);
    }
}
