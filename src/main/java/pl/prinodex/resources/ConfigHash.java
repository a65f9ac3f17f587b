/*
 * Holds a single fixed hash string, visible only inside this package.
 */
package pl.prinodex.resources;

class ConfigHash {
  public static final String HASH = "89a768f2e81651a9b179d7ee7c8b458b";
}
