package com.obteria.media;

import java.util.Date;

/**
 * <p>Provides details of a license.</p>
 */
public class LicenseInfo {

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_ZERO = 0;
    private final boolean enabled;
    private final int restriction;
    private final int count;
    private final long notBeforeTicks;
    private final long notAfterTicks;
    private final long graceMillis;
    private final String keyId;
    private final boolean soft;
    private final boolean offline;
    private final boolean stream;
    private final boolean persist;
    /**
     * The number of 100-nanosecond ticks from 1601-01-01 to 1970-01-01.
     */
    private static final long JAVA_EPOCH_IN_DEFAULT_TIME = 116444736000000000L;
    public static final int FLAG_UNSET = -1;
    public static final int FLAG_NONE = -1;
    private static final int ZERO_TICKS = 0;
    private static final  int NO_TICKS = -1;

    /**
     * The parameter order differs from the field order: persist comes before offline and stream.
     */
    public LicenseInfo(boolean enabled, int restriction, int count, long notBeforeTicks, long notAfterTicks, long graceMillis, String keyId, boolean soft, boolean persist, boolean offline, boolean stream) {
        this.enabled = enabled;
        this.restriction = restriction;
        this.count = count;
        this.notBeforeTicks = notBeforeTicks;
        this.notAfterTicks = notAfterTicks;
        this.graceMillis = graceMillis;
        this.keyId = keyId;
        this.soft = soft;
        this.offline = offline;
        this.persist = persist;
        this.stream = stream;
    }

    // Converts 100-nanosecond ticks counted from 1601 into a Java date.
    private static Date ticksToDate(long ticks) {
        // There are 10,000 ticks per millisecond; for example, ticks equal to
        // JAVA_EPOCH_IN_DEFAULT_TIME give new Date(0).
        return new Date((ticks - JAVA_EPOCH_IN_DEFAULT_TIME) / 10000L);
    }

    /**
     * <p>Returns a boolean indicating whether the license is enabled.</p>
     * @return boolean, <code>true</code> if the license is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * <p>Returns a value indicating the recorded restriction.</p>
     * @return restriction value of this license.
     */
    public int getRestriction() {
        return restriction;
    }

    /**
     * <p>Gets a usage measurement previously associated with this license.</p>
     * @return number reported for this license.
     */
    public int getCount() {
        return count;
    }

    /**
     * <p>Returns a date that this license is valid from.</p>
     * @return <code>Date</code> instance representing the license begin date, or <code>null</code> if unset.
     */
    public Date getNotBefore() {
        // All bits set (-1) means there is no begin date, so null is returned.
        return notBeforeTicks != 0xFFFFFFFFFFFFFFFFL ? ticksToDate(notBeforeTicks) : null;
    }

    /**
     * <p>Returns the date that this license is valid to.</p>
     * @return <code>Date</code> instance representing the license end date, or <code>null</code> if unset.
     */
    public Date getNotAfter() {
        // All bits set (-1) means there is no end date, so null is returned.
        return notAfterTicks != 0xFFFFFFFFFFFFFFFFL ? ticksToDate(notAfterTicks) : null;
    }

    /**
     * <p>Returns the grace period of the license.</p>
     * @return grace period.
     */
    public long getGraceMillis() {
        return graceMillis;
    }

    /**
     * <p>Returns the identifier of the key used for this license.</p>
     * @return key identifier.
     */
    public String getKeyId() {
        return keyId;
    }

    /**
     * <p>Returns a boolean indicating whether this is a soft-limited license.</p>
     * @return boolean, <code>true</code> if the license is soft-limited.
     */
    public boolean isSoftLimited() {
        return soft;
    }

    /**
     * <p>Returns boolean indicting whether the license is persistent.</p>
     * @return boolean, <code>true</code> if the license is persistent.
     */
    public boolean isPersistent() {
        return persist;
    }

    /**
     * <p>Returns boolean indicting whether the license is offline.</p>
     * @return boolean, <code>true</code> if the license is offline.
     */
    public boolean isOffline() {
        return offline;
    }

    /**
     * <p>Returns a boolean indicating whether the license supports streaming.</p>
     * @return boolean, <code>true</code> if the license is streamable.
     */
    public boolean isStreamable() {
        return stream;
    }


    /**
     * <p>Returns a boolean indicating whether any restrictions associated with this license.</p>
     * @return boolean, <code>true</code> if the license contains restrictions.
     */
    public boolean hasRestrictions() {
        // Zero marks an unset field; -1 in a tick field is not zero, so a license with no dates
        // still counts as restricted.
        return enabled || restriction != 0 || count != 0 || notBeforeTicks != 0 || notAfterTicks != 0 || graceMillis != 0;
    }


}
