/*
 * Holds one pending Uri in a static field; takePendingUri returns it and clears it, so a second
 * take gives null until it is set again.
 */
package pl.prinodex.cpgo.Common;

import android.net.Uri;

public class PendingUriHolder {

    private static Uri pendingUri;

    public static void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    public static Uri takePendingUri() {
        Uri uri = pendingUri;
        pendingUri = null;
        return uri;
    }

    public static void clearPendingUri() {
        pendingUri = null;
    }

}
