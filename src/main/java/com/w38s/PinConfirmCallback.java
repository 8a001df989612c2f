/*
 * Completes a PIN-mode transfer: when PinInputDialog reports a PIN, it closes the dialog and sends
 * the transfer with the field values read at that moment.
 */
package com.w38s;

import app.dialog.PinInputDialog;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputEditText;

class PinConfirmCallback implements PinInputDialog.PinListener {
    final BalanceActivity activity;
    final TextInputEditText receiverInput;
    final EditText amountInput;
    /**
     * BalanceActivity passes the note field here, and its text is sent as the transfer note.
     */
    final TextInputEditText passwordInput;

    PinConfirmCallback(BalanceActivity activity, TextInputEditText receiverInput, EditText amountInput, TextInputEditText passwordInput) {
        this.activity = activity;
        this.receiverInput = receiverInput;
        this.amountInput = amountInput;
        this.passwordInput = passwordInput;
    }

    @Override
    public void onComplete(PinInputDialog dialog, String pin) {
        dialog.dismissDialog();
        // The user password goes out empty, and the amount is stripped to digits, so "25.000"
        // becomes "25000".
        activity.sendTransfer(receiverInput.getText().toString(),
                amountInput.getText().toString().replaceAll("\\D", ""),
                passwordInput.getText() == null ? "" : passwordInput.getText().toString(),
                "",
                pin);
    }

    @Override
    public void onCancel(PinInputDialog dialog) {
        // Cancelling only closes the dialog; nothing is sent and the transfer form stays open.
        dialog.dismissDialog();
    }
}
