/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): DrmInitData, the DRM
 * scheme data of a format. SchemeData also keeps the fork-only schemeIdUri of its ContentProtection element.
 */
package com.google.android.exoplayer2.drm;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class DrmInitData {

    private final SchemeData[] schemeDatas;
    public final int schemeDataCount;

    public DrmInitData(List<SchemeData> schemeDatas) {
        // Keeps the list order here, so equals depends on it; ExoPlayer sorts the scheme data.
        this.schemeDatas = schemeDatas.toArray(new SchemeData[0]);
        this.schemeDataCount = this.schemeDatas.length;
    }

    public SchemeData get(int index) {
        return schemeDatas[index];
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof DrmInitData && Arrays.equals(schemeDatas, ((DrmInitData) obj).schemeDatas));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(schemeDatas);
    }

    public static final class SchemeData {

        /** Null when the ContentProtection element names no urn:uuid scheme. */
        private final UUID uuid;
        /** Fork-only: the schemeIdUri of the ContentProtection element. */
        public final String schemeIdUri;
        public final String mimeType;
        /** The pssh data, or null. */
        public final byte[] data;

        public SchemeData(UUID uuid, String schemeIdUri, String mimeType, byte[] data) {
            this.uuid = uuid;
            this.schemeIdUri = schemeIdUri;
            this.mimeType = mimeType;
            this.data = data;
        }

        public boolean matches(UUID schemeUuid) {
            return uuid != null && uuid.equals(schemeUuid);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SchemeData)) {
                return false;
            }
            SchemeData other = (SchemeData) obj;
            return java.util.Objects.equals(uuid, other.uuid) && java.util.Objects.equals(schemeIdUri, other.schemeIdUri)
                    && java.util.Objects.equals(mimeType, other.mimeType) && Arrays.equals(data, other.data);
        }

        @Override
        public int hashCode() {
            return 31 * java.util.Objects.hash(uuid, schemeIdUri, mimeType) + Arrays.hashCode(data);
        }
    }
}
