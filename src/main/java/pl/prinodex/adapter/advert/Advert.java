package pl.prinodex.adapter.advert;

import java.util.ArrayList;
import java.util.List;

/**
 * One advert as read by advert.response.AdvertParser from the ad server's XML: offset (delay, in
 * percent when active), block (kind), dur (timeout), descr (clickUrl), on_emitted (uniqueKey),
 * on_clicked (label), url (imageUrl), src (streamUrl), vipexcl (loopCount), pre/postjingle
 * (start/endMode), pre/posttimewindow (startTime/length), campaign (description), size, the srcreq
 * sources (events) and progress hits. AdRequester sets the placement from the request's slot.
 */
public class Advert {
    public PlaybackData.AdConfig.Slot placement;
    public boolean active = false;
    /**
     * -1 means unset; buildPlaybackItems treats any delay above zero, on an advert with a stream,
     * as a mid-roll offset.
     */
    public int delay = -1;
    public int kind = -1;
    public int timeout = -1;
    public String clickUrl;
    public String uniqueKey;
    public String label;
    public String imageUrl;
    public String streamUrl;
    public int loopCount = 1;
    public int startMode = 2;
    public int endMode = 2;
    public int startTime = -1;
    public int length = -1;
    public String description;
    public int width;
    public int height;
    /**
     * Starts empty, and hasPlayable iterates it without a null check.
     */
    public List<MediaSource2> events = new ArrayList<MediaSource2>();
    public List<AdvertProgressHit> progressHits = new ArrayList<AdvertProgressHit>();

    /**
     * Playable when a source has an address or a direct src is set.
     */
    public boolean hasPlayable() {
        for (MediaSource2 source : events) {
            if (source.url != null && source.url.length() > 0) {
                return true;
            }
        }
        // Unlike a source address, a direct src counts even when it is empty; only null fails.
        return streamUrl != null;
    }
}
