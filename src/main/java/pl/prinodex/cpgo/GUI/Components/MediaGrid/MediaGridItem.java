/*
 * A display model for one grid cell, built from a MediaDef and an image URL. The constructor can
 * swap in the parent definition, fills subtitle, detail text and premium from it in loadMediaInfo,
 * then overwrites the title or text fields according to the definition's mediaCpid. This order
 * matters because the init methods replace values that loadMediaInfo set. The adapter then reads
 * and changes the selection, pin, status and download fields while binding rows and handling
 * clicks.
 */
package pl.prinodex.cpgo.GUI.Components.MediaGrid;

import java.util.List;

import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;
import pl.prinodex.downloader.DownloadItem;

public class MediaGridItem {

    public static final int TYPE_MOVIE = 0;
    public static final int TYPE_SERIES = 1;
    public static final int TYPE_CHANNEL = 2;
    public static final int TYPE_PROGRAM = 3;
    private static final String DEFAULT_IMAGE_URL = "http://i.imgur.com/umA2zvC.png";
    private static final String FALLBACK_IMAGE_URL = "http://i.imgur.com/GnsWDLe.png";

    // Variables
    private MediaDef mediaDef;
    private String imageUrl;

    private String title;
    private String subtitle;
    private String detailText;
    private boolean premium = false;
    private boolean flagged = false;
    private boolean pinned = false;
    /**
     * Starts at 100; only getPercent and setPercent use it here.
     */
    private int percent = 100;
    private boolean useParent;
    private ItemStatus itemStatus = ItemStatus.DEFAULT;
    private CheckState checkState = CheckState.UNCHECKED;
    private DownloadItem download;

    // Constructor
    public MediaGridItem(MediaDef mediaDef, String imageUrl, boolean useParent) {

        // A null definition returns at once, leaving mediaDef null and every other field at its
        // initial value.
        if (mediaDef == null) {
            return;
        }

        this.useParent = useParent;
        this.mediaDef = mediaDef;

        // With useParent set and a parent present, every later field comes from the parent
        // definition.
        if (this.useParent && mediaDef.parentMediaDef != null) {
            this.mediaDef = mediaDef.parentMediaDef;
        }

        this.imageUrl = imageUrl;

        loadMediaInfo();

        // Only the values 0, 1 and 7 set the title; for any other value the title stays null.
        if (this.mediaDef.mediaCpid == 0) {
            initPublicationFields();
        } else if (this.mediaDef.mediaCpid == 1) {
            initTitleOnly();
        } else if (this.mediaDef.mediaCpid == 7) {
            initAltTitle();
        }
    }

    /**
     * premium mirrors isMovie. The subtitle prefers the category name and falls back to the joined
     * genres; if an exception occurs, the subtitle keeps whatever value it had before the
     * exception.
     */
    private void loadMediaInfo() {

        premium = mediaDef.isMovie();
        detailText = joinGenres(mediaDef.getGenres());

        try {
            subtitle =  mediaDef.getCategoryName();
            if (subtitle == null) {
                subtitle = joinGenres(mediaDef.getGenres());
            }
            if (subtitle != null && TextSpanUtils.isCategoryName(subtitle)) {
                subtitle = TextSpanUtils.capitalize(subtitle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The publication date replaces both the genre detail text and the category subtitle.
     */
    private void initPublicationFields() {
        title = mediaDef.getTitle();
        detailText = mediaDef.getPublicationDate();
        subtitle = detailText;
    }

    private void initTitleOnly() {
        title = mediaDef.getTitle();
    }

    /**
     * Uses the publicationDate field as the title and leaves the subtitle and detail text from
     * loadMediaInfo.
     */
    private void initAltTitle() {
        title = mediaDef.publicationDate;
    }

    public boolean isUsingParent() {
        return useParent;
    }

    // Getters & setters
    public String getMediaId() {
        return mediaDef.getMediaId();
    }

    public MediaDef getMediaDef() {
        return mediaDef;
    }

    public int getMediaType() {
        return mediaDef.mediaCpid;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDetailText() {
        return detailText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Joins with ", ": for example, [Drama, Comedy] gives "Drama, Comedy", a single genre is
     * returned as it is, and no genres gives null.
     */
    private String joinGenres(List<String> genres) {
        if (genres == null || genres.isEmpty()) {
            return null;
        }
        if (genres.size() == 1) {
            return genres.get(0);
        } else {
            StringBuilder sb = new StringBuilder("");
            sb.append(genres.get(0));
            for (int i = 1; i < genres.size(); i++) {
                sb.append(", ");
                sb.append(genres.get(i));
            }
            return sb.toString();
        }
    }

    /**
     * When useParent is true, mediaDef may already be the parent, so it is returned as it is;
     * otherwise the stored definition's parent is returned, which can be null.
     */
    public MediaDef getBaseMediaDef() {
        if (useParent) {
            return mediaDef;
        } else {
            return mediaDef.parentMediaDef;
        }
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public CheckState getCheckState() {
        return checkState;
    }

    public void setCheckState(CheckState checkState) {
        this.checkState = checkState;
    }

    public ItemStatus getItemStatus() {
        return itemStatus;
    }

    public void setItemStatus(ItemStatus itemStatus) {
        this.itemStatus = itemStatus;
    }

    /**
     * -1 means that no download is attached.
     */
    public int getDownloadProgress() {
        if (download != null) {
            return download.computePercent();
        }
        return -1;
    }

    public DownloadItem getDownload() {
        return download;
    }

    public void setDownload(DownloadItem download) {
        this.download = download;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    private void resetDefaults() {
    }


    public enum CheckState {
        CHECKED,
        UNCHECKED,
    }

    public enum ItemStatus {
        DEFAULT,
        INACTIVE
    }
}
