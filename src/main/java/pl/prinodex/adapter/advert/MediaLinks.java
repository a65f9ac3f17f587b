package pl.prinodex.adapter.advert;

/**
 * Name/value pair of an "extraData" list (ads and reporting sections).
 */
public class MediaLinks {
    /**
     * Both fields start null and nothing here fills or checks them.
     */
    public String name;
    public String value;
}
