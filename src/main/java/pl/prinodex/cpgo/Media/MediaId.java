/*
 * Pairs a string id with a cpid that starts at -1.
 */
package pl.prinodex.cpgo.Media;

public class MediaId {
    public int cpid;
    public String id;

    {
        cpid = -1;
    }
}
