/*
 * Holds the fixed display values for one list row alongside the MediaDef it came from; each field
 * is set once in the constructor and only read afterwards.
 */
package pl.prinodex.cpgo.Media;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;

public class MediaListItem {
    private MediaDef mediaDef;
    private String mediaId;
    private String title;
    private String subtitle;
    private String description;
    private boolean hidden;
    private int ageLimit;
    private ThumbnailCache thumbnail;
    private int cpid;

    /**
     * Parameter order differs from field order: ageLimit comes before hidden, and cpid before
     * thumbnail. Nothing checks these values against mediaDef, so they can differ from it.
     */
    public MediaListItem(MediaDef mediaDef, String mediaId, String title, String subtitle, String description, int ageLimit, boolean hidden, int cpid, ThumbnailCache thumbnail) {
        this.mediaDef = mediaDef;
        this.mediaId = mediaId;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.hidden = hidden;
        this.ageLimit = ageLimit;
        this.thumbnail = thumbnail;
        this.cpid = cpid;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public int getCpid() {
        return cpid;
    }

    public int getAgeLimit() {
        return ageLimit;
    }

    public boolean isHidden() {
        return hidden;
    }

    public ThumbnailCache getThumbnail() {
        return thumbnail;
    }

    /**
     * Returned as passed in; the item's other getters do not depend on it.
     */
    public MediaDef getMediaDef() {
        return mediaDef;
    }
}
