/*
 * Gets and sets an orientation value, which goBack syncs to the current screen orientation.
 */
package pl.prinodex.cpgo.GUI.Contracts;

public interface PositionAware {
    void setOrientation(int orientation);
    int getOrientation();
}
