/*
 * Holds one fixed hash string as a package-visible class constant.
 */
package pl.prinodex.fmcmodule;

class ChecksumHolder {
    public static final String HASH = "66e99707f0182d2af623677cc4b8ff60";
}
