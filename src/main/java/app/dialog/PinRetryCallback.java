/*
 * Handles the forgot-PIN result raised from the first step of PinDialogHelper. On success it
 * closes that sheet, shows the server message as a toast, and reopens the first step with the
 * message as helper text; errors only show a toast.
 */
package app.dialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.navigation.ToastHelper;

class PinRetryCallback implements PinRecoveryDialog.Listener {
   final BottomSheetDialog sheet;
   final PinDialogHelper helper;

   PinRetryCallback(PinDialogHelper helper, BottomSheetDialog sheet) {
      this.helper = helper;
      this.sheet = sheet;
   }

   @Override
   public void onSuccess(String message) {
      this.sheet.dismiss();
      ToastHelper.make(helper.activity, message, 0, ToastHelper.SUCCESS).show();
      helper.showPinDialog("", "", message);
   }

   @Override
   public void onError(String message) {
      ToastHelper.make(helper.activity, message, 0, ToastHelper.ERROR).show();
   }
}
