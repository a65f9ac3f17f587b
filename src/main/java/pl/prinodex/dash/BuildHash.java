/*
 * Holds a fixed hash string exposed as one public constant.
 */
package pl.prinodex.dash;

class BuildHash {
  public static final String HASH = "04456ca19a2db4126397702f32eb5559";
}
