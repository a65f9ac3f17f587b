/*
 * Exposes one package-level constant holding the API key string.
 */
package pl.prinodex.config;

class ApiKey {
  public static final String API_KEY = "YOUR_API_KEY";
}
