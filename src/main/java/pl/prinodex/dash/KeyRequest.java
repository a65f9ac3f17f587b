/*
 * Carries a DRM key request as a Source: the scheme UUID and the raw request bytes, returned as
 * stored.
 */
package pl.prinodex.dash;

import java.util.UUID;

import pl.prinodex.ads.provider.Source;

public class KeyRequest extends Source {
    private UUID uuid;
    private byte[] data;

    public KeyRequest(UUID uuid, byte[] data) {
        this.uuid = uuid;
        this.data = data;
    }

    public UUID getUuid() {
        return uuid;
    }

    public byte[] getData() {
        return data;
    }
}
