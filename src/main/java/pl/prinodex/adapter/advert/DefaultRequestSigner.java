/*
 * Name and value pair; AdConfig.getUrl returns the value stored under each slot's key.
 */
package pl.prinodex.adapter.advert;

public class DefaultRequestSigner {
  public String name;
  public String value;
}
