/*
 * Carries a pending switch change through a PIN prompt. The switch is already flipped on screen
 * when this callback is created. On confirm, the new state and PIN go to
 * SettingsFragment.saveSetting. On cancel, the switch is reset to the item's defaultValue.
 */
package app.ui;

import app.dialog.PinInputDialog;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import org.json.JSONException;
import org.json.JSONObject;

class SwitchSaveCallback implements PinInputDialog.PinListener {

    final Object newValue;
    final String key;
    final JSONObject item;
    final Preference changedPreference;
    final SwitchPreference preference;
    final boolean refreshOnChange;
    final SettingsFragment settingsFragment;

    SwitchSaveCallback(SettingsFragment settingsFragment, SwitchPreference switchPreference, String key, JSONObject item, Object newValue, boolean refreshOnChange, Preference preference) {
        this.settingsFragment = settingsFragment;
        this.preference = switchPreference;
        this.key = key;
        this.item = item;
        this.newValue = newValue;
        this.refreshOnChange = refreshOnChange;
        this.changedPreference = preference;
    }

    @Override
    public void onCancel(PinInputDialog dialog) {
        try {
            // Resets to the item's defaultValue, which is not always the state before the click.
            // JSON errors are ignored so the dialog still closes.
            this.settingsFragment.bindPreferenceDefaults(this.changedPreference, this.item);
        } catch (JSONException ignored) {
        }
        dialog.dismissDialog();
    }

    @Override
    public void onComplete(PinInputDialog dialog, String pin) {
        dialog.dismissDialog();
        // The Boolean is sent as "true" or "false". With refreshOnChange set, the whole screen is
        // rebuilt from the server's answer.
        this.settingsFragment.saveSetting(this.preference, this.key, this.item, this.newValue.toString(), pin, this.refreshOnChange, null);
    }
}
