/*
 * Wires up the print dialog once it is shown, because AlertDialog buttons can only be fetched
 * after show. It holds the dialog's inputs and two parallel lists, devices and names, which the
 * scan click listener and discovery receiver reach through it and extend. The neutral button
 * starts a Bluetooth scan. The positive button is stored on the activity as printButton; it stays
 * disabled with no printer chosen, and on click it saves the price and print settings, then
 * prints.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Objects;

class PrintDialogShowListener implements DialogInterface.OnShowListener {

    final TransactionDetailsActivity activity;
    /**
     * Holds the shown name of each entry in devices, at the same index.
     */
    final ArrayList deviceNames;
    final AutoCompleteTextView spinner;
    final View anchorView;
    final AlertDialog dialog;
    /**
     * The discovery receiver appends found devices here, and their names to deviceNames.
     */
    final ArrayList devices;
    final TextInputEditText amountInput;
    final MaterialCheckBox printCheckBox;
    final AutoCompleteTextView sizeSpinner;
    final TextInputEditText headerInput;
    final TextInputEditText footerInput;

    PrintDialogShowListener(TransactionDetailsActivity activity,
                            ArrayList deviceNames,
                            AutoCompleteTextView spinner, View anchorView,
                            AlertDialog dialog,
                            ArrayList devices,
                            TextInputEditText amountInput,
                            MaterialCheckBox printCheckBox,
                            AutoCompleteTextView sizeSpinner,
                            TextInputEditText headerInput,
                            TextInputEditText footerInput
    ) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.spinner = spinner;
        this.anchorView = anchorView;
        this.dialog = dialog;
        this.devices = devices;
        this.amountInput = amountInput;
        this.printCheckBox = printCheckBox;
        this.sizeSpinner = sizeSpinner;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // With more than three devices, the dropdown height is capped at half the anchor height,
        // for example 400 px becomes 200.
        if (deviceNames.size() > 3) {
            spinner.setDropDownHeight((int) new BigDecimal(String.valueOf((float) anchorView.getHeight() / 2.0))
                    .setScale(2, RoundingMode.HALF_UP).doubleValue());
        }

        // getButton returns null before the dialog is shown, which is why the buttons are wired in
        // onShow.
        Button scanBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        scanBtn.setOnClickListener(new BluetoothScanClickListener(this, scanBtn));

        Button selectBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        activity.printButton = selectBtn;
        // The button stays disabled while activity.printerDevice is null.
        if (activity.printerDevice == null) {
            activity.printButton.setEnabled(false);
        }
        // A listener set directly on the button replaces the dialog's own handling, which would
        // otherwise close it; applyPrintSettings therefore dismisses it itself.
        activity.printButton.setOnClickListener((view) -> applyPrintSettings(dialog, amountInput, printCheckBox, sizeSpinner, headerInput, footerInput, view));
    }

    private void applyPrintSettings(AlertDialog dialog, TextInputEditText amountInput, MaterialCheckBox printCheckBox, AutoCompleteTextView sizeSpinner, TextInputEditText headerInput, TextInputEditText footerInput, View view) {
        dialog.dismiss();

        if (amountInput.getText() != null && !amountInput.getText().toString().isEmpty()) {
            // Every non-digit is stripped, so "Rp 15.000" becomes "15000" and then 15000. A digit
            // run too long for a long makes parseLong throw NumberFormatException.
            String digits = Objects.requireNonNull(amountInput.getText()).toString().replaceAll("\\D", "");
            if (!digits.isEmpty()) {
                long amountPaid = Long.parseLong(digits);
                // When the box is checked, the transaction is reported as "lunas" with source
                // "print"; the local price below is set either way.
                if (printCheckBox.isChecked()) {
                    activity.updatePaymentStatus(amountPaid, activity.transaction.getId(), "lunas", "print");
                }
                activity.transaction.setHargaJual(amountPaid);
                if (activity.itemsAdapter != null) {
                    activity.itemsAdapter.setPrice(activity.prefs.formatCurrency(amountPaid));
                }
            }
        }

        String size = sizeSpinner.getText().toString();
        activity.prefs.getPrefs().edit().putString("print_size", size).apply();
        if (headerInput.getText() != null && !headerInput.getText().toString().isEmpty()) {
            // The header is cut to 180 characters and the footer to 360, so a 200-character header
            // saves its first 180. An empty field leaves the stored value unchanged.
            String text = headerInput.getText().length() > 180 ? headerInput.getText().toString().substring(0, 180) : headerInput.getText().toString();
            (!text.isEmpty() ? activity.prefs.getPrefs().edit().putString("print_header", text) : activity.prefs.getPrefs().edit().remove("print_header")).apply();
        }
        if (footerInput.getText() != null && !footerInput.getText().toString().isEmpty()) {
            String text = footerInput.getText().length() > 360 ? footerInput.getText().toString().substring(0, 360) : footerInput.getText().toString();
            (!text.isEmpty() ? activity.prefs.getPrefs().edit().putString("print_footer", text) : activity.prefs.getPrefs().edit().remove("print_footer")).apply();
        }

        // print
        activity.print();
    }
}
