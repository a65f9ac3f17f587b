/*
 * Holds one progress-tracking hit of an advert: a position, the URL to call there, and a fired
 * flag for callers to mark.
 */
package pl.prinodex.cpgo.Common.advert;

public class AdvertProgressHit {
    private static final String TAG = "AdvertProgressHit";
    private static final boolean DEBUG = false;

    public int position = -1;
    public String url = null;
    public boolean fired = false;

    public boolean isValid() {
        if (position != -1 && url != null && url.length() > 0) {
            return true;
        }

        return false;
    }
}
