/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): UriUtil, resolving a
 * reference against a base URI (RFC 3986).
 */
package com.google.android.exoplayer2.util;

import java.net.URI;

public final class UriUtil {

    private UriUtil() {}

    public static String resolve(String baseUri, String referenceUri) {
        if (referenceUri == null || referenceUri.isEmpty()) {
            return baseUri == null ? "" : baseUri;
        }
        if (baseUri == null || baseUri.isEmpty()) {
            return referenceUri;
        }
        try {
            URI base = new URI(baseUri);
            if (base.getRawAuthority() != null && (base.getRawPath() == null || base.getRawPath().isEmpty())) {
                base = new URI(base.getScheme(), base.getRawAuthority(), "/", null, null);
            }
            return base.resolve(new URI(referenceUri)).toString();
        } catch (Exception e) {
            return referenceUri;
        }
    }
}
