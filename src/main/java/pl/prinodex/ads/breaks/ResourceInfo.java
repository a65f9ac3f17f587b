/*
 * Supplies a primary and a secondary name that Stream uses as sources.
 */
package pl.prinodex.ads.breaks;

public interface ResourceInfo {
    String getPrimaryName();
    String getSecondaryName();
}
