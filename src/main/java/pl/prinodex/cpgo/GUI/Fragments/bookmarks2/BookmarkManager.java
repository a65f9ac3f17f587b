/*
 * Coordinates bookmark operations for the signed-in user: adding or removing one category and
 * fetching the bookmarked category ids. Each operation builds a BookmarkRequest with the login and
 * password from AuthManager and passes it to BookmarkClient.execute, which reports through a
 * BookmarkCallback. Modify calls and the async fetch run on a new thread, so their callbacks
 * arrive off the UI thread. A successful fetch stores the ids in a static list, which
 * addCategoryId and removeCategoryId then edit locally without contacting the server.
 */
package pl.prinodex.cpgo.GUI.Fragments.bookmarks2;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Session.Management.AuthManager;

public class BookmarkManager {

    /**
     * A process-wide static cache that stays null until a GET succeeds; it is set to the very list
     * BookmarkClient built, so local edits change that same list object.
     */
    private static List<String> categoryIds;

    public static void addToBookmarks(final Integer categoryId, final BookmarkCallback callback) {
        sendModify(categoryId, null, callback);
    }

    public static void removeFromBookmarks(Integer categoryId, BookmarkCallback callback) {
        sendModify(null, categoryId, callback);
    }

    /**
     * Each of the two public callers passes exactly one non-null id. Any Throwable, including IO
     * errors from execute, is caught and turned into a single onError call.
     */
    private static void sendModify(final Integer addId, final Integer removeId, final BookmarkCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BookmarkRequest request = new BookmarkRequest(RequestType.MODIFY);
                    request.setLogin(AuthManager.getInstance().getLogin());
                    request.setPasswdMd5(AuthManager.getInstance().getPassword());
                    request.setXml(buildModifyXml(addId, removeId));
                    BookmarkClient.execute(request, RequestType.MODIFY, callback);
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the live cached list rather than a copy, or null before the first successful fetch.
     */
    public static List<String> getCategoryIds() {
        if (categoryIds != null) {
            return categoryIds;
        } else {
            return null;
        }
    }

    public static void setCategoryIds(List<String> categoryIds) {
        BookmarkManager.categoryIds = categoryIds;
    }


    public static void fetchBookmarksAsync(final BookmarkCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchBookmarks(callback);
            }
        }).start();
    }

    /**
     * Blocks the calling thread until the HTTP round trip ends; from the UI thread, call
     * fetchBookmarksAsync instead.
     */
    public static void fetchBookmarks(BookmarkCallback callback) {
        try {
            BookmarkRequest request = new BookmarkRequest(RequestType.GET);
            request.setLogin(AuthManager.getInstance().getLogin());
            request.setPasswdMd5(AuthManager.getInstance().getPassword());
            BookmarkClient.execute(request, RequestType.GET, callback);
        } catch (Throwable t) {
            t.printStackTrace();
            if (callback != null) {
                callback.onError();
            }
        }
    }

    public enum RequestType {
        GET, MODIFY
    }

    /**
     * Produces a tasks document with one add or del element per id, and an id present in both
     * lists is dropped from both. Example: addId 12 and removeId null give <tasks><add
     * catid="12"/></tasks>, while both null give <tasks></tasks>.
     */
    public static String buildModifyXml(Integer addId, Integer removeId) {
        List<Integer> addIds = new ArrayList<>();
        if (addId != null) {
            addIds.add(addId);
        }

        List<Integer> removeIds = new ArrayList<>();
        if (removeId != null) {
            removeIds.add(removeId);
        }

        StringBuilder builder = new StringBuilder();
        builder.append("<tasks>");
        if (addIds.size() > 0) {
            for (int xx = 0; xx < addIds.size(); xx++) {
                // Checking against the other list is what cancels an id that is both added and
                // removed.
                if (!removeIds.contains(addIds.get(xx))) {
                    builder.append("<add");
                    builder.append(" catid=\"");
                    builder.append(addIds.get(xx));
                    builder.append("\"");
                    builder.append("/>");
                }
            }
        }

        if (removeIds.size() > 0) {
            for (int xx = 0; xx < removeIds.size(); xx++) {
                if (!addIds.contains(removeIds.get(xx))) {
                    builder.append("<del");
                    builder.append(" catid=\"");
                    builder.append(removeIds.get(xx));
                    builder.append("\"");
                    builder.append("/>");
                }
            }
        }
        builder.append("</tasks>");
        return builder.toString();
    }

    public interface BookmarkCallback {

        void onError();

        void onSuccess(String status, List<String> categoryIds);
    }

    /**
     * Only changes the local cache, and does nothing if no fetch has succeeded yet; duplicates are
     * not checked, so adding an id already present appends it a second time.
     */
    public static void addCategoryId(int Id) {
        String idString = null;
        try {
            idString = Integer.toString(Id);
        } catch (Exception ignored){}
        if (categoryIds != null && idString != null) {
            categoryIds.add(idString);
        }
    }

    /**
     * Removes only the first matching entry and then returns; ids are compared as decimal strings,
     * ignoring case.
     */
    public static void removeCategoryId(int Id) {
        String idString = null;
        try {
            idString = Integer.toString(Id);
        } catch (Exception ignored){}
        if (categoryIds != null && idString != null) {
            for (int xx = 0; xx < categoryIds.size(); xx++) {
                if (categoryIds.get(xx) != null && categoryIds.get(xx).equalsIgnoreCase(idString)) {
                    categoryIds.remove(xx);
                    return;
                }
            }
        }
    }

}
