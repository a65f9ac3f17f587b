/*
 * Pairs a placement id with the URL for that ad placement.
 */
package pl.prinodex.cpgo.Media;

public class Placement {
    public String placementId;
    public String url;
}
