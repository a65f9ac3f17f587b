package pl.prinodex.downloader;

/**
 * Holds a static key
 */
class SecretKeys {

    /**
     * Package-private compile-time constant; the compiler inlines it at each use.
     */
    public static final String KEY = "YOUR_KEY_HERE";

}
