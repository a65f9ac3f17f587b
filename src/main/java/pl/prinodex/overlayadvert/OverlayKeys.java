/*
 * Holds the package-private API key constant for the overlay advert package.
 */
package pl.prinodex.overlayadvert;

class OverlayKeys {
    public static final String API_KEY = "YOUR_API_KEY";
}
