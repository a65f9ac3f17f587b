/*
 * The two item kinds, VIDEO and ADVERT, taken as the type argument by the item constructors.
 */
package pl.prinodex.i.model;

public enum ItemType {

    VIDEO, ADVERT
}
