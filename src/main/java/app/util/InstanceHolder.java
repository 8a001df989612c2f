/*
 * Holds a process-wide Backend, starting as a DefaultBackend built with null; reads are volatile.
 */
package app.util;

public abstract class InstanceHolder {
    private static final Backend DEFAULT_INSTANCE = new DefaultBackend(null);
    volatile private static Backend instance = DEFAULT_INSTANCE;

    public static Backend getInstance() {
        return instance;
    }
}
