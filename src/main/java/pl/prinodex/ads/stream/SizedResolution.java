/*
 * A Resolution that also carries pixel size, codec and bitrate; the three-argument constructor
 * leaves codec null and bitrate 0, not DEFAULT_BITRATE. Ordering and equality come from Resolution
 * alone, so two instances with the same label but different sizes are equal.
 */
package pl.prinodex.ads.stream;

public class SizedResolution extends Resolution {
    public static final int DEFAULT_BITRATE = -1;
    private int width = -1;
    private int height = -1;
    private String codec = null;
    private int bitrate = 0;

    public SizedResolution(String label, int width, int height) {
        super(label);
        this.width = width;
        this.height = height;
    }

    public SizedResolution(String label, int width, int height, String codec, int bitrate) {
        this(label, width, height);
        this.codec = codec;
        this.bitrate = bitrate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getCodec() {
        return this.codec;
    }

    public int getBitrate() {
        return this.bitrate;
    }

    @Override
    public int compareTo(Object o) {
        return super.compareTo(o);
    }
}
