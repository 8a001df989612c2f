/*
 * Carries a pending list selection through a PIN prompt. On confirm, the selected value and PIN go
 * to SettingsFragment.saveSetting. On cancel, bindPreferenceDefaults restores the entries and the
 * item's defaultValue on changedPreference.
 */
package app.ui;

import app.dialog.PinInputDialog;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

class ListSaveCallback implements PinInputDialog.PinListener {

    final Object newValue;
    final String key;
    final JSONObject item;
    final ListPreference listPreference;
    final Preference changedPreference;
    final boolean refreshOnChange;
    final SettingsFragment settingsFragment;

    ListSaveCallback(SettingsFragment settingsFragment, ListPreference listPreference, String key, JSONObject item, Object newValue, boolean refreshOnChange, Preference preference) {
        this.settingsFragment = settingsFragment;
        this.listPreference = listPreference;
        this.key = key;
        this.item = item;
        this.newValue = newValue;
        this.refreshOnChange = refreshOnChange;
        this.changedPreference = preference;
    }

    @Override
    public void onCancel(PinInputDialog dialog) {
        try {
            // The list goes back to the item's defaultValue, not to the choice made before this
            // one. JSON errors are ignored so the dialog still closes.
            this.settingsFragment.bindPreferenceDefaults(this.changedPreference, this.item);
        } catch (JSONException ignored) {
        }
        dialog.dismissDialog();
    }

    @Override
    public void onComplete(PinInputDialog dialog, String pin) {
        dialog.dismissDialog();
        // The entry value, not its label, is sent. The null callback lets saveSetting show the
        // server's message and update the screen.
        this.settingsFragment.saveSetting(this.listPreference, this.key, this.item, this.newValue.toString(), pin, this.refreshOnChange, null);
    }
}
