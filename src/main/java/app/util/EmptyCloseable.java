package app.util;

import java.io.Closeable;

/**
 * Closeable whose close does nothing, handed out as a single shared instance.
 */
public final class EmptyCloseable implements Closeable {
    private static final EmptyCloseable EMPTY = new EmptyCloseable(false, null);

    private EmptyCloseable(boolean force, Object owner) {
    }

    // Arguments are ignored; always hands out the shared no-op instance
    public static EmptyCloseable getInstance(boolean force, Object owner) {
        return EMPTY;
    }

    @Override
    final public void close() {
    }
}
