package pl.prinodex.adapter.advert;

/**
 * One media file of an advert (srcreq element): type, bitrate, format, quality and address.
 */
public class MediaSource2 {
    public int type = -1;
    public int bitrate = -1;
    public int format = -1;
    public int quality = -1;
    /**
     * Advert.hasPlayable counts this source only when url is non-null and non-empty.
     */
    public String url = null;
}
