/*
 * Describes one ad: its media URL, start offset, duration, image, click and tracking URLs and
 * pixel size, plus a playback state that starts at WAIT and changes only through setState.
 * Subclasses read the protected fields directly, and isPlayable decides whether the ad has enough
 * data to be shown.
 */
package pl.prinodex.ads.breaks;

public class Ad {
    public interface Callback {
        void onResult(String result);
    }
    protected String url;
    protected String title;
    protected String imageUrl;
    protected String clickUrl;
    protected String trackingUrl;
    protected int width;
    protected int height;
    protected int offset;
    protected int duration;

    public enum AdState {WAIT, ON_AIR, SHOWN}

    /**
     * Stays WAIT until a caller moves it to ON_AIR or SHOWN; no method in this class advances it.
     */
    protected AdState state = AdState.WAIT;

    public Ad(String url, int offset, int duration, String imageUrl, String clickUrl, String trackingUrl, int width, int height) {
        this.url = url;
        this.offset = offset;
        this.duration = duration;
        this.imageUrl = imageUrl;
        this.clickUrl = clickUrl;
        this.trackingUrl = trackingUrl;
        this.width = width;
        this.height = height;
    }

    public void setState(AdState state) {
        this.state = state;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isPlayable() {
        // Only a zero duration is rejected, so a negative one passes: width 640, height 360, url
        // "a.mp4" and duration -1 give true, while InteractiveAd's -1 size gives false.
        return width > 0 && height > 0 && url != null && !url.isEmpty() && duration != 0;
    }

    public String getMessage() {
        // Returns title, which no constructor assigns, so it is null unless a subclass sets it.
        return title;
    }

    public AdState getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    public int getOffset() {
        return offset;
    }

    public int getDuration() {
        return duration;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    @Override
    public String toString() {
        return "Ad{" +
                "mOffset=" + offset +
                ", mDuration=" + duration +
                ", mShown=" + state +
                '}';
    }
}
