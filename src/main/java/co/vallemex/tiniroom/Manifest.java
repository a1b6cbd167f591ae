/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package co.vallemex.tiniroom;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="co.vallemex.tiniroom.permission.C2D_MESSAGE";
    }
}
