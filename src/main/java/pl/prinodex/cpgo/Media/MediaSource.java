/*
 * Describes one media source with its URL, format, DRM and size details; PlaybackItem selects
 * sources by the downloadable and encrypted flags. Authorization details nest as a pseudo id.
 */
package pl.prinodex.cpgo.Media;

import java.util.ArrayList;
import java.util.List;

public class MediaSource {
    public static class AuthorizationServices {
        public static class Pseudo {
            public String pseudoId;
        }
        public Pseudo pseudo;
    }
    public AuthorizationServices authorization;
    public List<String> tags = new ArrayList<>();
    public long size;
    public String contentType;
    public String format;
    public String mimeType;
    public boolean encrypted;
    public String drmType;
    public String url;
    public String title;
    public boolean downloadable;
}
