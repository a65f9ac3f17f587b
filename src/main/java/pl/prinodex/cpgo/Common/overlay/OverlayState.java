/*
 * Tells the caller of OverlayManager.update whether to show the overlay, hide it, or leave it as
 * it is.
 */
package pl.prinodex.cpgo.Common.overlay;

public enum OverlayState {

    SHOW,
    HIDE,
    NOTHING
}
