/*
 * Builds the loading dialog through a builder that collects a message, a cancelable flag and an
 * optional owner activity. build creates a dialog without a title bar, fills its text and can add
 * a timed close. build returns the dialog unshown, and the caller shows it.
 */
package app.loading;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import com.w38s.R;

/**
 * A small dialog with a spinner and a message, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    /**
     * Package-private, so code outside this package creates the dialog only through the builder.
     */
    LoadingDialog(Context context) {
        super(context);
    }

    public static class LoadingDialogBuilder {
        private final Context context;
        private String message;
        /**
         * true by default, so back or an outside tap closes the dialog unless setCancelable(false)
         * is called.
         */
        private boolean cancelable = true;
        private Activity owner;
        private boolean autoDismiss;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * With autoDismiss, the dialog closes itself two seconds after it shows, unless the owner is
         * finishing by then: its callers go on from their dismiss listener.
         */
        public LoadingDialogBuilder setOwner(Activity owner, boolean autoDismiss) {
            this.owner = owner;
            this.autoDismiss = autoDismiss;
            return this;
        }

        public LoadingDialog build() {
            LoadingDialog dialog = new LoadingDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The layout must contain loading_message. A null message falls back to the loading
            // string resource.
            dialog.setContentView(R.layout.dialog_loading);
            ((TextView) dialog.findViewById(R.id.loading_message)).setText(message != null ? message : context.getString(R.string.loading));
            dialog.setCancelable(cancelable);

            // The timer is added only when both are set; autoDismiss with a null owner gets no
            // timer.
            if (owner != null && autoDismiss) {
                // The 2000 ms count starts when the dialog shows, not when it is built, and it
                // runs on the main looper. Each show posts a new timer.
                dialog.setOnShowListener(d -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // The isShowing check skips a dialog that is already closed, and the
                    // isFinishing check leaves a finishing owner alone.
                    if (!owner.isFinishing() && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }, 2000));
            }

            return dialog;
        }
    }
}
