/*
 * Groups images and a name for the tv, mobile, pc and stb entries. The four nested types share one
 * shape, and each field is null until assigned.
 */
package pl.prinodex.cpgo.Media;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;

public class Platforms {
    public static class PlatformTV {
        public ThumbnailCache images;
        public String name;
    }
    public static class PlatformPC {
        public ThumbnailCache images;
        public String name;
    }
    public static class PlatformMobile {
        public ThumbnailCache images;
        public String name;
    }

    public static class PlatformStbCP {
        public ThumbnailCache images;
        public String name;
    }

    public PlatformTV tv;
    public PlatformMobile mobile;
    public PlatformPC pc;
    public PlatformStbCP stb;
}
