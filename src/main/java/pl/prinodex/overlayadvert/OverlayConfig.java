/*
 * Build constants for the overlay advert package: release build, debug off, version 0.0.8 with
 * code 8.
 */
package pl.prinodex.overlayadvert;

public final class OverlayConfig {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "pl.prinodex.overlayadvert";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "0.0.8";
}
