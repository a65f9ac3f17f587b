/*
 * Holds the package-private API key constant for the license fetcher.
 */
package pl.prinodex.licensefetcher;

class LicenseKeys {
    public static final String API_KEY = "YOUR_API_KEY";
}
