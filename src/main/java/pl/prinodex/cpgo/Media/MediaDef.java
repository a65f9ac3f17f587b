/*
 * Describes one media entry as a set of public fields filled from outside, plus getters that shape
 * some of them for display. Platform names are mapped through TextSpanUtils. Dates in the
 * yyyy-MM-dd'T'HH:mm:ss pattern are reparsed into dd.MM.yyyy text or epoch milliseconds. getAbout
 * joins title, countries, year, duration and genres into one line. Identity, used by equals,
 * addMissing and findByMediaId, is the mediaId compared without regard to case.
 */
package pl.prinodex.cpgo.Media;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

public class MediaDef {

    public static final String NORMAL_TYPE = "normal";
    public static final String MOVIE_TYPE = "movie";
    public MDProduct product;

    public MDProduct getProduct() {
        return product;
    }

    public static class Trailer
    {
        public String mediaId;
        /**
         * Starts at -1, matching mediaCpid's unset default.
         */
        public int cpid = -1;
    }

    public String mediaId;
    /**
     * -1 until assigned, so none of the isCpid checks below is true for a fresh instance.
     */
    public int mediaCpid = -1;
    public String mediaType;
    public String ga;
    public int duration;
    public String title;
    public String originalTitle;
    public String description;
    public List<String> keywords = new ArrayList<>();
    public List<String> tagList = new ArrayList<>();
    public Vector<Integer> categories;
    public List<String> music = new ArrayList<>();
    public String longDescription;
    public List<String> genres = new ArrayList<>();
    public List<String> countries = new ArrayList<>();
    public List<String> cast = new ArrayList<>();
    public List<String> directors = new ArrayList<>();
    public List<String> platforms = new ArrayList<>();
    public ThumbnailCache thumbnails;
    public ThumbnailCache posters;
    public boolean free;
    public List<Trailer> trailers;
    public int ageRestriction;
    public int onAir;
    public int releaseYear;

    public MediaDef parentMediaDef;

    /**
     * Not read by getPublicationDate, which formats publicationDateRaw instead.
     */
    public String publicationDate;
    public String publicationDateRaw;
    public String distributor;
    public String endLicenseDate;
    public String sound;
    public Navigation navigation;
    public Reporting reporting;
    public List<String> scenarioList = new ArrayList<>();
    public List<String> cinematographers = new ArrayList<>();
    public boolean published;
    public String label;
    public boolean flagged;
    public String type;
    public String grantExpression;
    public String licenseLocation;
    public long timestamp;
    public double rating;

    public Category keyCategory;
    public Category category;
    public String shortDescription;

    /**
     * Starts false and changes only through setAccess.
     */
    private boolean accessGranted = false;

    /**
     * -1 until setSelectionSource is called.
     */
    private int selectionSource = -1;

    public void setSelectionSource(int selectionSource) {
        this.selectionSource = selectionSource;
    }

    public int getSelectionSource() {
        return selectionSource;
    }

    public String getTitle() {
        return title;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getKeyCategoryName() {
        if (keyCategory != null)
            return keyCategory.getCategoryName();
        else
            return null;
    }

    public Category getKeyCategory() {
        return keyCategory;
    }

    public String getCategoryName() {
        if (category != null)
            return category.getCategoryName();
        else
            return null;
    }

    public List<String> getGenres() {
        return genres;
    }

    public Category getCategory() {
        return category;
    }

    public Vector<Integer> getCategories() {
        return categories;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getSound() {
        return sound;
    }

    public List<String> getDirectors() {
        return directors;
    }

    public List<String> getCast() {
        return cast;
    }

    /**
     * Builds a fresh list on each call. Every stored platform is passed through
     * TextSpanUtils.mapPlatformName and kept only when the result is non-null, so unmapped entries
     * drop out and the stored list stays unchanged.
     */
    public List<String> getPlatforms() {
        List<String> strings = new ArrayList<>();
        for (String s : platforms){
            String s1 = TextSpanUtils.mapPlatformName(s);
            if (s1 != null)
                strings.add(s1);
        }
        return strings;
    }

    public String getDistributor() {
        return distributor;
    }

    /**
     * Parses publicationDateRaw with the yyyy-MM-dd'T'HH:mm:ss pattern and rewrites it as
     * day.month.year. A null raw value, or one that fails to parse, gives null; on failure the
     * stack trace is printed first. Both steps use the default time zone, and text after the
     * seconds is not required to match.
     */
    public String getPublicationDate() {
        if (publicationDateRaw != null) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date date = simpleDateFormat.parse(publicationDateRaw);
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd.MM.yyyy");
                return simpleDateFormat1.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Uses the same parse as getPublicationDate but returns epoch milliseconds, reading the value
     * in the JVM's default time zone; 0 stands for a missing or unparseable value.
     */
    public long getLiveStartTimeInMillis() {
        if (publicationDateRaw != null) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date date = simpleDateFormat.parse(publicationDateRaw);
                return date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Parses endLicenseDate itself rather than a separate raw field, so this field must hold the
     * yyyy-MM-dd'T'HH:mm:ss form. The result is null when the field is unset or does not parse.
     */
    public String getEndLicenseDate() {
        if (endLicenseDate != null) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date date = simpleDateFormat.parse(endLicenseDate);
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd.MM.yyyy");
                return simpleDateFormat1.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public boolean isFree() {
        return free;
    }

    public ThumbnailCache getThumbnails() {
        return thumbnails;
    }

    public ThumbnailCache getPosters() {
        return posters;
    }

    public int getAgeRestriction() {
        return ageRestriction;
    }

    public String getMediaId() {
        return mediaId;
    }

    public int getMediaCpid() {
        return mediaCpid;
    }

    public List<Trailer> getTrailers() {
        return trailers;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getGA() {
        return ga;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isCpidOne()
    {
        return mediaCpid == 1;
    }
    public boolean isMovie()
    {
        // A null mediaType counts as neither movie nor tv. The match ignores case, so "Movie" also
        // passes.
        if(mediaType == null) return false;
        return mediaType.equalsIgnoreCase("movie");
    }
    public boolean isTv()
    {
        if(mediaType == null) return false;
        return mediaType.equalsIgnoreCase("tv");
    }

    public boolean isCpidZero() {
        return mediaCpid == 0;
    }

    public boolean isCpidSeven() {
        return mediaCpid == 7;
    }

    public boolean isCpidFive() {
        return mediaCpid == 5;
    }

    /**
     * Returns false when trailers is null, as hasTrailerList does.
     */
    public boolean hasTrailers() {
        return trailers != null && !trailers.isEmpty();
    }

    public int getOnAir() {
        return onAir;
    }

    public String getGrantExpression() {
        return grantExpression;
    }

    public String getLicenseLocation() {
        return licenseLocation;
    }

    /**
     * Checks the type field, not mediaType, and the match is case-sensitive.
     */
    public boolean isNormalType() {
        return type != null && type.equals(NORMAL_TYPE);
    }

    public boolean isComplete() {
        // All four fields must be set. thumbnails.hasSizes() is reached only when def is true, so
        // a null thumbnails is never dereferenced.
        boolean def = mediaId != null && title != null && description != null && thumbnails != null;
        return (def && thumbnails.hasSizes());
    }

    public boolean isFlagged() {
        return flagged;
    }

    public List<String> getScenario() {
        return scenarioList;
    }

    public List<String> getMusic() {
        return music;
    }

    public List<String> getCountries() {
        return countries;
    }
    public int getReleaseYear() {
        return releaseYear;
    }

    public int getDurationInMinutes()
    {
        // Integer division by 60: 150 gives 2, 5400 gives 90, and anything under 60 gives 0.
        return Math.round(duration / 60);
    }

    public String getAbout() {
        // Each present part is followed by " / ", in the order original title, countries, year,
        // duration, then genres. For example, original title X, no countries, year 0, duration
        // 5400 and no genres gives "X / 90min. / ". The year is left out because it must exceed
        // 1000, and genres are the only part that adds no separator.
        StringBuilder sb = new StringBuilder();
        if (getOriginalTitle() != null && getOriginalTitle().length() > 0) {
            sb.append(getOriginalTitle());
            sb.append(" / ");
        }
        if (getCountries() != null && getCountries().size() > 0) {
            sb.append(TextSpanUtils.joinWithComma(getCountries()));
            sb.append(" / ");
        }
        if (getReleaseYear() > 1000) {
            sb.append(getReleaseYear() + " r.");
            sb.append(" / ");
        }
        if (getDurationInMinutes() > 0) {
            sb.append(getDurationInMinutes() + "min.");
            sb.append(" / ");
        }
        if (getGenres() != null && getGenres().size() > 0) {
            sb.append(TextSpanUtils.joinWithComma(getGenres()));
        }
        return sb.toString();
    }

    /**
     * Appends to source every element of target that source does not already contain, compared by
     * equals, that is by mediaId ignoring case. Each addition is visible to the next contains
     * check, so duplicates within target are added once. target is only read. When source is
     * non-empty, each target element needs a non-null mediaId, because contains calls its equals.
     */
    static public void addMissing(List<MediaDef> source, List<MediaDef> target) {
        for (MediaDef mediaDef : target) {
            if (!source.contains(mediaDef)) {
                source.add(mediaDef);
            }
        }
    }

    public boolean hasTrailerList() {
        return trailers != null && trailers.size() > 0;
    }

    public void setAccess(boolean accessGranted) {
        this.accessGranted = accessGranted;
    }

    public boolean hasAccess() {
        return accessGranted;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)  {
            return true;
        }
        if (obj instanceof MediaDef) {
            MediaDef mediaDef = (MediaDef) obj;
            // Matches mediaId ignoring case. This object's mediaId must be non-null unless obj is
            // the same instance, and a null mediaId on obj gives false.
            return mediaId.equalsIgnoreCase(mediaDef.mediaId);
        } else
            return false;
    }

    /**
     * Returns the first entry whose mediaId matches the argument ignoring case, or null. Every
     * entry checked before a match must have a non-null mediaId, and a null argument matches
     * nothing.
     */
    public static MediaDef findByMediaId(List<MediaDef> mediaDefs, String mediaId) {
        for (MediaDef mediaDef : mediaDefs) {
            if (mediaDef.mediaId.equalsIgnoreCase(mediaId)) {
                return mediaDef;
            }
        }
        return null;
    }

    private byte[] bytes;
    /**
     * Keeps the caller's array itself, so later writes to it show through getBytes.
     */
    public void setBytes(byte[] b)
    {
        bytes = b;
    }
    public byte[] getBytes()
    {
        return bytes;
    }
    /**
     * Fixed results in this class: no price, not downloadable, always available.
     */
    public String[] getPrice()
    {
        return null;
    }

    public boolean isDownloadable() {
        return false;
    }

    public boolean isAvailable() {
        return true;
    }
}
