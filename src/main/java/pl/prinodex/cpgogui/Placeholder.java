/*
 * Declares an empty class with no fields or methods.
 */
package pl.prinodex.cpgogui;

public class Placeholder {
}
