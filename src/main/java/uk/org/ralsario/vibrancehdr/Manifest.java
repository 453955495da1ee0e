/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package uk.org.ralsario.vibrancehdr;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "uk.org.ralsario.vibrancehdr.permission.C2D_MESSAGE";
    }
}
