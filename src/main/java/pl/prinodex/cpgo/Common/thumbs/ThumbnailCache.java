/*
 * Keeps a set of named image sizes, keyed by "WxH" strings, and picks the one that best fits a
 * requested width and height. The sizes map is filled through addSize, and lookups go through
 * ThumbnailMatcher. heightForWidth and widthForHeight size a view to the aspect ratio of the
 * chosen image. When no size is registered or none matches, the ratio falls back to 1.77, or the
 * result is 0.
 */
package pl.prinodex.cpgo.Common.thumbs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

public class ThumbnailCache {

    Map<String, ThumbnailSize> cache =  new HashMap<String, ThumbnailSize>();
    Map<String, ThumbnailSize> sizes = new HashMap<String, ThumbnailSize>();

    private final static String TAG = "Thumbnail";
    private final static boolean debug = true;
    ThumbnailMatcher matcher = new ThumbnailMatcher();

    /**
     * Estimates a height from the default ratio, picks the best registered size for that box, and
     * returns the width scaled by that size's own ratio. Example: with only "640x360" registered
     * and width 320, the estimate is 179, the match is 640x360, and the result is (int)(320 /
     * 1.777…) = 180. With no match the dimensions are {0,0}, the ratio is NaN, and the int result
     * is 0.
     */
    public int heightForWidth(int width){

        double aspectRatio = getAspectRatio(false);
        int height = (int)((double)width / aspectRatio);

        String key = findSizeKey(width, height);

        int[] dimensions = findDimensions(key);

        return (int)((double)width / ((double)dimensions[0]/dimensions[1])) ;

    }


    /**
     * Same approach as heightForWidth, with the roles swapped. It also returns 0 when no size
     * matches.
     */
    public int widthForHeight(int height){

        double aspectRatio = getAspectRatio(false);
        int width = (int)((double)height * aspectRatio);

        String key = findSizeKey(width, height);

        int[] dimensions = findDimensions(key);
        double thumbAspectRatio = (double)dimensions[0]/dimensions[1];

        return (int)((double)height * thumbAspectRatio);

    }

    public interface ThumbnailListener {
        void onReady();
        void onError();
    };

    /**
     * key must be a "WxH" key and non-null. A later size with the same key replaces the earlier
     * one.
     */
    public void addSize(String name, String key) {

        // Skips entries with a null name, so every stored size has a name. A null key throws here.
        if (name != null && !key.equals("x")) {
            ThumbnailSize size = new ThumbnailSize(name, key);
            this.sizes.put(key, size);
        }
    }

    public void addSizeByDimensions(String name, int width, int height) {
        String key = Integer.toString(width) + "x" + Integer.toString(height);
        addSize(name, key);
    }

    public String findSizeKey(int width, int height) {
        String key = Integer.toString(width) + "x" + Integer.toString(height);
        return resolveSize(key);
    }

    public  String resolveSize(String key) {
        return lookupSize(key, true);
    }

    private String lookupSize(String size, boolean lookup) {

        // The cache map is checked first. Only when it has nothing does the matcher pick the best
        // fit from sizes.
        if (cache.get(size) != null) {
            ThumbnailSize thumbnailSize = cache.get(size);
            if( thumbnailSize != null ) {
                return  thumbnailSize.getName();
            }
        }

        if (lookup) {
            String normalizedKey = matcher.normalizeKey(size);
            ThumbnailSize newSize = matcher.findBySizeKey(normalizedKey, this.sizes);
            if( newSize != null ) {
                return newSize.getName();
            }
        }
        return null;
    }

    public double getScale() {
        return getAspectRatio(false);
    }

    /**
     * Uses the first entry in HashMap iteration order, so with several sizes the choice among them
     * is not fixed. An empty map or a square size gives 1.77, and force gives 1.0.
     */
    public double getAspectRatio(boolean force) {

        if(force){
            return 1.0;
        }

        ThumbnailSize size = null;

        if (sizes.entrySet().iterator().hasNext()) {
            size = sizes.entrySet().iterator().next().getValue();
        }

        if (size != null) {
            double ratio = (double)size.getWidth() / size.getHeight();
            if (ratio != 1.00) {
                return ratio;
            }
        }

        return 1.77;

    }

    public boolean hasSizes(){

        return sizes.entrySet().iterator().hasNext();

    }


    /**
     * Scans every size for one whose name matches sizeName, ignoring case, and parses that entry's
     * "WxH" key. With no match it returns {0, 0}.
     */
    public  int[] findDimensions(String sizeName) {

        String key = null;
        ThumbnailSize thumbnailSize = null;

        int width = 0;
        int height = 0;

        Set<Map.Entry<String, ThumbnailSize>> set = sizes.entrySet();

        if (set.iterator().hasNext()) {
            Iterator i = set.iterator();
            while (i.hasNext()) {
                Map.Entry<String, ThumbnailSize> me = (Map.Entry<String, ThumbnailSize>)i.next();
                key = me.getKey();
                thumbnailSize = me.getValue();

                String name = thumbnailSize.getName();
                if (name.equalsIgnoreCase(sizeName)) {
                    return TextSpanUtils.parseResolution(key);
                }
            }
        }

        return new int[]{width, height};
    }

    /**
     * URL of the registered image that best fits the given size (sizes are named by their URL),
     * or null when there is none.
     */
    public String getUrl(int width, int height) {
        ThumbnailSize match = matcher.findMatch(width, height, sizes);
        return match != null ? match.getName() : null;
    }

    //return: new int[]{width, height}
    public int[] getDimensionsFor(int width, int height) {

        ThumbnailSize match = matcher.findMatch(width, height, sizes);
        String key = match != null ? match.getName() : null;

        if (key == null) {
            return new int[]{width, height};
        }

        return ThumbnailCache.this.findDimensions(key);

    }

    /**
     * Takes a "WxH" key, not a size name, and returns 1.77 for a key that is not registered.
     */
    public double getRatioFor(String imageSize) {
        ThumbnailSize size = sizes.get(imageSize);
        if (size != null) {
            return (double)size.getWidth()/size.getHeight();
        }
        return 1.77;

    }


}
