/*
 * Contract with a key getter, a Source-to-Object provide call and a listener setter.
 */
package pl.prinodex.ads.provider;

public interface Provider {
    String getKey2();
    Object provide(Source source);
    void setListener(StringPairListener listener);
}
