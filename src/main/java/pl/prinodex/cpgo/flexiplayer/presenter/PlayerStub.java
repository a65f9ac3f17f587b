/*
 * Declares an empty public class with no fields or methods.
 */
package pl.prinodex.cpgo.flexiplayer.presenter;

public class PlayerStub {
}
