/*
 * Wraps a MediaDef and forwards each query to it, so callers can ask a live stream for titles,
 * categories, images, dates and flags the same way as for any media. The wrapped MediaDef may be
 * null. In that case each getter returns a fixed fallback instead of throwing. getMediaDef exposes
 * the raw reference for fields that have no getter here. The public programsByChannel map is not
 * read or written by any method in this class.
 */
package pl.prinodex.cpgo.Media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;

public class LiveStream {

    private MediaDef mediaDef;
    /**
     * Lists of ChannelsProgram keyed by an integer; it starts empty and is filled from outside,
     * independent of mediaDef.
     */
    public HashMap<Integer, ArrayList<ChannelsProgram>> programsByChannel = new HashMap<>();

    /**
     * Accepts null; the getters then report null, false, -1, -10 or an empty list rather than
     * failing.
     */
    public LiveStream(MediaDef def) {
        mediaDef = def;
    }

    public MediaDef getMediaDef() {
        return mediaDef;
    }

    /**
     * Like the other object-valued getters here, this returns null when there is no MediaDef, so a
     * null title can mean either no MediaDef or a MediaDef without a title.
     */
    public String getTitle() {
        if (mediaDef != null) {
            return mediaDef.getTitle();
        } else {
            return null;
        }
    }
    public String getOriginalTitle() {
        if (mediaDef != null) {
            return mediaDef.getOriginalTitle();
        } else {
            return null;
        }
    }

    public String getDescription() {
        if (mediaDef != null) {
            return mediaDef.getDescription();
        } else {
            return null;
        }
    }

    public String getKeyCategoryName() {
        if (mediaDef != null) {
            return mediaDef.getKeyCategoryName();
        } else {
            return null;
        }
    }

    public Category getKeyCategory() {
        if (mediaDef != null) {
            return mediaDef.getKeyCategory();
        } else {
            return null;
        }
    }

    public String getCategoryName() {
        if (mediaDef != null) {
            return mediaDef.getCategoryName();
        } else {
            return null;
        }
    }

    public Category getCategory() {
        if (mediaDef != null) {
            return mediaDef.getCategory();
        } else {
            return null;
        }
    }

    public Vector<Integer> getCategories() {
        if (mediaDef != null) {
            return mediaDef.getCategories();
        } else {
            return null;
        }
    }

    public String getLongDescription() {
        if (mediaDef != null) {
            return mediaDef.getLongDescription();
        } else {
            return null;
        }
    }

    public String getSound() {
        if (mediaDef != null) {
            return mediaDef.getSound();
        } else {
            return null;
        }
    }

    public List<String> getDirectors() {
        if (mediaDef != null) {
            return mediaDef.getDirectors();
        } else {
            return null;
        }
    }

    public List<String> getCast() {
        if (mediaDef != null) {
            return mediaDef.getCast();
        } else {
            return null;
        }
    }

    /**
     * MediaDef builds a new list of mapped platform names on each call, so changing the result
     * does not touch the stored platforms.
     */
    public List<String> getPlatforms() {
        if (mediaDef != null) {
            return mediaDef.getPlatforms();
        } else {
            return null;
        }
    }

    public String getDistributor() {
        if (mediaDef != null) {
            return mediaDef.getDistributor();
        } else {
            return null;
        }
    }

    /**
     * Passes on MediaDef's reformatted date, which is built from the raw publication value, so
     * null here also covers a raw date that failed to parse.
     */
    public String getPublicationDate() {
        if (mediaDef != null) {
            return mediaDef.getPublicationDate();
        } else {
            return null;
        }
    }

    public String getEndLicenseDate() {
        if (mediaDef != null) {
            return mediaDef.getEndLicenseDate();
        } else {
            return null;
        }
    }

    public boolean isFree() {
        if (mediaDef != null) {
            return mediaDef.isFree();
        } else {
            return false;
        }
    }

    public ThumbnailCache getThumbnails() {
        if (mediaDef != null) {
            return mediaDef.getThumbnails();
        } else {
            return null;
        }
    }

    public ThumbnailCache getPosters() {
        if (mediaDef != null) {
            return mediaDef.getPosters();
        } else {
            return null;
        }
    }

    /**
     * -1 is the fallback without a MediaDef; a MediaDef with no restriction set yields its own
     * default of 0.
     */
    public int getAgeRestriction() {
        if (mediaDef != null) {
            return mediaDef.getAgeRestriction();
        } else {
            return -1;
        }
    }

    public String getMediaId() {
        if (mediaDef != null) {
            return mediaDef.getMediaId();
        } else {
            return null;
        }
    }

    /**
     * Falls back to -1, the same value a fresh MediaDef holds before its cpid is set.
     */
    public int getMediaCpid() {
        if (mediaDef != null) {
            return mediaDef.getMediaCpid();
        } else {
            return -1;
        }
    }

    /**
     * Without a MediaDef this returns an immutable empty list. With one it can return null, since
     * MediaDef leaves trailers unset by default.
     */
    public List<MediaDef.Trailer> getTrailers() {
        if (mediaDef != null) {
            return mediaDef.getTrailers();
        } else {
            return Collections.emptyList();
        }
    }

    public String getMediaType() {
        if (mediaDef != null) {
            return mediaDef.getMediaType();
        } else {
            return null;
        }
    }

    public String getGA() {
        if (mediaDef != null) {
            return mediaDef.getGA();
        } else {
            return null;
        }
    }

    public int getDuration() {
        if (mediaDef != null) {
            return mediaDef.getDuration();
        } else {
            return -1;
        }
    }

    /**
     * Returns false without a MediaDef, so it differs from getMediaCpid() == 0, which would
     * compare the -1 fallback.
     */
    public boolean isCpidZero() {
        if (mediaDef != null) {
            return mediaDef.getMediaCpid() == 0;
        } else {
            return false;
        }
    }

    public boolean hasTrailers() {
        if (mediaDef != null) {
            return mediaDef.hasTrailers();
        } else {
            return false;
        }
    }

    /**
     * -10 is the fallback here, distinct from the -1 used by the other int getters.
     */
    public int getOnAir() {
        if (mediaDef != null) {
            return mediaDef.getOnAir();
        } else {
            return -10;
        }
    }

    public String getGrantExpression() {
        if (mediaDef != null) {
            return mediaDef.getGrantExpression();
        } else {
            return null;
        }
    }
}
