/*
 * Holds the API key as a package-private compile-time constant.
 */
package pl.prinodex.gmapi;

class ApiKeys {
    public static final String API_KEY = "YOUR_API_KEY";
}
