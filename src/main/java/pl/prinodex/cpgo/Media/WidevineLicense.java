package pl.prinodex.cpgo.Media;

import java.util.Map;

/**
 * License record with nested detail and reporting objects; the nested Reporting and Redevents
 * shadow the Media package classes of the same names.
 */
public class WidevineLicense {
    public static class Reporting {
        public Redevents reportingEvents;

        public static class Redevents {
            public String requestId;
        }
    }

    /**
     * This nested name shadows java.lang.Object inside this file.
     */
    public static class Object {
        public String licenseObjectId;
        public String licenseObjectName;
        public String licenseObjectType;
        public String licenseObjectLabel;
        public String licenseObjectUrl;
        public String licenseObjectTag;
        public String licenseObjectValue;
        public String licenseObjectStatus;
        public String licenseObjectOwner;
        public long licenseObjectSize;
        public long licenseObjectTimestamp;
        public byte[] licenseObjectBytes;
        public SessionState licenseSessionState;
        public LicenseMetadata licenseMetadata;
        public SupportedTracks licenseSupportedTracks;
        public ClientInfo clientInfo;
        public PsshData psshData;

        public static class LicenseMetadata {
            public String metadataKey;
            public String metadataValue;
            public String metadataValueType;
        }

        public static class PsshData {
            public String psshObjectId;
            public String psshValue;
        }

        public static class SupportedTracks {
            public String supportedHdTracks;
            public String supportedSdTracks;
        }

        public static class ClientInfo {
            public Map<String,String> providers;
        }

        public static class SessionState {
            public String sessionId;
            public long sessionStart;
            public long sessionEnd;
            public LicenseId sessionLicenseId;

            public static class LicenseId {
                public String requestId;
                public String purchaseId;
                public String policyId;
                public String licenseId;
                public long playbackStart;
            }
        }
    }

    public String contentId;
    public long licenseStartTs;
    public long licenseEndTs;

    private long lastLicenseUpdate;

    public Object details;
    public Reporting reporting;
    private byte[] bytes;
    public boolean offline = false;

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Stores the license bytes and records the update time in epoch seconds on the first call
     * only; later calls keep the first timestamp.
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
        long now = System.currentTimeMillis() / 1000;
        if (lastLicenseUpdate == 0 && lastLicenseUpdate < now) {
            lastLicenseUpdate = now;
        }
    }

    public long getLicenseStartTs() {
        return licenseStartTs;
    }

    public long getLicenseEndTs() {
        return licenseEndTs;
    }

    public long getLastLicenseUpdate() {
        return lastLicenseUpdate;
    }

    /**
     * Offline licenses always count as valid. Otherwise the end time must be non-zero and later
     * than now, compared in milliseconds, while setBytes records seconds.
     */
    public boolean isLicenseValid() {
        if(offline) return true;
        long now = System.currentTimeMillis();
        return getLicenseEndTs()!=0 && getLicenseEndTs() > now;
    }
}
