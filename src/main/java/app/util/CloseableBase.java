/*
 * Package-private abstract base that adds nothing to Closeable; subclasses still implement close.
 */
package app.util;

import java.io.Closeable;

abstract class CloseableBase implements Closeable {
}
