/*
 * Groups integer resource ids in holders that cannot be instantiated; Strings carries the app name
 * id.
 */
package pl.prinodex.config;

public final class AppResources {
  private AppResources() {
  }

  public static final class Strings {
    private Strings() {
    }

    public static final int app_name = 2131623988;
  }
}
