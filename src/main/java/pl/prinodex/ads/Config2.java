/*
 * Holds an API key as a package-private compile-time string constant.
 */
package pl.prinodex.ads;

class Config2 {
    public static final String API_KEY = "YOUR_API_KEY";
}
