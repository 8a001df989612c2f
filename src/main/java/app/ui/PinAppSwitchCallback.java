/*
 * Confirms a change of the app-lock PIN switch with a PIN. On confirm,
 * SettingsFragment.saveSwitchPreference sends the switch's inverted state and flips it only if the
 * server agrees.
 */
package app.ui;

import app.dialog.PinInputDialog;

import androidx.preference.SwitchPreferenceCompat;

class PinAppSwitchCallback implements PinInputDialog.PinListener {

    final SwitchPreferenceCompat switchPreference;

    final SettingsFragment settingsFragment;

    PinAppSwitchCallback(SettingsFragment settingsFragment, SwitchPreferenceCompat switchPreference) {
        this.settingsFragment = settingsFragment;
        this.switchPreference = switchPreference;
    }

    @Override
    public void onCancel(PinInputDialog dialog) {
        dialog.dismissDialog();
    }

    @Override
    public void onComplete(PinInputDialog pinInputDialog, String str) {
        pinInputDialog.dismissDialog();
        this.settingsFragment.saveSwitchPreference(this.switchPreference, str);
    }
}
