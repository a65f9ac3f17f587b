/*
 * Holds a single fixed hash string, visible only inside this package.
 */
package pl.prinodex.license2;

class ConfigHash {
  public static final String HASH = "b61fb868a2958bad0615edacb2734db4";
}
