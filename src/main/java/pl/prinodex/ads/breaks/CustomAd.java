/*
 * An Ad with zero width and height whose isPlayable skips the size check, needing only a non-empty
 * URL and a nonzero duration.
 */
package pl.prinodex.ads.breaks;

public class CustomAd extends Ad {

    public CustomAd(String url, int offset, int duration, String imageUrl, String clickUrl, String trackingUrl) {
        super(url, offset, duration, imageUrl, clickUrl, trackingUrl, 0, 0);
    }

    @Override
    public boolean isPlayable() {
        return url != null && !url.isEmpty() && duration != 0;

    }
}
