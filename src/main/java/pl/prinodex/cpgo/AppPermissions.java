/*
 * Holds the name of the app-specific C2D message permission as a constant.
 */
package pl.prinodex.cpgo;

public final class AppPermissions {

    public static final class C2dPermission {
        public static final String C2D_MESSAGE_PERMISSION = "pl.prinodex.cpgo.permission.C2D_MESSAGE";
    }
}
