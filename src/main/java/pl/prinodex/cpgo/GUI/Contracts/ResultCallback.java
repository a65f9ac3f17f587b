/*
 * Receives one result, as an untyped object, through a single method.
 */
package pl.prinodex.cpgo.GUI.Contracts;

public interface ResultCallback {
    public void onResult(Object result);
}
