/*
 * A single action with no arguments and no result, run through execute.
 */
package pl.prinodex.cpgo.General;

public interface Callback {
    void execute();
}
