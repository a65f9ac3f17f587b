/*
 * A name paired with a count.
 */
package pl.prinodex.cpgo.Media;

public class ExtraData {
    public int count;

    public String name;
}
