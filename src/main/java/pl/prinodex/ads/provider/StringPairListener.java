/*
 * Callback that receives two strings together through onPair.
 */
package pl.prinodex.ads.provider;

public interface StringPairListener {
    void onPair(String key1, String key2);
}
