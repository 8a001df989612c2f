/*
 * Holds a flag bit that is set only on Android 12 (S) and later, and zero on older versions.
 */
package app.ipc;

import android.os.Build;

public abstract class IntentFlags {
  public static final int mutableFlag =
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? 0x02000000 : 0;
}
