/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package selrolor.kultur.thisted;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="selrolor.kultur.thisted.gcm.permission.C2D_MESSAGE";
    }
}
