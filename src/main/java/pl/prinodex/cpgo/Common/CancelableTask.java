/*
 * Runnable with a volatile cancel flag, so a cancel from another thread is seen by the running
 * task's isCancelled checks.
 */
package pl.prinodex.cpgo.Common;

abstract class CancelableTask implements Runnable {

    protected volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }
    
    public boolean isCancelled() {
        return cancelled;
    }
}
