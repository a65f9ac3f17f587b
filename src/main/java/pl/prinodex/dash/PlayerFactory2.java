/*
 * Creates a DashPlayer2 for a provider, with no playback flag map.
 */
package pl.prinodex.dash;

import pl.prinodex.ads.provider.Provider;
import pl.prinodex.hls.proxy.Player2;

public class PlayerFactory2 {
    public static Player2 create(Provider dataSource) {
        return new DashPlayer2(dataSource, null);
    }
}
