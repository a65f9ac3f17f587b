/*
 * One page of category content: the media results, two navigation objects and the paging numbers
 * offset, limit and totalCount.
 */
package pl.prinodex.cpgo.Media;

import java.util.List;

public class CategoryContent {

    public Navigation navigation;
    public Navigation sortNavigation;

    public List<MediaDef> results;
    public int offset;
    public int limit;
    public int totalCount;
    /** Number of results on this page. */
    public int count;

    public List<MediaDef> getResults() {
        return results;
    }
}
