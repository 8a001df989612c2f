/*
 * Carries a pending multi-select change through a PIN prompt. newValue arrives already joined with
 * commas by the fragment, for example "a,b". On confirm, it is sent with the PIN through
 * SettingsFragment.saveSetting. On cancel, the selection is reset from the item's comma-separated
 * defaultValue.
 */
package app.ui;

import app.dialog.PinInputDialog;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

class MultiSelectSaveCallback implements PinInputDialog.PinListener {

    final Object newValue;
    final String key;
    final JSONObject item;
    final Preference changedPreference;
    final boolean refreshOnChange;
    final MultiSelectListPreference multiSelectPref;
    final SettingsFragment settingsFragment;

    MultiSelectSaveCallback(SettingsFragment settingsFragment, MultiSelectListPreference multiSelectPref, String key, JSONObject item, Object newValue, boolean refreshOnChange, Preference preference) {
        this.settingsFragment = settingsFragment;
        this.multiSelectPref = multiSelectPref;
        this.key = key;
        this.item = item;
        this.newValue = newValue;
        this.refreshOnChange = refreshOnChange;
        this.changedPreference = preference;
    }

    @Override
    public void onCancel(PinInputDialog dialog) {
        try {
            // bindPreferenceDefaults splits the item's defaultValue on commas to rebuild the
            // selected set. JSON errors are ignored so the dialog still closes.
            this.settingsFragment.bindPreferenceDefaults(this.changedPreference, this.item);
        } catch (JSONException ignored) {
        }
        dialog.dismissDialog();
    }

    @Override
    public void onComplete(PinInputDialog dialog, String pin) {
        dialog.dismissDialog();
        // toString on the joined String returns it unchanged, so the server receives the same
        // comma list as on a save without a PIN.
        this.settingsFragment.saveSetting(this.multiSelectPref, this.key, this.item, this.newValue.toString(), pin, this.refreshOnChange, null);
    }
}
