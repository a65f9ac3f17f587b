package pl.prinodex.adapter.advert;

/**
 * Reference to a media item: id and cpid, as read by ApiResponseParser.parseProviderRef; the
 * player screen also reads its mediaId and image.
 */
public class Rendition {
    public String id;
    public int cpid;
    public String mediaId;
    public String imageUrl;
    public int imageVersion;
}
