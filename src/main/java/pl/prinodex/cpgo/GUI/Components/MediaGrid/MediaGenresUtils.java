/*
 * Filters media grid items by genre: an item is kept only when it has at least one genre and each
 * of its genres appears, ignoring case, in the accepted list. filterByGenres runs matchesGenres on
 * each item, and matchesGenres checks every genre through containsGenre. The logging helpers print
 * both lists while LOG_ENABLED is true.
 */
package pl.prinodex.cpgo.GUI.Components.MediaGrid;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Media.MediaDef;

public class MediaGenresUtils {

    private static final String TAG = "MediaGenresUtils";
    private static final boolean LOG_ENABLED = true;

    /**
     * Returns a new list in the original order, or null when the grid list is null or the accepted
     * list is null or empty. Items that are null or lack a MediaDef are dropped.
     */
    public static ArrayList<MediaGridItem> filterByGenres (List<String> acceptedGenres, ArrayList<MediaGridItem> mediaGridElements) {

        if (mediaGridElements == null || acceptedGenres == null || acceptedGenres.isEmpty()) {
            AppLog.info(TAG, "Accepted genres null, empty or media grid elements null");
            return null;
        }

        AppLog.verbose(TAG, "Accepted genres: ");
        logGenreList(acceptedGenres);

        ArrayList<MediaGridItem> acceptedElements = new ArrayList<MediaGridItem>();

        for (int i=0; i<mediaGridElements.size(); i++) {
           if (mediaGridElements.get(i) !=  null && mediaGridElements.get(i).getMediaDef() != null) {
               if (matchesGenres(acceptedGenres, mediaGridElements.get(i).getMediaDef())) {
                   acceptedElements.add(mediaGridElements.get(i));
               }
            }
        }

        AppLog.verbose(TAG, "accepted " + acceptedElements.size() + " from " + mediaGridElements.size() + " elements");

        return acceptedElements;
    }

    /**
     * One rejected genre is enough to reject the item. For example, with accepted [Drama, Comedy],
     * genres [drama, Horror] pass drama, fail at Horror and return false, while genres [COMEDY]
     * return true.
     */
    public static boolean matchesGenres (List<String> acceptedGenres, MediaDef mediaDef) {
        if (mediaDef == null) {
            AppLog.info(TAG, "media def null - not accepted ");
            return false;
        }

        // A definition with no genres is rejected rather than treated as matching everything.
        if (mediaDef.genres == null || mediaDef.genres.isEmpty()) {
            AppLog.wtf(TAG, "genres null or empty: " + mediaDef.getTitle() + " - not accepted ");
            return false;
        }

        logMediaGenres(mediaDef);

        for (int i=0; i<mediaDef.genres.size(); i++) {
            if (!containsGenre(mediaDef.genres.get(i), acceptedGenres)) {
                AppLog.wtf(TAG, "Genre " + mediaDef.genres.get(i) + " not accepted, deleting " + mediaDef.getTitle());
                return false;
            }
        }

        AppLog.verbose(TAG, mediaDef.getTitle() + " accepted");
        return true;
    }

    /**
     * A linear scan with equalsIgnoreCase, in which a null genre never matches.
     */
    private static boolean containsGenre (String genre, List<String> acceptedGenres) {

        if (genre == null || acceptedGenres == null || acceptedGenres.isEmpty()) {
            return false;
        }

        for (int i=0; i<acceptedGenres.size(); i++) {
            if (genre.equalsIgnoreCase(acceptedGenres.get(i))) {
                return true;
            }
        }
        return false;
    }

    public static void logMediaGenres (MediaDef mediaDef) {

        if (!LOG_ENABLED) {
            return;
        }

        if (mediaDef == null || mediaDef.genres == null || mediaDef.genres.isEmpty()) {
            return;
        }

        AppLog.verbose(TAG, "Genres for media " + mediaDef.getTitle());
        logGenreList(mediaDef.genres);
    }

    /**
     * Logs each genre with its zero-based index.
     */
    public static void logGenreList (List<String> genres) {

        if (!LOG_ENABLED) {
            return;
        }

        if (genres == null || genres.isEmpty()) {
            return;
        }

        for (int i=0; i< genres.size(); i++) {
            AppLog.verbose(TAG, "genre " + i + ": " + genres.get(i));
        }
    }
}
