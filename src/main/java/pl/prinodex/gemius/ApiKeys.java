/*
 * Package-private holder for the API key string used inside this package.
 */
package pl.prinodex.gemius;

class ApiKeys {
    public static final String API_KEY = "YOUR_API_KEY";
}
