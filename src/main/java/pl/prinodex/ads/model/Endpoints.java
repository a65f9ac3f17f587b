/*
 * Pairs a primary resolution with a fallback, substituting the primary when no fallback is given.
 */
package pl.prinodex.ads.model;

import pl.prinodex.ads.stream.Resolution;

public class Endpoints {
    public Resolution primary;
    public Resolution fallback;

    public Endpoints(Resolution primary, Resolution fallback) {
        this.primary = primary;
        this.fallback = fallback != null ? fallback : primary;
    }
}
