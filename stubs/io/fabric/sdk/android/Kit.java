/*
 * Stand-in for Fabric's kit base class (io.fabric.sdk.android.Kit; Fabric is not served): the type
 * Fabric.with takes. Plain stand-in.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
