/*
 * Receives the outcome of an advert fetch: a success flag and the parsed adverts.
 */
package pl.prinodex.cpgo.Common.advert;

import java.util.Vector;

public interface AdvertCallback {
    public void onResult(boolean success, Vector<Advert> ads);
}
