/*
 * Holds a Widevine DRM license for one content id: the raw license bytes, the license start and
 * end timestamps, parsed details in the nested Object class, reporting data and an offline flag.
 * setBytes stores the bytes and records when they were first set, and isLicenseValid decides
 * validity from the offline flag and the end timestamp.
 */
package pl.prinodex.cpgo.Media;

import java.util.Map;

public class WidevineLicense {
    /**
     * Inside this class the simple name Reporting means this nested class, not
     * pl.prinodex.cpgo.Media.Reporting from the same package.
     */
    public static class Reporting {
        public Redevents redevents;

        public static class Redevents {
            public String eventId;
        }
    }

    /**
     * Inside WidevineLicense the simple name Object refers to this nested class, so
     * java.lang.Object must be written in full here.
     */
    public static class Object {
        public String deviceState;
        public String platform;
        public String drmCertSerialNumber;
        public String make;
        public String status;
        public String messageType;
        public String deviceWhitelistState;
        public String clientMaxHdcpVersion;
        public String model;
        public long securityLevel;
        public long internalStatus;
        public byte[] license;
        public SessionState sessionState;
        public LicenseMetadata licenseMetadata;
        public SupportedTracks supportedTracks;
        public ClientInfo clientInfo;
        public PsshData psshData;

        public static class LicenseMetadata {
            public String metadataId;
            public String metadataValue;
            public String metadataType;
        }

        public static class PsshData {
            public String psshKey;
            public String psshValue;
        }

        public static class SupportedTracks {
            public String videoTrack;
            public String audioTrack;
        }

        public static class ClientInfo {
            public Map<String,String> clientProperties;
        }

        public static class SessionState {
            public String sessionToken;
            public long sessionStart;
            public long sessionEnd;
            public LicenseId sessionLicenseId;

            public static class LicenseId {
                public String licenseIdSource;
                public String licenseIdValue;
                public String licenseIdType;
                public String licenseIdProvider;
                public long licenseIdExpiry;
            }
        }
    }

    public String contentId;
    public long licenseStartTs;
    public long licenseEndTs;

    /**
     * Seconds since the epoch, set once by setBytes; stays 0 until the first call.
     */
    private long lastLicenseUpdate;

    public Object details;
    public Reporting reporting;
    private byte[] bytes;
    public boolean offline = false;

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
        long now = System.currentTimeMillis() / 1000;
        // The test passes only while no update has been recorded: a first call at 1000 seconds
        // stores 1000, and a later call at 2000 leaves it at 1000.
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

    public boolean isLicenseValid() {
        // Offline licenses count as valid whatever their end timestamp.
        if(offline) return true;
        long now = System.currentTimeMillis();
        // An end timestamp of 0 means invalid; otherwise it is compared directly with
        // System.currentTimeMillis().
        return getLicenseEndTs()!=0 && getLicenseEndTs() > now;
    }
}
