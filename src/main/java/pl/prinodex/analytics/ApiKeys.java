/*
 * Holds one package-private string constant named as an API key.
 */
package pl.prinodex.analytics;

class ApiKeys {
    public static final String API_KEY = "YOUR_API_KEY";
}
