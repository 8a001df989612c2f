/*
 * Wraps MaterialAlertDialogBuilder with a fixed theme and overrides its setters only to return
 * ThemedAlertBuilder, so chained calls keep access to the extra methods here. The added helpers
 * map onto existing builder calls: withIcon sets the background, setButtonRes and setButtonText
 * set the neutral button, and setOnDismissCallback sets the dismiss listener. create() swaps in a
 * fixed background drawable just before the dialog is built.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.w38s.R;

public class ThemedAlertBuilder extends MaterialAlertDialogBuilder {
    public ThemedAlertBuilder(Context context) {
        // Every dialog from this builder uses the AppSheetBottomDialog style, passed to the
        // parent.
        super(context, R.style.AppSheetBottomDialog);
    }

    /**
     * This and each override below forward their arguments to the parent unchanged and return
     * this, narrowing the return type for chaining.
     */
    @Override
    public ThemedAlertBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        super.setAdapter(adapter, listener);
        return this;
    }

    /**
     * Sets the dialog background drawable through setBackground, while the title icon is set
     * separately with setIcon.
     */
    public ThemedAlertBuilder withIcon(Drawable icon) {
        super.setBackground(icon);
        return this;
    }

    @Override
    public ThemedAlertBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public ThemedAlertBuilder setCustomTitle(View view) {
        super.setCustomTitle(view);
        return this;
    }

    @Override
    public ThemedAlertBuilder setIcon(Drawable icon) {
        super.setIcon(icon);
        return this;
    }

    @Override
    public AlertDialog create() {
        // This runs on every create(), so this drawable replaces any background set earlier,
        // including one passed to withIcon.
        super.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_spinner));

        return super.create();
    }

    @Override
    public ThemedAlertBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        super.setItems(items, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public ThemedAlertBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        super.setMultiChoiceItems(items, checkedItems, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setNegativeButton(int b, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(b, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setNegativeButton(CharSequence b, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(b, listener);
        return this;
    }

    /**
     * setButtonRes and setButtonText both fill the neutral button slot, one from a string resource
     * id and one from text. A later call of either replaces the earlier one.
     */
    public ThemedAlertBuilder setButtonRes(int b, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(b, listener);
        return this;
    }

    public ThemedAlertBuilder setButtonText(CharSequence b, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(b, listener);
        return this;
    }

    /**
     * Same as setOnDismissListener, but returns this builder type so that chaining continues.
     */
    public ThemedAlertBuilder setOnDismissCallback(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setOnKeyListener(DialogInterface.OnKeyListener listener) {
        super.setOnKeyListener(listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setPositiveButton(int b, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(b, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setPositiveButton(CharSequence b, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(b, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
        super.setSingleChoiceItems(adapter, checkedItem, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        super.setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setTitle(int s) {
        super.setTitle(s);
        return this;
    }

    @Override
    public ThemedAlertBuilder setTitle(CharSequence s) {
        super.setTitle(s);
        return this;
    }

    @Override
    public ThemedAlertBuilder setView(View customTitleView) {
        super.setView(customTitleView);
        return this;
    }
}
