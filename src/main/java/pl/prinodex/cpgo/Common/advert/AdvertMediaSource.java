package pl.prinodex.cpgo.Common.advert;

/**
 * One media file of an advert (srcreq element): type, bitrate, format, quality and address.
 */
public class AdvertMediaSource {
    /**
     * Each numeric field stays -1 until it is set.
     */
    public int type = -1;
    public int bitrate = -1;
    public int format = -1;
    public int quality = -1;
    public String url = null;

    /**
     * Valid when an address is set.
     */
    public boolean isValid() {
        return url != null && url.length() > 0;
    }

    /**
     * Clears only the address, which makes isValid() false afterwards.
     */
    public void dispose() {
        url = null;
    }
}
