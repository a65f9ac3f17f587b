/*
 * Wraps a MediaDef to present it as a subcategory, taking its thumbnails straight from it and
 * using the definition's publicationDate field as the name.
 */
package pl.prinodex.cpgo.Media;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;

public class SubCategory {

    private MediaDef mediaDef;

    public SubCategory(MediaDef mediaDef) {
        this.mediaDef = mediaDef;
    }

    public String getName() {
        return mediaDef.publicationDate;
    }

    public MediaDef getSubCategory() {
        return mediaDef;
    }

    public ThumbnailCache getThumbnails() {
        return mediaDef.thumbnails;
    }

}
