package pl.prinodex.adapter.advert;

import java.util.ArrayList;
import java.util.List;

/**
 * One playable source of a media item (mediaSources entry of the pre-play data): quality (label),
 * granted (live), allowDownload (selected), fileFormat (altUrl), stream/url, size (sizeBytes),
 * accessMethod (protocol), keyId (mimeType), id (keyId), drmTypes (tags) and the licence services
 * (drm).
 */
public class MediaSource3 {
    /**
     * selectResolution skips sources with a null label.
     */
    public String label;
    public boolean live;
    public boolean selected;
    public String altUrl;
    public String url;
    public long sizeBytes;
    public String protocol;
    public String mimeType;
    public String keyId;
    public List<String> tags = new ArrayList<String>();
    /**
     * Null means no DRM. hasUsableSource checks pseudoInfo first, while buildPlaybackItems checks
     * widevineInfo first when choosing a provider.
     */
    public Drm drm;

    public static class Drm {
        public PseudoInfo pseudoInfo;
        public WidevineInfo widevineInfo;

        public static class PseudoInfo {
            public String token;
        }

        public static class WidevineInfo {
            public String licenseUrl;
        }
    }
}
