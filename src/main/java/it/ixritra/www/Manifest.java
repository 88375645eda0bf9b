/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package it.ixritra.www;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.ixritra.www.permission.C2D_MESSAGE";
    }
}
