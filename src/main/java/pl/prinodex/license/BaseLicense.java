package pl.prinodex.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A parsed DRM licence reply: id, status, error text, sell model, server licence id and the
 * validity window, either as timestamps or as date strings. Written for the licence parsers
 * (pl.prinodex.drm, pl.prinodex.license2) and their callers; subclasses keep the error
 * description.
 */
public abstract class BaseLicense {

    /**
     * Compared ignoring case, so "OK" passes as well.
     */
    public static final String OK_STATUS = "ok";

    /** Date strings of the "validFrom"/"validTo" fields, in UTC. */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** Timestamps below this value are seconds, not milliseconds (10^11 ms is in 1973). */
    private static final long SECONDS_LIMIT = 100000000000L;

    private String id;
    private String status;
    private String errorText;
    private String sellModel;
    private int serverLicenseId;
    private long licenseTimestamp;
    private String validFromStr;
    private String validToStr;
    private long validFromTimestamp;
    private long validToTimestamp;

    public abstract String getErrorDescription();

    public abstract void setErrorDescription(String errorDescription);

    /**
     * A licence is valid when the reply carried no error text, its status (if any) is "ok" and
     * the current time lies inside its validity window. A window bound that is missing (0 or no
     * date) does not limit; a date string that can't be read makes the licence invalid.
     */
    public boolean isValid() {
        // Any non-null error text fails the licence before status or dates are looked at.
        if(errorText != null) {
            return false;
        }
        if(status != null && !OK_STATUS.equalsIgnoreCase(status)) {
            return false;
        }
        // A non-zero timestamp wins over the date string, e.g. 1600000000 (seconds) becomes
        // 1600000000000 ms.
        long from = validFromTimestamp != 0 ? toMillis(validFromTimestamp) : parseDate(validFromStr);
        long to = validToTimestamp != 0 ? toMillis(validToTimestamp) : parseDate(validToStr);
        // A -1 from parseDate marks an unreadable date; a negative timestamp stays negative and
        // fails here too.
        if(from < 0 || to < 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Both bounds are inclusive: a now equal to from or to still counts as valid.
        if(from != 0 && now < from) {
            return false;
        }
        if(to != 0 && now > to) {
            return false;
        }
        return true;
    }

    private static long toMillis(long timestamp) {
        // Only positive values below the limit are scaled; negative values pass through unchanged.
        return timestamp > 0 && timestamp < SECONDS_LIMIT ? timestamp * 1000 : timestamp;
    }

    /**
     * 0 for no date, -1 for a date that can't be read.
     */
    private static long parseDate(String date) {
        if(date == null || date.length() == 0) {
            return 0;
        }
        try {
            // SimpleDateFormat keeps state while parsing, so one is built per call instead of
            // being shared. Locale.US keeps parsing independent of the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // parse reads from the start and ignores trailing text; an unreadable start throws
            // ParseException.
            Date parsed = sdf.parse(date);
            return parsed.getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public String getSellModel() {
        return sellModel;
    }

    public void setSellModel(String sellModel) {
        this.sellModel = sellModel;
    }

    public int getServerLicenseId() {
        return serverLicenseId;
    }

    public void setServerLicenseId(int serverLicenseId) {
        this.serverLicenseId = serverLicenseId;
    }

    public void setLicenseTimestamp(long licenseTimestamp) {
        this.licenseTimestamp = licenseTimestamp;
    }

    public void setValidFromStr(String validFromStr) {
        this.validFromStr = validFromStr;
    }

    public void setValidToStr(String validToStr) {
        this.validToStr = validToStr;
    }

    public void setValidFromTimestamp(long validFromTimestamp) {
        this.validFromTimestamp = validFromTimestamp;
    }

    public void setValidToTimestamp(long validToTimestamp) {
        this.validToTimestamp = validToTimestamp;
    }

    /**
     * Names the stored licence of one downloaded medium (PlayerPresenter's offline check).
     */
    public static class MediaIdentifier {
        private String mediaId;
        private int type;
        private int version;
        private int count;
        private String quality;
        private String login;
        private int mediaType;
        private String keyId;

        public MediaIdentifier(String mediaId, int type, int version, int count, String quality, String login, int mediaType, String keyId) {
            this.mediaId = mediaId;
            this.type = type;
            this.version = version;
            this.count = count;
            this.quality = quality;
            this.login = login;
            this.mediaType = mediaType;
            this.keyId = keyId;
        }

        public String getMediaId() {
            return mediaId;
        }
    }
}
