package pl.prinodex.adapter.advert;

/**
 * A progress beacon of an advert: the url is called when playback of the advert reaches time
 * (seconds).
 */
public class AdvertProgressHit {
    public int time = -1;
    public String url = null;

    /**
     * Valid only with a time set and a non-empty URL.
     */
    public boolean isValid() {
        // -1 marks an unset time, so a beacon at second 0 still counts.
        return time != -1 && url != null && url.length() > 0;
    }
}
