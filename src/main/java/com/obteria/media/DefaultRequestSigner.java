package com.obteria.media;

/**
 * The signer the native library uses for license requests of one provider. The signing key stays
 * in the native library; this object only names the provider and the signature method.
 */
public class DefaultRequestSigner {
    private final String providerId;
    private final String method;

    DefaultRequestSigner(String providerId, String method) {
        this.providerId = providerId;
        this.method = method;
    }

    public String getProviderId() {
        return providerId;
    }

    /** The signature method, for example "HMAC-SHA256". */
    public String getMethod() {
        return method;
    }
}
