/*
 * Pairs an ad slot with the request URL that an AdRequester fetch downloads; both are set once, in
 * the constructor.
 */
package pl.prinodex.playback.ads;

import pl.prinodex.adapter.advert.PlaybackData;

public class AdItem {
  PlaybackData.AdConfig.Slot slot;
  String url;

  public AdItem(PlaybackData.AdConfig.Slot slot, String url) {
    this.slot = slot;
    this.url = url;
  }

  public PlaybackData.AdConfig.Slot getSlot() {
    return slot;
  }

  public String getUrl() {
    return url;
  }
}
