package pl.prinodex.cpgo.GUI.Contracts;

/**
 * Page ids of category screens. The fixed pages use small ids (0-9, 1000-1002); a category page
 * id is the category id shifted by {@link #CATEGORY_PAGE_BASE}, so both kinds can share the
 * FragmentNavigator back stack names.
 */
public final class CategoryIds {

    /**
     * Category ids must be non-negative and fixed page ids must stay below this, or the two kinds
     * collide. For example, category 42 is page 100042.
     */
    public static final int CATEGORY_PAGE_BASE = 100000;

    private CategoryIds() {
    }

    public static boolean isCategoryId(int pageId) {
        return pageId >= CATEGORY_PAGE_BASE;
    }

    /**
     * @return the category id of a category page id, or -1 when the page is not a category page.
     */
    public static int getCategoryId(int pageId) {
        return isCategoryId(pageId) ? pageId - CATEGORY_PAGE_BASE : -1;
    }

    public static int getPageId(int categoryId) {
        return CATEGORY_PAGE_BASE + categoryId;
    }
}
