/*
 * Stores, reads and deletes playback bookmarks through a native bridge, where each bookmark is a
 * position and a duration for one content id. All bridge calls use an integer handle obtained once
 * in the constructor from the auth string. Bookmark reads come back as JSON-like text, and
 * extractValue slices that text by fixed key prefixes and terminators rather than parsing it.
 * getBookmark, deleteAll and deleteBookmark skip the bridge while the handle is zero. release sets
 * the handle to zero.
 */
package com.obteria.media;

import java.io.IOException;
import java.util.ArrayList;

public class BookmarkManager {
    private ActiveCloakAgent agent = null;
    /**
     * Zero when no handle was obtained or after release.
     */
    private int bmsHandle = 0;
    private NativeBridge bridge;

    public class BookmarkEntry {
        public String contentId;
        public long duration;
        public long position;

        public BookmarkEntry() {
        }
    }

    public BookmarkManager(ActiveCloakAgent activecloakAgent, String authString) {
        this.agent = activecloakAgent;
        this.bridge = new NativeBridge();
        try {
            // If the bridge throws, the trace is printed and the handle stays 0, so construction
            // never fails.
            this.bmsHandle = this.bridge.getIntByName(authString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns the text after the prefix up to the first terminator found from the prefix onward.
    private String extractValue(String bookmarkString, String bookmarkNamePrefix, String bookmarkNameTerminator) {
        String bookmarkValue = bookmarkString.substring(bookmarkString.indexOf(bookmarkNamePrefix));
        // For "{\"Duration\":90,\"Position\":30}" with prefix "\"Position\":" and terminator "}",
        // the text is cut to "\"Position\":30}" and "30" is returned. If the prefix or terminator
        // is absent, indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        return bookmarkValue.substring(bookmarkNamePrefix.length(), bookmarkValue.indexOf(bookmarkNameTerminator));
    }

    public BookmarkEntry getBookmark(String contentId) throws PlayerException, IOException {
        BookmarkEntry bookmark = new BookmarkEntry();
        // A null id or a zero handle returns an entry whose contentId is null and whose numbers
        // are 0.
        if (contentId != null && this.bmsHandle != 0) {
            bookmark.contentId = contentId;
            String bookmarkString = this.bridge.getStringByIndex(contentId, this.bmsHandle);
            if (bookmarkString != null) {
                // Position is read up to "}", so it must be the last field of the object, while
                // Duration ends at ",". Values are parsed as int and then widened, so a value
                // outside the int range throws NumberFormatException.
                long position = (long) Integer.parseInt(extractValue(bookmarkString, "\"Position\":", "}"));
                long duration = (long) Integer.parseInt(extractValue(bookmarkString, "\"Duration\":", ","));
                // A zero duration leaves position and duration at 0 even though contentId is
                // already set.
                if (duration != 0) {
                    bookmark.position = position;
                    bookmark.duration = duration;
                }
            }
        }
        return bookmark;
    }

    public void saveBookmark(String source, long bookmark, long duration) throws PlayerException, IOException {
        this.bridge.writeBookmark(source, bookmark, duration, this.bmsHandle);
    }

    public BookmarkEntry[] getBookmarks() throws PlayerException, IOException {
        ArrayList<BookmarkEntry> bookmarks = new ArrayList();
        // All bookmarks arrive as one text of consecutive objects, and null yields null rather
        // than an empty array.
        String bookmarkList = this.bridge.getErrorText(this.bmsHandle);
        if (bookmarkList == null) {
            return null;
        }
        while (bookmarkList != null) {
            BookmarkEntry bookmark = new BookmarkEntry();
            long position = (long) Integer.parseInt(extractValue(bookmarkList, "\"Position\":", "}"));
            long duration = (long) Integer.parseInt(extractValue(bookmarkList, "\"Duration\":", ","));
            // The id keeps any quotes: "\"ContentId\":\"abc\"," gives "\"abc\"".
            String source = extractValue(bookmarkList, "\"ContentId\":", ",");
            if (!(duration == 0 || source == null)) {
                bookmark.contentId = source;
                bookmark.duration = duration;
                bookmark.position = position;
                bookmarks.add(bookmark);
            }
            int separator = bookmarkList.indexOf("}");
            if (separator > 0) {
                // Skips the "}" and one more character, so the next pass reads the next object
                // from the start of the remaining text.
                bookmarkList = bookmarkList.substring(separator + 2);
                // The loop ends when no further "\"ContentId\":" appears after the first
                // character.
                if (bookmarkList.indexOf("\"ContentId\":") <= 0) {
                    bookmarkList = null;
                }
            }
        }
        return (BookmarkEntry[]) bookmarks.toArray(new BookmarkEntry[bookmarks.size()]);
    }

    public void deleteAll() throws PlayerException, IOException {
        if (this.bmsHandle != 0) {
            this.bridge.deleteAllBookmarks(this.bmsHandle);
        }
    }

    public void deleteBookmark(String contentId) throws PlayerException, IOException {
        if (this.bmsHandle != 0) {
            this.bridge.deleteBookmark(contentId, this.bmsHandle);
        }
    }

    public void release() throws PlayerException {
        if (this.bmsHandle != 0) {
            this.bridge.releaseHandle(this.bmsHandle);
        }
        this.bmsHandle = 0;
    }
}
