package pl.prinodex.player.android;

import pl.prinodex.ads.breaks.ResourceInfo;
import pl.prinodex.ads.breaks.ResourceInfoImpl;
import pl.prinodex.ads.provider.Source;

/**
 * Wraps a ResourceInfoImpl request for the DRM provider. The request is either cast from a given
 * ResourceInfo or built from a secondary name.
 */
public class DrmRequestSource extends Source {
    private ResourceInfoImpl request;

    public DrmRequestSource(ResourceInfo resourceInfo) {
        // Throws ClassCastException for any other ResourceInfo implementation.
        this.request = (ResourceInfoImpl) resourceInfo;
    }

    public DrmRequestSource(String secondaryId) {
        this.request = new ResourceInfoImpl();
        this.request.setSecondaryName(secondaryId);
    }

    public ResourceInfoImpl getRequest() {
        return this.request;
    }
}
