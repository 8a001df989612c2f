/*
 * Asks for the current PIN in a bottom sheet and reports the result to a PinListener. setListener
 * must be called before the sheet is built, because createDialog wires input, cancel and
 * forgot-PIN handling only when a listener exists. show builds the sheet on first use and reuses
 * it afterwards. Entry completes when every box is filled or on keyboard Done with four or more
 * digits, in both cases after a 300 ms delay.
 */
package app.dialog;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.config.AppManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;

public class PinInputDialog {
   private final AppManager apiClient;
  final Activity activity;
   /**
    * Package-private so PinHelperCallback can cancel through it. Handlers read this field when
    * they fire, not when they are created.
    */
   PinListener listener;
   /**
    * Null until createDialog runs, either called directly or from show.
    */
   private BottomSheetDialog dialog;

   public PinInputDialog(Activity activity) {
      this.activity = activity;
      apiClient = AppManager.getInstance(activity);
   }

   /**
    * Each call replaces the stored sheet, so dismissDialog no longer closes a sheet built by an
    * earlier call.
    */
   public PinInputDialog createDialog() {
      dialog = new BottomSheetDialog(activity);
      View view = View.inflate(activity, 2131493129, null);
      view.findViewById(2131296673).setVisibility(View.GONE);
      view.findViewById(2131296944).setVisibility(View.VISIBLE);
      ((TextView)view.findViewById(2131297170)).setText(2131886590);
      TextView helperText = view.findViewById(2131296801);
      helperText.setText((String)apiClient.getCustomMessage("pin_helper", activity.getString(2131886599)));
      helperText.setVisibility(View.VISIBLE);
      final OtpView otpView = view.findViewById(2131296905);
      if (Build.VERSION.SDK_INT >= 26) {
         // Mode 2 keeps the PIN boxes out of autofill, unlike PinDialogHelper, which uses mode 1.
         otpView.setImportantForAutofill(2);
      }

      otpView.setItemCount(apiClient.getMaxPinLength());
      otpView.requestFocus();
      final MaterialButton maskButton = view.findViewById(2131296768);
      maskButton.setOnClickListener((v) -> {
         if (maskButton.getText().toString().equalsIgnoreCase(activity.getString(2131886702))) {
            otpView.setMaskingChar((String)null);
            maskButton.setText(2131886379);
         } else {
            otpView.setMaskingChar("●");
            maskButton.setText(2131886702);
         }

      });
      MaterialButton cancelButton = view.findViewById(2131296467);
      cancelButton.setText(2131886170);
      MaterialButton forgotButton = view.findViewById(2131296626);
      // With no listener, none of these handlers are attached: the sheet accepts input and can be
      // dismissed but reports nothing.
      if (listener != null) {
         otpView.setOtpCompletionListener((pin) -> {
            (new Handler()).postDelayed(() -> {
               listener.onComplete(this, pin);
            }, 300L);
         });
         otpView.setOnEditorActionListener((textView, actionId, event) -> {
            // Done (6) with at least four digits submits early. The text is read again when the
            // delayed task runs, so it reflects any edits made in between.
            if (actionId == 6 && otpView.getText() != null && otpView.getText().length() >= 4) {
               (new Handler()).postDelayed(() -> {
                  listener.onComplete(this, otpView.getText().toString());
               }, 300L);
               return true;
            } else {
               return false;
            }
         });
         cancelButton.setOnClickListener((v) -> {
            listener.onCancel(this);
         });
         forgotButton.setOnClickListener((v) -> {
            PinRecoveryDialog recoveryDialog = (new PinRecoveryDialog(activity)).setListener(new PinHelperCallback(this));
            recoveryDialog.showForgotPinDialog();
         });
         // Swiping the sheet away or tapping outside it counts as a cancel.
         dialog.setOnCancelListener((dialogInterface) -> {
            listener.onCancel(this);
         });
      }

      dialog.setCancelable(true);
      dialog.setContentView(view);
      // Clearing flag 2 removes the dim behind the sheet, and mode 21 keeps the keyboard visible
      // with the window resized. The peek height is set to the view's height so the sheet opens
      // fully.
      dialog.setOnShowListener((dialogInterface) -> {
         BottomSheetDialog shownSheet = (BottomSheetDialog)dialogInterface;
         if (shownSheet.getWindow() != null) {
            shownSheet.getWindow().clearFlags(2);
            shownSheet.getWindow().setSoftInputMode(21);
         }

         FrameLayout bottomSheet = shownSheet.findViewById(2131296529);
         if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
         }

      });
      return this;
   }

   /**
    * Does nothing if the sheet was never built or is not showing.
    */
   public void dismissDialog() {
      if (dialog != null && dialog.isShowing()) {
         dialog.dismiss();
      }
   }

   public PinInputDialog setListener(PinListener listener) {
      this.listener = listener;
      return this;
   }

   public void show() {
      // The sheet is built once and then reused, so calling setListener after the first show does
      // not add handlers that were skipped at build time.
      if (dialog == null) {
         this.createDialog();
      }

      dialog.show();
   }

   public interface PinListener {
      void onCancel(PinInputDialog dialog);
      void onComplete(PinInputDialog dialog, String pin);
   }
}
