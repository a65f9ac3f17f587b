/*
 * Holds one fixed hash string as a compile-time constant.
 */
package pl.prinodex.player2;

class BuildInfo {
    public static final String SOURCE_HASH = "e1fb865c3fcb7a9bf1945907c9ee025c";
}
