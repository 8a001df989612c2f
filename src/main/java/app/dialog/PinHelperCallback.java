/*
 * Handles the forgot-PIN result for PinInputDialog. On success it cancels that dialog through its
 * listener and starts the PIN-change flow with the server message; errors become toasts.
 */
package app.dialog;

import app.navigation.ToastHelper;

class PinHelperCallback implements PinRecoveryDialog.Listener {
   final PinInputDialog pinDialog;

   PinHelperCallback(PinInputDialog pinDialog){
       this.pinDialog = pinDialog;
   }
   @Override
   public void onSuccess(String message) {
      pinDialog.listener.onCancel(pinDialog);
      (new PinDialogHelper(pinDialog.activity)).showWithMessage(message);
   }

   @Override
   public void onError(String message) {
      ToastHelper.make(pinDialog.activity, message, 0, ToastHelper.ERROR).show();
   }
}
