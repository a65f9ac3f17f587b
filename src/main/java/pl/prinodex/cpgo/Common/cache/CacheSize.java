package pl.prinodex.cpgo.Common.cache;

/**
 * Running total of the bytes held by the file cache: CachedFile adds each stored file's size and
 * subtracts it again on delete. clear() forgets the count, as after memory ran out.
 */
public class CacheSize {

    /**
     * Counted in bytes; it starts at 0 and clear() resets it.
     */
    public static long totalSize = 0;

    public static synchronized void clear() {
        totalSize = 0;
    }
}
