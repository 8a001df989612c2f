/*
 * Carries a pending checkbox change through a PIN prompt. The fragment creates it with the
 * checkbox, its server key, its JSON item and the new value. On confirm, the value and the entered
 * PIN go to SettingsFragment.saveSetting. On cancel, the checkbox is reset from the item's
 * defaults.
 */
package app.ui;

import app.dialog.PinInputDialog;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

class CheckBoxSaveCallback implements PinInputDialog.PinListener {

    final Object newValue;
    final String key;
    final JSONObject item;
    final Preference changedPreference;
    final CheckBoxPreference preference;
    final boolean refreshOnChange;
    final SettingsFragment fragment;

    CheckBoxSaveCallback(SettingsFragment fragment, CheckBoxPreference checkBoxPreference, String key, JSONObject item, Object newValue, boolean refreshOnChange, Preference preference) {
        this.fragment = fragment;
        this.preference = checkBoxPreference;
        this.key = key;
        this.item = item;
        this.newValue = newValue;
        this.refreshOnChange = refreshOnChange;
        this.changedPreference = preference;
    }

    @Override
    public void onCancel(PinInputDialog dialog) {
        // Restores the item's defaultValue, not the value shown before the click. A JSONException
        // from a malformed item is swallowed so the dialog still closes.
        try {
            this.fragment.bindPreferenceDefaults(this.changedPreference, this.item);
        } catch (JSONException ignored) {
        }
        dialog.dismissDialog();
    }

    @Override
    public void onComplete(PinInputDialog dialog, String pin) {
        // The Boolean value is sent as "true" or "false". Passing a null callback lets saveSetting
        // parse the response itself.
        dialog.dismissDialog();
        this.fragment.saveSetting(this.preference, this.key, this.item, this.newValue.toString(), pin, this.refreshOnChange, null);
    }
}
