/*
 * Static helpers for the tracker: a process-wide session counter, escaping and byte-limited
 * cutting of sarg fields, and parsing of the '|'-separated entry buffer. normalizeSequence keeps
 * the leading numbers of the last two entries from going down, and parseDuration derives the
 * offset from the last entry.
 */
package pl.prinodex.analytics3;

import java.util.concurrent.atomic.AtomicInteger;

public class BeaconUtils {
    
    protected static final int MAX_TIMEOUT_MS = 300000;
    protected static final int MAX_SEGMENT_LENGTH = 1023;
    /**
     * Shared by every tracker in the process; the atomic counter gives each caller a distinct id.
     */
    private static AtomicInteger sessionCounter = new AtomicInteger(1);

    /**
     * Returns the next session id.
     */
    public static int nextSessionId() {
        return sessionCounter.getAndIncrement();
    }

    public static void resetSessionIds() {
        sessionCounter.set(1);
    }

    /**
     * Replaces the characters used as separators with '_': "a;b=c" becomes "a_b_c".
     */
    protected static String escapeField(String field) {
        return field.replace("|", "_")
        .replace("*", "_")
        .replace("\n", "_")
        .replace("\t", "_")
        .replace("\r", "_")
        .replace(";", "_")
        .replace("=", "_")
        .replace("/", "_")
        .replace("#", "_");
    }

    

    /**
     * Cuts at a byte count in the default charset; when the cut splits a multi-byte character,
     * decoding leaves the U+FFFD replacement character, which is then removed. Only the last
     * character is checked.
     */
    protected static String truncateBytes(String inputString, int maxBytesCount) {
        byte[] bytes = inputString.getBytes();
        if (bytes.length <= maxBytesCount) {
            return inputString;
        }
        String str = new String(bytes, 0, maxBytesCount);
        
        if (str.charAt(str.length() - 1) == (char)65533) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * Returns false for a position outside the string instead of throwing.
     */
    protected static boolean isDigitAt(String str, int pos) {
        try {
            return Character.isDigit(str.charAt(pos));
        } catch(Throwable t) {
            return false;
        }
    }

    
    /**
     * Text after the last '|', or the whole builder when there is none.
     */
    private static String lastField(StringBuilder builder) {
        return builder.lastIndexOf("|") >= 0 ? builder.substring(builder.lastIndexOf("|") + 1) : builder.toString();
    }    
    
    /**
     * Replaces the leading number of the last entry with the previous entry's
     * leading number when the last one is lower.
     */
    public static StringBuilder normalizeSequence(StringBuilder builder) {
        
        String last = lastField(builder);
        if (last.length() > 0) {
            int headIndex = Integer.parseInt(last.substring(0, last.indexOf(";")));
            int prevHeading = 0;
            // The scan starts just before the '|' ahead of the last entry. With "5;a|7;b|3;c" it
            // finds 7 and returns "5;a|7;b|7;c"; with only two entries no earlier '|' exists, so
            // prevHeading stays 0.
            if (builder.length() - last.length() - 2 > 0) {                
                for (int i = builder.length() - last.length() - 2; i >= 0; i--) {
                    if (builder.charAt(i) == '|') {
                        i++;
                        int end = builder.indexOf(";", i);
                        prevHeading = Integer.parseInt(builder.substring(i, end));
                        break;
                    }
                }
            }
            if (headIndex < prevHeading) {
                String payload = last;
                // The last entry is cut at its own position, counted back from the end of the
                // builder.
                StringBuilder sb = new StringBuilder(builder.substring(0, builder.length() - payload.length()));
                sb.append(prevHeading);
                sb.append(payload.substring(payload.indexOf(';')));
                builder = sb;
            }
        }
        return builder;
    }

    /**
     * Returns the sum of the first and the last number of the last entry,
     * or previous when they cannot be read.
     */
    public static long parseDuration(StringBuilder builder, long previous) {
        long result = previous;
        String last = lastField(builder);
        if (last.length() > 0) {
            String s = last.substring(0, last.indexOf(";"));
            // The entry ends at the first '^', else '#', else '!'; with none of them, previous is
            // returned.
            int i = last.indexOf("^");
            if (i < 0) {
                i = last.indexOf("#");
            }
            if (i < 0) {
                i = last.indexOf("!");
            }
            if (i < 0) {
                return previous;
            }
            long last2 = -1;
            try {
                // For "12;x;30^a" this gives 12 + 30 = 42; numbers outside int range fall back to
                // the previous value.
                last2 = Integer.parseInt(last.substring(last.lastIndexOf(";") + 1, i)) + Integer.parseInt(s);
            } catch (Exception e) {
                return result;
            }
            result = last2;
        }
        return result;
    }

    /**
     * Rounds milliseconds up to seconds, so 1001 gives 2 and 1000 gives 1; 0 and -1 pass through
     * unchanged.
     */
    public static int roundToSeconds(int pos) {
        if (pos != -1 && pos != 0) {
            return (pos + 999) / 1000;
        }
        return pos;
    }
}
