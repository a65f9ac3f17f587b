package com.obteria.media;

/**
 * Interface for pairing callbacks.
 * {@link #onComplete(String, String)} is called when the pairing has completed.
 *
 */
public interface PairCallback {
    /**
     * Called when the pairing has completed.
     *
     * @param serverUpdate 
     *        the pairing update data.
     * @param update 
     *        the status of registration.
     */
    public void onComplete(String serverUpdate, String update);
}
