/*
 * A single media source: a URL, its resolution and an optional ResourceInfo naming other sources.
 * hasSource checks the URL first, then the resolver's primary and secondary names, while getSource
 * returns the URL or else the primary name.
 */
package pl.prinodex.ads.stream;

import pl.prinodex.ads.breaks.ResourceInfo;
import pl.prinodex.ads.breaks.ResourceInfoImpl;

public final class Stream {
    private String url;
    private Resolution resolution;
    private ResourceInfo resolver;

    /**
     * Leaves every field null, so hasSource is false; EmptyAdList uses this form.
     */
    public Stream() {
    }

    public Stream(String url, Resolution resolution) {
        this.url = url;
        this.resolution = resolution;
    }

    public Stream(ResourceInfoImpl resolver, Resolution resolution) {
        this.resolver = resolver;
        this.resolution = resolution;
        // Copies the primary name once, so later changes to the resolver do not update url;
        // resolver must be non-null.
        this.url = this.resolver.getPrimaryName();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean hasSource() {
        if (this.url != null) {
            return true;
        }
        if (resolver != null) {
            if (resolver.getPrimaryName() != null) {
                return true;
            } else if (resolver.getSecondaryName() != null) {
                return true;
            }
        }
        return false;
    }

    public String getSource() {
        if (this.url != null) {
            return this.url;
        }
        if (resolver != null && resolver.getPrimaryName() != null) {
            return resolver.getPrimaryName();
        }
        return null;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public ResourceInfo getResolver() {
        return resolver;
    }
}
