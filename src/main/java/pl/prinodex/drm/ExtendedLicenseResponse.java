/*
 * Extends the DRM licence reply with two holders that are filled only through setters: a Metadata
 * tree and a session block. Metadata nests client, server, credential, header and licence-session
 * objects, and that licence session nests one KeyInfo. Except for the header map, every nested
 * object is null until a setter supplies it. None of these types copies or checks the values it
 * receives.
 */
package pl.prinodex.drm;

import java.util.HashMap;
import java.util.Map;

import pl.prinodex.adapter.advert.PlayerConfig;

/**
 * Widevine licence reply as read by ExtendedLicenseParser: the licence bytes and status of
 * DRM LicenseResponse plus the "object" details (Metadata) and the "reporting" block (Session).
 */
public class ExtendedLicenseResponse extends LicenseResponse {

    /**
     * Null until setMetadata is called; the parent's licence bytes and status are kept apart from
     * it.
     */
    private Metadata metadata;
    /**
     * Typed as PlayerConfig, not as the nested Metadata.Session.
     */
    private PlayerConfig session;

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public void setSession(PlayerConfig session) {
        this.session = session;
    }

    /**
     * Top of the details tree. Its numeric fields default to 0 and its object and string fields
     * default to null.
     */
    public static class Metadata {
        private Credentials credentials;
        private Headers headers;
        private String userId;
        private String token;
        private ClientInfo client;
        private ServerInfo server;
        private String contentId;
        private String channel;
        private String appVersion;
        /**
         * Plain longs, with no unit conversion here, unlike the timestamp handling in
         * BaseLicense.isValid.
         */
        private long expireTime;
        private long duration;
        private String locale;
        /**
         * Holds the nested Metadata.Session type, not the PlayerConfig that the outer session
         * field holds.
         */
        private Session license;
        private String region;
        private String deviceId;

        public void setCredentials(Credentials credentials) {
            this.credentials = credentials;
        }

        public void setHeaders(Headers headers) {
            this.headers = headers;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setClient(ClientInfo client) {
            this.client = client;
        }

        public void setServer(ServerInfo server) {
            this.server = server;
        }

        public void setContentId(String contentId) {
            this.contentId = contentId;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        public void setLicense(Session license) {
            this.license = license;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        /**
         * Platform and version strings of the client, set separately.
         */
        public static class ClientInfo {
            private String platform;
            private String version;

            public void setPlatform(String platform) {
                this.platform = platform;
            }

            public void setVersion(String version) {
                this.version = version;
            }
        }

        /**
         * Username, password and token strings, each stored as given.
         */
        public static class Credentials {
            private String username;
            private String password;
            private String token;

            public void setUsername(String username) {
                this.username = username;
            }

            public void setPassword(String password) {
                this.password = password;
            }

            public void setToken(String token) {
                this.token = token;
            }
        }

        /**
         * The map is created along with the object, so getHeaders never returns null. Callers add
         * entries through the returned map itself, because no setter exists.
         */
        public static class Headers {
            private Map<String, String> headers = new HashMap<String, String>();

            public Map<String, String> getHeaders() {
                return headers;
            }
        }

        /**
         * URL and name strings of the server.
         */
        public static class ServerInfo {
            private String url;
            private String name;

            public void setUrl(String url) {
                this.url = url;
            }

            public void setName(String name) {
                this.name = name;
            }
        }

        /**
         * Licence session: a start and end time, a session id and one key description.
         */
        public static class Session {
            private long startTime;
            private long endTime;
            private KeyInfo key;
            private String sessionId;

            public void setStartTime(long startTime) {
                this.startTime = startTime;
            }

            public void setEndTime(long endTime) {
                this.endTime = endTime;
            }

            public void setKey(KeyInfo key) {
                this.key = key;
            }

            public void setSessionId(String sessionId) {
                this.sessionId = sessionId;
            }

            /**
             * One key described entirely by strings, apart from expiresAt; the format strings are
             * not interpreted here.
             */
            public static class KeyInfo {
                private String keyType;
                /**
                 * Stored as given, with no unit shown; 0 until it is set.
                 */
                private long expiresAt;
                private String keyValue;
                private String keyFormat;
                private String keyId;

                public void setKeyType(String keyType) {
                    this.keyType = keyType;
                }

                public void setExpiresAt(long expiresAt) {
                    this.expiresAt = expiresAt;
                }

                public void setKeyValue(String keyValue) {
                    this.keyValue = keyValue;
                }

                public void setKeyFormat(String keyFormat) {
                    this.keyFormat = keyFormat;
                }

                public void setKeyId(String keyId) {
                    this.keyId = keyId;
                }
            }
        }
    }
}
