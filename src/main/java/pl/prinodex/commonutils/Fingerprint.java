/*
 * Holds a fixed hash string as a constant visible only within this package.
 */
package pl.prinodex.commonutils;

class Fingerprint {
  public static final String HASH = "fb5f6b23e7ca8031e4fea988e9a38acb";
}
