/*
 * Holds the credentials and the optional modify XML for a bookmark call and exposes them to
 * BookmarkClient. The request type chosen in the constructor selects the endpoint: GET uses the
 * category listing URL and MODIFY uses the action URL. Null fields are left out of both the query
 * URI and the form parameters.
 */
package pl.prinodex.cpgo.GUI.Fragments.bookmarks2;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BookmarkRequest implements BookmarkRequestSpec {

    private BookmarkManager.RequestType type;
    private String login;
    private String passwdMd5;
    private String xml;

    public BookmarkRequest(BookmarkManager.RequestType type) {
        this.type = type;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPasswdMd5(String passwdMd5) {
        this.passwdMd5 = passwdMd5;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    @Override
    public String getMethod() {
        // Fixed as POST for both types, so BookmarkClient always sends getParams as a form body to
        // getBaseUrl.
        return "POST";
    }

    @Override
    public Uri getBaseUrl() {
        // A null type makes the switch throw a NullPointerException, so the null return below is
        // reached only for an enum constant that no case handles.
        String baseUrl = null;
        switch (type) {
            case GET:
                baseUrl = "https://api.example/bookmarks/category/";
                break;
            case MODIFY:
                baseUrl = "https://api.example/bookmarks/action/";
                break;
            default:
                break;
        }

        if (baseUrl != null) {
            return Uri.parse(baseUrl).buildUpon().build();
        }

        return null;
    }

    @Override
    public Uri buildUri() {
        // Parameters are appended in the order login, passwdmd5, xml, and Uri.Builder URL-encodes
        // each one.
        Uri.Builder builder = getBaseUrl().buildUpon();
        if (login != null) {
            builder.appendQueryParameter("login", login);
        }
        if (passwdMd5 != null) {
            builder.appendQueryParameter("passwdmd5", passwdMd5);
        }
        if (xml != null) {
            builder.appendQueryParameter("xml", xml);
        }

        return builder.build();
    }

    @Override
    public List<NameValuePair> getParams() {

        // Uses the same names and order as buildUri; a request with no fields set yields an empty
        // list.
        List<NameValuePair> params = new ArrayList<>();
        if (login != null) {
            params.add(new BasicNameValuePair("login", login));
        }
        if (passwdMd5 != null) {
            params.add(new BasicNameValuePair("passwdmd5", passwdMd5));
        }
        if (xml != null) {
            params.add(new BasicNameValuePair("xml", xml));
        }
        return params;
    }
}
