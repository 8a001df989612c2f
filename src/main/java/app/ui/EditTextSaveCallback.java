/*
 * Carries a pending text edit through a PIN prompt. The edited text is already shown in the field
 * when this callback is created. On confirm, it is sent with the PIN through
 * SettingsFragment.saveSetting. On cancel, the field is reset to the item's defaultValue.
 */
package app.ui;

import app.dialog.PinInputDialog;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

class EditTextSaveCallback implements PinInputDialog.PinListener {

    final Object newValue;
    final String key;
    final JSONObject item;
    final Preference changedPreference;
    final EditTextPreference editTextPreference;
    final boolean refreshOnChange;
    final SettingsFragment settingsFragment;

    EditTextSaveCallback(SettingsFragment settingsFragment, EditTextPreference editTextPreference, String key, JSONObject item, Object newValue, boolean refreshOnChange, Preference preference) {
        this.settingsFragment = settingsFragment;
        this.editTextPreference = editTextPreference;
        this.key = key;
        this.item = item;
        this.newValue = newValue;
        this.refreshOnChange = refreshOnChange;
        this.changedPreference = preference;
    }

    @Override
    public void onCancel(PinInputDialog dialog) {
        try {
            // Resets the text to the item's defaultValue, discarding what the user typed. A
            // JSONException from a malformed item is ignored so the dialog still closes.
            this.settingsFragment.bindPreferenceDefaults(this.changedPreference, this.item);
        } catch (JSONException ignored) {
        }
        dialog.dismissDialog();
    }

    @Override
    public void onComplete(PinInputDialog pinInputDialog, String str) {
        pinInputDialog.dismissDialog();
        // newValue is the typed text. An empty string is sent as is, and the PIN string goes in
        // requests[settings][pin].
        this.settingsFragment.saveSetting(this.editTextPreference, this.key, this.item, this.newValue.toString(), str, this.refreshOnChange, null);
    }
}
