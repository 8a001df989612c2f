/*
 * Wraps a no-argument function as an OkHttp task that calls it on each run and returns -1, so it
 * is not rescheduled.
 */
package app.timing;

import kotlin.jvm.functions.Function0;

import okhttp3.internal.concurrent.Task;

public final class ActionTask extends Task {

    public ActionTask(String tag, boolean runOnce, Function0 action) {
        super(tag, runOnce);
        this.action = action;
    }

    final Function0 action;

    @Override
    public long runOnce() {
        action.invoke();
        return -1L;
    }
}
