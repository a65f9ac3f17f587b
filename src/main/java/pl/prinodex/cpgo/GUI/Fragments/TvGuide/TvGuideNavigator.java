package pl.prinodex.cpgo.GUI.Fragments.TvGuide;

import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Media.MediaDef;

/**
 * Opens what a tap in the TV guide points at. Written for the tablet guide page, which calls it
 * the way the phone page calls its own static openMediaCard; both open the same card.
 */
public class TvGuideNavigator {

    private TvGuideNavigator() {
    }

    /**
     * A channel that is not found (null media definition) opens nothing.
     */
    public static void openMediaCard(MediaDef md, ChannelItem ci) {
        if (md == null) {
            return;
        }
        // ci may be null, as it is when the guide fragment opens a channel from its logo.
        TvGuidePageFragment.openMediaCard(md, ci);
    }
}
