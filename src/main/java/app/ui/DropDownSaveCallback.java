/*
 * Carries a pending dropdown choice through a PIN prompt. On confirm, the choice and PIN go to
 * SettingsFragment.saveSetting, which disables and re-enables dropDownPreference around the
 * request. On cancel, changedPreference is reset to the item's defaultValue and its option list is
 * rebuilt from the item.
 */
package app.ui;

import app.dialog.PinInputDialog;

import androidx.preference.DropDownPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

class DropDownSaveCallback implements PinInputDialog.PinListener {

    final String key;
    final DropDownPreference dropDownPreference;
    final Object newValue;
    final Preference changedPreference;
    final JSONObject item;
    final boolean refreshOnChange;

    final SettingsFragment settingsFragment;

    DropDownSaveCallback(SettingsFragment settingsFragment, DropDownPreference preference, String key, JSONObject item, Object newValue, boolean refreshOnChange, Preference preference2) {
        this.settingsFragment = settingsFragment;
        this.dropDownPreference = preference;
        this.key = key;
        this.item = item;
        this.newValue = newValue;
        this.refreshOnChange = refreshOnChange;
        this.changedPreference = preference2;
    }

    @Override
    public void onCancel(PinInputDialog dialog) {
        // bindPreferenceDefaults rebuilds entries and value from the item, so the dropdown drops
        // the choice that was shown before the prompt. JSON errors are ignored so the dialog
        // always closes.
        try {
            this.settingsFragment.bindPreferenceDefaults(this.changedPreference, this.item);
        } catch (JSONException ignored) {
        }
        dialog.dismissDialog();
    }

    @Override
    public void onComplete(PinInputDialog pinInputDialog, String str) {
        // The dialog is closed before the request starts. With refreshOnChange set, saveSetting
        // shows its own loading dialog and rebuilds the screen after the response.
        pinInputDialog.dismissDialog();
        this.settingsFragment.saveSetting(this.dropDownPreference, this.key, this.item, this.newValue.toString(), str, this.refreshOnChange, null);
    }
}
