/*
 * Holds a single key constant in a package-private class, so only this package can reach it.
 */
package pl.prinodex.flexiplayer;

class ApiKeyHolder {
	public static final String API_KEY = "YOUR_API_KEY";
}
