/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package se.galvolin.quizduel2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="se.galvolin.quizduel2.permission.C2D_MESSAGE";
    }
}
