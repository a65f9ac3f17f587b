/*
 * Callback fired once an advert's display duration has elapsed.
 */
package pl.prinodex.cpgo.Common.LoaderAdvert;

public interface AdvertTimeoutListener {
	void onTimeout();
}
