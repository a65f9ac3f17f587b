package pl.prinodex.adapter.advert;

/**
 * Reference to a media item: id and cpid, as read by ApiResponseParser.parseProviderRef.
 */
public class Rendition {
    public String id;
    /**
     * An int, so it reads 0 when never assigned.
     */
    public int cpid;
}
