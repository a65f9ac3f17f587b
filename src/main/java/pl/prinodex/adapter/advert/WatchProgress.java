/*
 * Holds watch-progress figures for an asset, most defaulting to -1 while seenPercent starts at 1;
 * toString prints every field except asset on one line.
 */
package pl.prinodex.adapter.advert;

public class WatchProgress {
    public Rendition asset;
    public String lastWatchTime;
    public int lastDuration = -1;
    public double lastPercent = -1;

    public int seenDuration = -1;
    public int seenPercent = 1;

  @Override
  public String toString() {

    return "last watch time: "  + lastWatchTime + ", last duration: " + lastDuration + ", last percent: " + lastPercent + ", seen duration: " + seenDuration + ", seen percent: " + seenPercent;
  }
}
