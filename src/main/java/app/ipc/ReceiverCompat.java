package app.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import compat.DrawableUtil;

public abstract class ReceiverCompat extends DrawableUtil {

    public static Intent registerReceiverCompat(Context context,
                                                BroadcastReceiver receiver,
                                                IntentFilter filter) {
        // The ternary re-checks the same condition, so inside this branch the flag is always 2.
        if (PlatformCheck.supportsReceiverFlags()) {
            return context.registerReceiver(receiver, filter, (true != PlatformCheck.supportsReceiverFlags() ? 0 : 2));
        } else {
            // Older platforms lack the flags overload.
            return context.registerReceiver(receiver, filter);
        }
    }
}
