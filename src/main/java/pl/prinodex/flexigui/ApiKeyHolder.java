/*
 * Holds the API key as a single compile-time string constant, visible only within this package.
 */
package pl.prinodex.flexigui;

class ApiKeyHolder {

	public final static String API_KEY = "YOUR_API_KEY";

}
