/*
 * Holds the API key as a package-private static constant string.
 */
package pl.prinodex.analytics3;

class ApiKeyHolder {
	public static final String apiKey = "YOUR_API_KEY";
}
