/*
 * Rewrites an amount field on every edit as its digits grouped with the Indonesian locale's
 * separators, so typing goes from "1500" to "1.500".
 */
package com.w38s;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

class CurrencyFormatWatcher implements TextWatcher {

    final BalanceActivity activity;
    final EditText input;

    CurrencyFormatWatcher(BalanceActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Detached while the text is rewritten, so setText does not re-enter this method.
        input.removeTextChangedListener(this);

        try {
            String cleanString = s.toString().replaceAll("\\D", "");
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
            formatter.applyPattern("#,##0.###");

            // "1500000" formats as "1.500.000". Empty text, or a value beyond the long range,
            // throws NumberFormatException and leaves the text as typed.
            String formatted = formatter.format(Long.parseLong(cleanString));

            input.setText(formatted);
            // Moves the cursor to the end after the rewrite.
            input.setSelection(Objects.requireNonNull(input.getText()).length());
        } catch (NumberFormatException ignored) {
        }

        input.addTextChangedListener(this);
    }

}
