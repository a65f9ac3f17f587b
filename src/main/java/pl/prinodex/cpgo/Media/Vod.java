/*
 * Presents a MediaDef as a video-on-demand item through a null-tolerant facade: every method
 * except the constructor and getMediaDef checks the wrapped definition and, when it is null,
 * returns null, false, -1 or an empty trailer list instead of throwing. The isFree and isPurchased
 * flags live on the Vod itself, apart from the definition's own isFree, which isAvailable reads.
 */
package pl.prinodex.cpgo.Media;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;

public class Vod {
    /**
     * May be null; the constructor accepts it without a check.
     */
    private MediaDef mediaDef;
    /**
     * Default false; set directly by callers, not derived from mediaDef.
     */
    public boolean isFree = false;
    public boolean isPurchased = false;

    public Vod(MediaDef mediaDef) {
        this.mediaDef = mediaDef;
    }

    /**
     * The only accessor that returns the definition unguarded, so it can return null.
     */
    public MediaDef getMediaDef() {
        return mediaDef;
    }

    public String getTitle() {
        if(mediaDef != null){
            return mediaDef.getTitle();
        }

        return null;
    }

    public String getOriginalTitle() {
        if(mediaDef != null){
            return mediaDef.getOriginalTitle();
        }

        return null;
    }

    public String getDescription() {
        if(mediaDef != null){
            return mediaDef.getDescription();
        }

        return null;
    }

    public String getKeyCategoryName() {
        if(mediaDef != null){
            return mediaDef.getKeyCategoryName();
        }

        return null;
    }

    public Category getKeyCategory(){
        if(mediaDef != null){
            return mediaDef.getKeyCategory();
        }

        return null;
    }

    public String getCategoryName() {
        if(mediaDef != null){
            return mediaDef.getCategoryName();
        }

        return null;
    }

    public Category getCategory(){
        if(mediaDef != null){
            return mediaDef.getCategory();
        }

        return null;
    }

    public Vector<Integer> getCategories() {
        if(mediaDef != null){
            return mediaDef.getCategories();
        }

        return null;
    }

    public String getLongDescription() {
        if(mediaDef != null){
            return mediaDef.getLongDescription();
        }

        return null;
    }

    public String getSound() {
        if(mediaDef != null){
            return mediaDef.getSound();
        }

        return null;
    }

    public List<String> getDirectors() {
        if(mediaDef != null){
            return mediaDef.getDirectors();
        }

        return null;
    }

    public List<String> getCast(){
        if(mediaDef != null){
            return mediaDef.getCast();
        }

        return null;
    }

    public List<String> getPlatforms(){
        if(mediaDef != null){
            return mediaDef.getPlatforms();
        }

        return null;
    }

    public String getDistributor() {
        if(mediaDef != null){
            return mediaDef.getDistributor();
        }

        return null;
    }

    public String getPublicationDate() {
        if(mediaDef != null){
            return mediaDef.getPublicationDate();
        }

        return null;
    }

    public String getEndLicenseDate(){
        if(mediaDef != null){
            return mediaDef.getEndLicenseDate();
        }

        return null;
    }

    /**
     * Availability comes from the definition's isFree, not from this object's isFree or
     * isPurchased fields.
     */
    public boolean isAvailable(){
        if(mediaDef != null){
            return mediaDef.isFree();
        }

        return false;
    }

    public ThumbnailCache getThumbnails() {
        if(mediaDef != null){
            return mediaDef.getThumbnails();
        }

        return null;
    }

    public ThumbnailCache getPosters() {
        if(mediaDef != null){
            return mediaDef.getPosters();
        }

        return null;
    }

    /**
     * -1 stands for no definition, as it does in getMediaCpid and getDuration.
     */
    public int getAgeRestriction(){
        if(mediaDef != null){
            return mediaDef.getAgeRestriction();
        }

        return -1;
    }

    /**
     * Returns the String id, while getMediaCpid below returns the numeric one, or -1 when there is
     * no definition.
     */
    public String getMediaId(){
        if(mediaDef != null){
            return mediaDef.getMediaId();
        }

        return null;
    }

    public int getMediaCpid(){
        if(mediaDef != null){
            return mediaDef.getMediaCpid();
        }

        return -1;
    }

    public List<MediaDef.Trailer> getTrailers(){
        if(mediaDef != null){
            return mediaDef.getTrailers();
        }

        // Returns an immutable empty list rather than null, so callers can iterate over it but not
        // add to it.
        return Collections.emptyList();
    }

    public String getMediaType(){
        if(mediaDef != null){
            return mediaDef.getMediaType();
        }

        return null;
    }

    public String getGA(){
        if(mediaDef != null){
            return mediaDef.getGA();
        }

        return null;
    }

    public int getDuration(){
        if(mediaDef != null){
            return mediaDef.getDuration();
        }

        return -1;
    }

    public boolean isCpidOne(){
        if(mediaDef != null){
            // True only when the definition's cpid is exactly 1; with no definition it is false.
            return mediaDef.getMediaCpid() == 1;
        }

        return false;
    }

    public boolean isMovie(){
        if(mediaDef != null){
            // Calls equals on the media type, so a null type from the definition throws
            // NullPointerException; the match is case-sensitive.
            return getMediaType().equals("movie");
        }

        return false;
    }

    public boolean isPlayable(){
        if(mediaDef != null){
            // Playability is judged only by whether the definition has trailers.
            return mediaDef.hasTrailers();
        }

        return false;
    }

    @Deprecated
    public String getGrantExpression(){
        if(mediaDef != null){
            // Reads the definition's grantExpression field directly rather than through a getter.
            return mediaDef.grantExpression;
        }

        return null;
    }
}
