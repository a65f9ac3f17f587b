/*
 * Describes a bookmark HTTP request so that BookmarkClient can send it without knowing the
 * concrete type.
 */
package pl.prinodex.cpgo.GUI.Fragments.bookmarks2;

import android.net.Uri;

import java.util.List;

import org.apache.http.NameValuePair;

public interface BookmarkRequestSpec {

    String getMethod();

    Uri getBaseUrl();

    Uri buildUri();

    List<NameValuePair> getParams();
}
