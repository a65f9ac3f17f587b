/*
 * Plain data holder for a labelled span, given by position and length, with string constants for
 * the head, tail and ad kinds.
 */
package pl.prinodex.adapter.advert;

public class BreakMarker {
  public String label;
  public int position;
  public int length;
  public static String HEAD_TYPE = "head";
  public static String TAIL_TYPE = "tail";
  public static String AD_TYPE = "ad";
}
