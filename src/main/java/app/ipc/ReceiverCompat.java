/*
 * Registers a broadcast receiver through Context. On Android 13 (T) and later it uses the
 * three-argument overload with a flags value; older versions use the plain two-argument call.
 */
package app.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.PlatformVersion;

public abstract class ReceiverCompat extends ContextCompat {

    public static Intent registerReceiverCompat(Context context,
                                                BroadcastReceiver receiver,
                                                IntentFilter filter) {
        if (PlatformVersion.isAtLeastT()) {
            // Inside this branch isAtLeastT is already true, so the ternary always yields 2. The
            // platform call returns the first matching sticky broadcast or null.
            return context.registerReceiver(receiver, filter, (true != PlatformVersion.isAtLeastT() ? 0 : 2));
        } else {
            return context.registerReceiver(receiver, filter);
        }
    }
}
