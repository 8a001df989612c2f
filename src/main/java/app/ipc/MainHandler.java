/*
 * Handler subclass that passes the given looper, and the optional callback, straight to the
 * platform Handler constructors.
 */
package app.ipc;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler {

  private final Looper mainLooper = Looper.getMainLooper();

  public MainHandler(Looper looper) {
    super(looper);
  }

  public MainHandler(Looper looper, Callback callback) {
    super(looper, callback);
  }
}
