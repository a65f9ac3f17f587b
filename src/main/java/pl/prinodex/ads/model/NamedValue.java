/*
 * A public mutable pair of key and value strings.
 */
package pl.prinodex.ads.model;

public class NamedValue {
    public String key;
    public String value;

    public NamedValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
