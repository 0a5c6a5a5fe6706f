/*
 * Exposes one permission name string as a constant, grouped under permission.
 */
package eu.cybevel.app;

public final class Manifest {
    public static final class permission {
        /**
         * As a compile-time constant, this value is inlined into classes that use it.
         */
        public static final java.lang.String C2D_MESSAGE = "eu.cybevel.app.dev.permission.C2D_MESSAGE";
    }
}
