package pl.prinodex.adapter.advert;

/**
 * An advert placement of the pre-play data: position (name) and id (value), kept in
 * PlaybackData.AdConfig.sources under its position.
 */
public class MediaSource4 extends DefaultRequestSigner {
}
