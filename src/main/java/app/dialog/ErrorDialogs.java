/*
 * Shows a non-cancelable themed alert for an error message and does nothing when the message is
 * null. Two server messages get special handling. A message asking for account verification forces
 * an action button that opens VerificationsActivity. The blocked-account message is replaced by a
 * configured text under a fixed title. For any other message, the optional action button opens
 * LoginActivity.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;

import app.config.AppManager;

import com.w38s.LoginActivity;
import com.w38s.VerificationsActivity;

import androidx.core.content.ContextCompat;

public abstract class ErrorDialogs {
   public static void showErrorDialog(final Context context, String message, boolean showAction) {
      if (message != null) {
         String actionText = context.getString(2131886625);
         String title = context.getString(2131886289);
         // This is a substring match, so any message containing the verification phrase overrides
         // the showAction argument.
         if (message.contains("verifikasi akun kamu terlebih dahulu")) {
            actionText = context.getString(2131886770);
            showAction = true;
         }

         if (message.equals("Akun anda diblokir")) {
            // title is reused as a scratch variable here; an empty config value keeps the original
            // message.
            title = (String)AppManager.getInstance(context).getConfigValue("account_blocked_message", "");
            if (!title.isEmpty()) {
               message = title;
            }

            title = "Pemblokiran";
         }

         ThemedAlertBuilder builder = new ThemedAlertBuilder(context);
         builder.withIcon(ContextCompat.getDrawable(context, 2131230856));
         builder.setTitle(title);
         builder.setMessage(message);
         builder.setCancelable(false);
         if (showAction) {
            // The lambda needs an effectively final copy, because message may have been reassigned
            // above.
            String shownMessage = message;
            builder.setPositiveButton(actionText, (dialog, which) -> {
               if (shownMessage.contains("verifikasi akun kamu terlebih dahulu")) {
                  context.startActivity(new Intent(context, VerificationsActivity.class));
               } else {
                  context.startActivity(new Intent(context, LoginActivity.class));
               }

            });
         }

         // The negative button only closes the dialog.
         builder.setNegativeButton(2131886189, (dialog, which) -> {
         });
         builder.create().show();
      }
   }
}
