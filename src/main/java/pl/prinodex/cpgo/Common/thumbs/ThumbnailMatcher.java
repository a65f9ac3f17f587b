/*
 * Picks a ThumbnailSize from a key-to-size map. For positive dimensions, an exact "WxH" key wins.
 * Otherwise every candidate is scored and the highest score is taken. It can also find a size by
 * exact name. normalizeKey returns its input unchanged, so key lookups use keys as given.
 */
package pl.prinodex.cpgo.Common.thumbs;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

public class ThumbnailMatcher {

    private final String tag = "ThumbnailTools";

    public ThumbnailSize findBySizeKey(String key, Map<String, ThumbnailSize> sizes) {
        int[] dimens = TextSpanUtils.parseResolution(key);
        return findMatch(dimens[0], dimens[1], sizes);
    }

    /**
     * A zero or negative width or height always gives null, as does a null or empty map.
     */
    public ThumbnailSize findMatch(int width, int height, Map<String, ThumbnailSize> sizes) {

        if (sizes == null || sizes.size() == 0) {
            return null;
        }

        if (width > 0 && height > 0) {

            String key = Integer.toString(width) + "x" + Integer.toString(height);
            ThumbnailSize s = sizes.get(key);

            if (s != null && s.getName() != null) {
                // exact match

                return s;

            } else {

                // no exact match, pick the closest one
                return findBestMatch(width, height, sizes);
            }
        }

        return null;
    }

    /**
     * Each candidate's rank rewards overlap with the requested box and penalises the rescale
     * needed. A candidate has to score above 0 to be chosen, so null comes back when every size is
     * filtered out or scores 0.
     */
    private ThumbnailSize findBestMatch(int width, int height, Map<String, ThumbnailSize> sizes) {

        ThumbnailSize match = null;

        if (sizes == null) {
            return null;
        }

        double bestRank = 0.0;
        int MAX_REASONABLE_SIZE = 970;
        int sizeCount = sizes.size();
        // Oversized entries are dropped only when there are at least two sizes. The listed small
        // fixed sizes are dropped only when there are at least four.
        boolean removesLarge = sizeCount > 1;
        boolean removesSmall = sizeCount > 3;

        for (ThumbnailSize candiate : sizes.values()) {

            int thw = candiate.getWidth();
            int thh = candiate.getHeight();
            if ((removesLarge && (thw > MAX_REASONABLE_SIZE || thh > MAX_REASONABLE_SIZE)) ||
                    ((thw == 101 && thh == 65) || (thw == 75 && thh == 75) || (thw == 128 && thh == 96) || (thw == 44 && thh == 44)) && removesSmall) {
                continue;
            }

            int areaRef = width * height;
            int areaIntersect = Math.min(width, thw) * Math.min(height, thh);
            int areaUnion = candiate.getArea() + areaRef - areaIntersect;
            float resizeFactorX = (float) width / thw;
            float resizeFactorY = (float) height / thh;
            // The smaller scale factor is the one that fits the image inside the box. A larger
            // candidate gives a factor below 1, a smaller one a factor above 1.
            float rejectionRate = Math.min(resizeFactorX, resizeFactorY);
            float resizeQuality = candiate.getArea() * rejectionRate * rejectionRate / areaRef;
            // Example for a 320x180 request. 640x360 has intersection 57600 and union 230400, a
            // factor of 0.5 and quality 1.0, so its rank is 57600/480 = 120. 160x90 has
            // intersection 14400 and union 57600, a factor of 2 and quality 1.0, so its rank is
            // 14400/240 = 60. The larger image wins.
            double rank = areaIntersect / Math.sqrt(areaUnion) * resizeQuality * resizeQuality;
            if (rank > bestRank) {
                bestRank = rank;
                match = candiate;
            }
        }

        return match;
    }

    /**
     * Name comparison here is exact and case-sensitive, unlike ThumbnailCache.findDimensions,
     * which ignores case.
     */
    public ThumbnailSize findByName(String name, Map<String, ThumbnailSize> sizes) {

        if (name != null && sizes != null) {

            Set<Map.Entry<String, ThumbnailSize>> set = sizes.entrySet();

            Iterator i = set.iterator();
            while (i.hasNext()) {
                Map.Entry<String, ThumbnailSize> me = (Map.Entry) i.next();
                ThumbnailSize size = me.getValue();

                if( size != null && size.getName() != null ) {
                    String thume = size.getName();
                    if (thume.equals(name)) {
                        return size;
                    }
                }
            }
        }
        return null;
    }

    public String normalizeKey(String key) {

        return key;

    }

}
