/*
 * Empty abstract base for the argument of Provider.provide.
 */
package pl.prinodex.ads.provider;

public abstract class Source {

}
