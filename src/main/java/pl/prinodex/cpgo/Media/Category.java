/*
 * Presents a MediaDef as a category by reading the MediaDef's fields directly. The wrapped object
 * must not be null, because every getter except getMediaDef dereferences it.
 */
package pl.prinodex.cpgo.Media;

import java.util.List;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;

/**
 * This Category object is just a wrapper for MediaDef object
 */
public class Category {

    private MediaDef mediaDef;

    public Category(MediaDef mediaDef) {
        this.mediaDef = mediaDef;
    }

    public ThumbnailCache getThumbnails() {
        return mediaDef.thumbnails;
    }

    public int getCpid() {
        return mediaDef.mediaCpid;
    }

    public String getCategoryName() {
        // The name is taken from the MediaDef's publicationDate field.
        return mediaDef.publicationDate;
    }

    public String getId() {
        return mediaDef.mediaId;
    }

    public Navigation getNavigation() {
        return mediaDef.navigation;
    }

    public MediaDef getMediaDef() {
        return mediaDef;
    }

    public String getKeyCategoryId() {
        // The key category id comes from shortDescription, and the path below comes from keywords.
        return mediaDef.shortDescription;
    }

    public List<String> getCategoryPath() {
        return mediaDef.keywords;
    }

    public Reporting getReporting() {
        return mediaDef.reporting;
    }
}
