/*
 * Builds a settings screen from a JSON model passed in the fragment arguments. The screen mixes
 * four built-in sections (display, PIN, print, security) with server-defined categories of
 * switches, checkboxes, lists, dropdowns, multi-selects, text fields and links. Each server item
 * shows a new value at once, then saves it through saveSetting, either directly or after a
 * PinInputDialog whose per-type callback calls back into saveSetting or bindPreferenceDefaults.
 * When an item asks for a refresh, saveSetting replaces settingsItems with the server's list and
 * rebuilds the screen. Security toggles go through sendSecurityUpdate, and the PIN switches
 * through saveSwitchPreference.
 */
package app.ui;

import app.dialog.PinDialogHelper;
import app.dialog.PinInputDialog;
import app.config.AppManager;
import app.config.UserAccount;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;
import app.loading.LoadingDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.w38s.R;
import com.w38s.SettingsActivity;
import com.w38s.settings.PasswordActivity;
import com.w38s.utils.ImagePreference;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat {

    AppManager session;
    UserAccount account;
    /**
     * A mixed array. String entries name built-in sections, and JSONObject entries are categories
     * with title, enable and an items array. buildPreferenceScreen walks it in order.
     */
    JSONArray settingsItems;
    Activity activity;
    HttpRequester httpClient;
    ActivityResultLauncher logoPicker;
    ImagePreference logoPreference;
    /**
     * Sets the summary to the chosen entry's label for a list, or to the raw text for a text
     * field. A list value not among the entry values gives index -1 and an empty summary.
     * Returning true lets the framework store the value.
     */
    Preference.OnPreferenceChangeListener summaryUpdater = (preference, newValue) -> {
        String stringValue = newValue.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex].toString() : "");
        } else if (preference instanceof EditTextPreference) {
            preference.setSummary(stringValue);
        }
        return true;
    };

    /**
     * Sends a settings "set" request for one server key. Parameters are nested under
     * requests[settings][...] and added to the session's base parameters. An empty pin means no
     * PIN was asked. When callback is non-null, it receives the raw response after the UI is
     * unlocked, and the parsing here is skipped.
     */
    final void saveSetting(Preference preference, String key, JSONObject item, String value, String pin, boolean refresh, ResponseCallback callback) {
        String url = session.buildApiUrl("get");
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait))
                .setCancelable(false)
                .build();
        // With refresh, a non-cancellable loading dialog blocks the whole screen. Otherwise only
        // this preference is disabled. Both onSuccess and onError undo exactly the branch taken
        // here.
        if (refresh) {
            loadingDialog.show();
        } else if (preference != null) {
            preference.setEnabled(false);
        }

        Map<String, String> params = session.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", key);
        params.put("requests[settings][value]", value);
        params.put("requests[settings][pin]", pin);
        // With "1", the server may answer with a new settings list under settings.results, which
        // is then rebuilt below.
        params.put("requests[settings][refresh]", refresh ? "1" : "0");

        httpClient.request(url, params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Drops the locally stored value under the same custom_set_ key the item
                // preferences use. onError does the same, so no local copy is left on either
                // outcome.
                session.getPrefs().edit().remove("custom_set_" + key).apply();
                if (refresh) {
                    loadingDialog.dismiss();
                } else if (preference != null) {
                    preference.setEnabled(true);
                }
                // A custom callback takes over completely, including the toasts and the screen
                // rebuild below.
                if (callback != null) {
                    callback.onResult(response);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // An outer success of false is a request-level failure. Its message is shown
                    // and the settings block is not read.
                    if (!json.getBoolean("success")) {
                        ToastHelper.make(getContext(), json.getString("message"),
                                Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                        return;
                    }
                    if (json.has("settings")) {
                        if (json.getJSONObject("settings").getBoolean("success")) {
                            if (json.getJSONObject("settings").has("results")) {
                                // Replaces the whole model. The rebuild below, run only when
                                // refresh was requested, builds the screen from it.
                                settingsItems = json.getJSONObject("settings").getJSONArray("results");
                            }
                            if (json.getJSONObject("settings").has("message")
                                    && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"),
                                        Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                            }
                        } else {
                            if (preference != null) {
                                // On a rejected change the control is reset to its item's
                                // defaultValue, which is the value from when the screen was last
                                // built.
                                bindPreferenceDefaults(preference, item);
                            }
                            if (json.getJSONObject("settings").has("message")
                                    && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"),
                                        Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                            }
                        }
                    }
                    // Runs whenever refresh was requested, even after a rejected change or with no
                    // settings block, so the screen always matches settingsItems afterwards.
                    if (refresh) {
                        buildPreferenceScreen();
                    }
                } catch (JSONException e) {
                    // A missing success or message field throws here, and the parser's message is
                    // shown as an error.
                    ToastHelper.make(getContext(), e.getMessage(),
                            Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }

            @Override
            public void onError(String error) {
                session.getPrefs().edit().remove("custom_set_" + key).apply();
                if (refresh) {
                    loadingDialog.dismiss();
                } else if (preference != null) {
                    preference.setEnabled(true);
                }
                ToastHelper.make(getContext(), error,
                        Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        });
    }

    /**
     * Builds a switch from a server item. It needs key, title, enable, summary and defaultValue,
     * and getString or getBoolean throw if any is missing. The preference key is prefixed with
     * custom_set_ so it cannot clash with the built-in keys.
     */
    private void addSwitchPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        SwitchPreference switchPref = new SwitchPreference(activity);
        String key = item.getString("key");
        switchPref.setKey("custom_set_" + key);
        switchPref.setTitle(item.getString("title"));
        switchPref.setEnabled(item.getBoolean("enable"));
        if (!item.getString("summary").isEmpty()) {
            switchPref.setSummary(item.getString("summary"));
        }
        bindPreferenceDefaults(switchPref, item);
        switchPref.setIconSpaceReserved(false);
        switchPref.setOnPreferenceClickListener(preference -> {
            // Clears the value kept locally under the prefixed key. saveSetting clears the same
            // key again once the server answers.
            session.getPrefs().edit().remove(switchPref.getKey()).apply();
            return false;
        });
        // Absent flags count as false, so a plain item saves straight away and leaves the screen
        // as it is.
        final boolean requiresPin = item.has("pinVerification")
                && item.getBoolean("pinVerification");
        final boolean refreshOnChange = item.has("refreshOnChange")
                && item.getBoolean("refreshOnChange");
        switchPref.setOnPreferenceChangeListener((preference, newValue) -> {
            // The switch is flipped before the save, and returning false stops the framework from
            // applying the change a second time. If the PIN prompt is cancelled or the server
            // rejects the change, bindPreferenceDefaults puts the item's defaultValue back.
            switchPref.setChecked((Boolean) newValue);
            if (requiresPin) {
                new PinInputDialog(activity)
                        .setListener(new SwitchSaveCallback(SettingsFragment.this, switchPref, key, item, newValue, refreshOnChange, preference))
                        .show();
            } else {
                // The empty PIN marks a save that needed no PIN.
                saveSetting(switchPref, key, item, newValue.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(switchPref);
    }

    /**
     * A row with no key that stores nothing. Its defaultValue holds a URL, which is passed to
     * session.handleUrl on each tap.
     */
    private void addUrlPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        Preference menuPref = new Preference(activity);
        menuPref.setTitle(item.getString("title"));
        menuPref.setEnabled(item.getBoolean("enable"));
        if (!item.getString("summary").isEmpty()) {
            menuPref.setSummary(item.getString("summary"));
        }
        menuPref.setIconSpaceReserved(false);
        String url = item.getString("defaultValue");
        menuPref.setOnPreferenceClickListener(preference -> {
            session.handleUrl(url);
            return false;
        });
        category.addPreference(menuPref);
    }

    /**
     * Attaches summaryUpdater, then calls it once with the value stored under the key in the
     * default shared preferences, or "" if none. This makes the summary show the saved text before
     * any edit.
     */
    private void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(this.summaryUpdater);
        this.summaryUpdater.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(this.activity).getString(preference.getKey(), ""));
    }

    /**
     * PNG is lossless, so the encoder ignores quality 100. Flag 0 is Base64.DEFAULT, which wraps
     * the output into lines.
     */
    private String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), 0);
    }

    /**
     * Built like addSwitchPreference, with the same required item fields and flags. The PIN path
     * goes through CheckBoxSaveCallback.
     */
    private void addCheckBoxPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        CheckBoxPreference checkPref = new CheckBoxPreference(activity);
        String key = item.getString("key");
        checkPref.setKey("custom_set_" + key);
        checkPref.setTitle(item.getString("title"));
        checkPref.setEnabled(item.getBoolean("enable"));
        if (!item.getString("summary").isEmpty()) {
            checkPref.setSummary(item.getString("summary"));
        }
        bindPreferenceDefaults(checkPref, item);
        checkPref.setIconSpaceReserved(false);
        checkPref.setOnPreferenceClickListener(preference -> {
            session.getPrefs().edit().remove(checkPref.getKey()).apply();
            return false;
        });
        final boolean requiresPin = item.has("pinVerification")
                && item.getBoolean("pinVerification");
        final boolean refreshOnChange = item.has("refreshOnChange")
                && item.getBoolean("refreshOnChange");
        checkPref.setOnPreferenceChangeListener((preference, newValue) -> {
            // Shows the new state at once. A PIN cancel or a rejected save resets it to the item's
            // defaultValue.
            checkPref.setChecked((Boolean) newValue);
            if (requiresPin) {
                new PinInputDialog(activity)
                        .setListener(new CheckBoxSaveCallback(SettingsFragment.this, checkPref, key, item, newValue, refreshOnChange, preference))
                        .show();
            } else {
                saveSetting(checkPref, key, item, newValue.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(checkPref);
    }

    /**
     * Adds a theme chooser handled entirely on the device. The entry values are the localized
     * labels themselves, so the listener finds the chosen theme by comparing strings.
     */
    private void addDisplayCategory(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.settings_category_display_title);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        String[] themeOptions = new String[]{getString(R.string.theme_display_system), getString(R.string.theme_display_light), getString(R.string.theme_display_dark)};
        // The stored id is used as an index into themeOptions. An id of 3 or more shows and
        // selects the first option instead.
        int currentTheme = session.getPrefs().getInt("app_theme_id", AppManager.defaultThemeId);

        ListPreference themePref = new ListPreference(activity);
        themePref.setKey("app_theme_name");
        themePref.setTitle(R.string.pref_app_theme_title);
        themePref.setDialogTitle(R.string.pref_app_theme_title);
        themePref.setIconSpaceReserved(false);
        themePref.setSummary(currentTheme < themeOptions.length ? themeOptions[currentTheme] : themeOptions[0]);
        themePref.setEntries(themeOptions);
        themePref.setEntryValues(themeOptions);
        themePref.setValueIndex(currentTheme < themeOptions.length ? currentTheme : 0);

        themePref.setOnPreferenceChangeListener((preference, newValue) -> {
            // Every branch returns false, so the list never stores the label. setAppTheme gets 0
            // for light, 1 for dark and 2 for system, and an unmatched label changes nothing.
            if (newValue.toString().equals(getString(R.string.theme_display_light))) {
                ((SettingsActivity) activity).setAppTheme(0);
                return false;
            } else if (newValue.toString().equals(getString(R.string.theme_display_dark))) {
                ((SettingsActivity) activity).setAppTheme(1);
                return false;
            } else {
                if (newValue.toString().equals(getString(R.string.theme_display_system))) {
                    ((SettingsActivity) activity).setAppTheme(2);
                }
                return false;
            }
        });
        category.addPreference(themePref);
    }

    /**
     * An item whose items array is empty adds no row at all. Otherwise bindPreferenceDefaults
     * fills the labels and values from each option's label and value.
     */
    private void addDropDownPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        JSONArray options = item.getJSONArray("items");
        if (options.length() == 0) {
            return;
        }

        DropDownPreference dropDownPref = new DropDownPreference(activity);
        String key = item.getString("key");
        dropDownPref.setKey("custom_set_" + key);
        dropDownPref.setTitle(item.getString("title"));
        dropDownPref.setDialogTitle(dropDownPref.getTitle());
        if (!item.getString("summary").isEmpty()) {
            dropDownPref.setSummary(item.getString("summary"));
        }
        dropDownPref.setEnabled(item.getBoolean("enable"));
        bindPreferenceDefaults(dropDownPref, item);
        dropDownPref.setIconSpaceReserved(false);
        dropDownPref.setOnPreferenceClickListener(preference -> {
            session.getPrefs().edit().remove(dropDownPref.getKey()).apply();
            return false;
        });
        final boolean requiresPin = item.has("pinVerification")
                && item.getBoolean("pinVerification");
        final boolean refreshOnChange = item.has("refreshOnChange")
                && item.getBoolean("refreshOnChange");
        dropDownPref.setOnPreferenceChangeListener((preference, newValue) -> {
            // Shows the choice at once. It is rolled back to the item's defaultValue if the PIN
            // prompt is cancelled or the server rejects it.
            dropDownPref.setValue(newValue.toString());
            if (requiresPin) {
                new PinInputDialog(activity)
                        .setListener(new DropDownSaveCallback(SettingsFragment.this, dropDownPref, key, item, newValue, refreshOnChange, preference))
                        .show();
            } else {
                saveSetting(dropDownPref, key, item, newValue.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(dropDownPref);
    }

    /**
     * A text field saved on the server under key. The typed text is sent unchanged, and empty text
     * is sent as an empty value.
     */
    private void addEditTextPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        EditTextPreference editTextPref = new EditTextPreference(activity);
        String key = item.getString("key");
        editTextPref.setKey("custom_set_" + key);
        editTextPref.setTitle(item.getString("title"));
        editTextPref.setDialogTitle(item.getString("title"));
        editTextPref.setEnabled(item.getBoolean("enable"));
        if (!item.getString("summary").isEmpty()) {
            editTextPref.setSummary(item.getString("summary"));
        }
        bindPreferenceDefaults(editTextPref, item);
        editTextPref.setIconSpaceReserved(false);
        editTextPref.setOnPreferenceClickListener(preference -> {
            session.getPrefs().edit().remove(editTextPref.getKey()).apply();
            return false;
        });
        final boolean requiresPin = item.has("pinVerification")
                && item.getBoolean("pinVerification");
        final boolean refreshOnChange = item.has("refreshOnChange")
                && item.getBoolean("refreshOnChange");
        editTextPref.setOnPreferenceChangeListener((preference, newValue) -> {
            // Puts the typed text in the field before saving, so the row already shows it while
            // the request runs.
            editTextPref.setText(newValue.toString());
            if (requiresPin) {
                new PinInputDialog(activity)
                        .setListener(new EditTextSaveCallback(SettingsFragment.this, editTextPref, key, item, newValue, refreshOnChange, preference))
                        .show();
            } else {
                saveSetting(editTextPref, key, item, newValue.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(editTextPref);
    }

    /**
     * Toggles the given switch only after a successful strong-biometric check. The inverted state
     * is first stored under the switch's key, then shown. Errors and failed attempts only call the
     * default handlers, so the switch stays as it was.
     */
    private void showBiometricPrompt(SwitchPreferenceCompat switchPref) {
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this.activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                SettingsFragment.this.session.getPrefs().edit().putBoolean(switchPref.getKey(), !switchPref.isChecked()).apply();
                switchPref.setChecked(!switchPref.isChecked());
            }
        });
        // {APP_NAME} in the description is replaced with the app name. With BIOMETRIC_STRONG
        // alone, the prompt builder requires a negative button text.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_lock_title)).setDescription(getString(R.string.biometric_lock_desc).replace("{APP_NAME}", getString(R.string.app_name))).setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText(getString(R.string.cancel))
                .build();
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Same flow as addDropDownPreference, with a dialog list instead of a dropdown. An empty items
     * array means no row is added.
     */
    private void addListPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        JSONArray options = item.getJSONArray("items");
        if (options.length() == 0) {
            return;
        }

        ListPreference listPref = new ListPreference(activity);
        String key = item.getString("key");
        listPref.setKey("custom_set_" + key);
        listPref.setTitle(item.getString("title"));
        listPref.setDialogTitle(listPref.getTitle());
        if (!item.getString("summary").isEmpty()) {
            listPref.setSummary(item.getString("summary"));
        }
        listPref.setEnabled(item.getBoolean("enable"));
        bindPreferenceDefaults(listPref, item);
        listPref.setIconSpaceReserved(false);
        listPref.setOnPreferenceClickListener(preference -> {
            session.getPrefs().edit().remove(listPref.getKey()).apply();
            return false;
        });
        final boolean requiresPin = item.has("pinVerification")
                && item.getBoolean("pinVerification");
        final boolean refreshOnChange = item.has("refreshOnChange")
                && item.getBoolean("refreshOnChange");
        listPref.setOnPreferenceChangeListener((preference, newValue) -> {
            // Shows the new value at once. ListSaveCallback or saveSetting reset it to the item's
            // defaultValue on a cancel or a rejection.
            listPref.setValue(newValue.toString());
            if (requiresPin) {
                new PinInputDialog(activity)
                        .setListener(new ListSaveCallback(SettingsFragment.this, listPref, key, item, newValue, refreshOnChange, preference))
                        .show();
            } else {
                saveSetting(listPref, key, item, newValue.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(listPref);
    }

    /**
     * Unlike the list and dropdown builders, this one does not skip an item whose items array is
     * empty. The selection is stored and sent as one comma-separated string.
     */
    private void addMultiSelectPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        MultiSelectListPreference multiSelectPref = new MultiSelectListPreference(activity);
        String key = item.getString("key");
        multiSelectPref.setKey("custom_set_" + key);
        multiSelectPref.setTitle(item.getString("title"));
        multiSelectPref.setDialogTitle(multiSelectPref.getTitle());
        if (!item.getString("summary").isEmpty()) {
            multiSelectPref.setSummary(item.getString("summary"));
        }
        multiSelectPref.setEnabled(item.getBoolean("enable"));
        bindPreferenceDefaults(multiSelectPref, item);
        multiSelectPref.setIconSpaceReserved(false);
        multiSelectPref.setOnPreferenceClickListener(preference -> {
            session.getPrefs().edit().remove(multiSelectPref.getKey()).apply();
            return false;
        });
        final boolean requiresPin = item.has("pinVerification")
                && item.getBoolean("pinVerification");
        final boolean refreshOnChange = item.has("refreshOnChange")
                && item.getBoolean("refreshOnChange");
        multiSelectPref.setOnPreferenceChangeListener((preference, newValue) -> {
            // Copies the chosen set into an array for TextUtils.join. Choosing "a" and "b" sends
            // "a,b" or "b,a", depending on the set's iteration order.
            Set<String> selectedSet = (Set<String>) newValue;
            multiSelectPref.setValues(selectedSet);
            String[] selectedArray = new String[selectedSet.size()];
            int index = 0;
            Iterator<String> iterator = selectedSet.iterator();
            while (iterator.hasNext()) {
                int i = index;
                index++;
                selectedArray[i] = iterator.next();
            }
            if (requiresPin) {
                // the selection is sent comma-joined, as on the path without a PIN
                new PinInputDialog(activity)
                        .setListener(new MultiSelectSaveCallback(SettingsFragment.this, multiSelectPref, key, item, TextUtils.join(",", selectedArray), refreshOnChange, preference))
                        .show();
            } else {
                saveSetting(multiSelectPref, key, item, TextUtils.join(",", selectedArray), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(multiSelectPref);
    }

    /**
     * A null argument is left out of the bundle. onCreatePreferences then treats it as missing and
     * leaves the screen.
     */
    public static SettingsFragment newInstance(UserAccount account, String settingsJson) {
        Bundle args = new Bundle();
        if (account != null) {
            args.putSerializable("account", account);
        }
        if (settingsJson != null) {
            args.putString("settings", settingsJson);
        }
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void addPinCategory(PreferenceScreen screen) {
        addPinSettings(screen);
    }

    /**
     * Builds the PIN section: a row that opens the PIN editor, two PIN-guarded switches synced
     * with the server, and a biometric switch kept only on the device.
     */
    private void addPinSettings(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.pref_pin_title);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        Preference pinPref = new Preference(activity);
        pinPref.setTitle(R.string.pin_edit_title);
        pinPref.setIconSpaceReserved(false);
        pinPref.setOnPreferenceClickListener(preference -> {
            new PinDialogHelper(activity).show2();
            return false;
        });
        category.addPreference(pinPref);

        // When the activity was started with action set to edit-pin, the PIN editor opens straight
        // away. This happens every time the section is rebuilt.
        String intentAction = activity.getIntent().getStringExtra("action");
        if (intentAction != null && intentAction.equals("edit-pin")) {
            new PinDialogHelper(activity).show2();
        }

        SwitchPreferenceCompat trxPinPref = new SwitchPreferenceCompat(activity);
        trxPinPref.setKey("pref_use_pin_trx");
        trxPinPref.setTitle(R.string.pref_use_pin_trx);
        trxPinPref.setIconSpaceReserved(false);
        trxPinPref.setSummary(getString(R.string.pref_use_pin_trx_desc));
        // Returning false keeps the switch unchanged. After the PIN is entered,
        // saveSwitchPreference flips it only if the server accepts.
        trxPinPref.setOnPreferenceChangeListener((preference, newValue) -> {
            new PinInputDialog(activity)
                    .setListener(new PinTrxSwitchCallback(SettingsFragment.this, trxPinPref))
                    .show();
            return false;
        });
        category.addPreference(trxPinPref);

        SwitchPreferenceCompat appPinPref = new SwitchPreferenceCompat(activity);
        appPinPref.setKey("pref_use_pin_app");
        appPinPref.setTitle(R.string.pref_use_pin_app);
        appPinPref.setIconSpaceReserved(false);
        appPinPref.setSummary(getString(R.string.pref_use_pin_app_desc));
        appPinPref.setOnPreferenceChangeListener((preference, newValue) -> {
            new PinInputDialog(activity)
                    .setListener(new PinAppSwitchCallback(SettingsFragment.this, appPinPref))
                    .show();
            return false;
        });
        category.addPreference(appPinPref);

        // Starts disabled. It is enabled only if a strong biometric can authenticate now;
        // otherwise it is forced off, both on screen and under pref_fingerprint.
        SwitchPreferenceCompat biometricPref = new SwitchPreferenceCompat(activity);
        biometricPref.setKey("pref_fingerprint");
        biometricPref.setTitle(R.string.biometric_lock_title);
        biometricPref.setIconSpaceReserved(false);
        biometricPref.setEnabled(false);
        biometricPref.setSummary(getString(R.string.biometric_lock_summary));
        category.addPreference(biometricPref);

        if (BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
            biometricPref.setEnabled(true);
        } else {
            biometricPref.setChecked(false);
            session.getPrefs().edit().putBoolean(biometricPref.getKey(), false).apply();
        }

        // The prompt flips the switch itself on success, so the direct change is always refused.
        biometricPref.setOnPreferenceChangeListener((preference, newValue) -> {
            showBiometricPrompt(biometricPref);
            return false;
        });
    }

    /**
     * Print options are kept on the device under print_size, print_header, print_footer and
     * print_show_form. No server request is made from this section.
     */
    private void addPrintSection(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.pref_print_title);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        ListPreference paperSizePref = new ListPreference(activity);
        paperSizePref.setKey("print_size");
        paperSizePref.setTitle(R.string.paper_size_title);
        String currentSize = session.getPrefs().getString("print_size", "58mm");
        paperSizePref.setSummary(currentSize);
        paperSizePref.setEntries(session.getPaperSizes());
        paperSizePref.setEntryValues(session.getPaperSizes());
        paperSizePref.setDialogTitle(R.string.paper_size_title);
        // Any stored size other than 58mm selects index 1, so only two sizes are told apart here.
        // An unset size shows as 58mm.
        paperSizePref.setValueIndex(!currentSize.equals("58mm") ? 1 : 0);
        paperSizePref.setIconSpaceReserved(false);
        category.addPreference(paperSizePref);

        EditTextPreference headerPref = new EditTextPreference(activity);
        headerPref.setKey("print_header");
        headerPref.setTitle(R.string.print_note_title);
        headerPref.setDialogTitle(R.string.print_note_title);
        headerPref.setSummary(session.getPrefs().getString("print_header", ""));
        headerPref.setIconSpaceReserved(false);
        // Replaces the summary set above with the value from the default shared preferences, and
        // keeps it updated after each edit.
        bindSummary(headerPref);
        category.addPreference(headerPref);

        EditTextPreference footerPref = new EditTextPreference(activity);
        footerPref.setKey("print_footer");
        footerPref.setDialogTitle(getString(R.string.pref_print_footer_title));
        footerPref.setTitle(getString(R.string.pref_print_footer_title));
        footerPref.setSummary(session.getPrefs().getString("print_footer", ""));
        footerPref.setIconSpaceReserved(false);
        bindSummary(footerPref);
        category.addPreference(footerPref);

        SwitchPreferenceCompat showFormPref = new SwitchPreferenceCompat(activity);
        showFormPref.setKey("print_show_form");
        showFormPref.setTitle(getString(R.string.pref_print_show_form_title));
        showFormPref.setSummary(getString(R.string.pref_print_show_form_desc));
        showFormPref.setIconSpaceReserved(false);
        category.addPreference(showFormPref);
    }

    /**
     * Sends all three security fields on each change, so every listener passes the current values
     * of the other two. For example, turning on login notify with OTP email and export verify off
     * sends otp=email, login_notify=1, password_verify=no. The row is disabled while the request
     * runs. Only errors produce a toast.
     */
    private void sendSecurityUpdate(Preference preference, String otpType, boolean loginVerification, boolean exportVerification) {
        String url = session.buildApiUrl("update-security");
        preference.setEnabled(false);
        Map<String, String> params = session.buildRequestParams();
        params.put("otp", otpType);
        params.put("login_notify", loginVerification ? "1" : "0");
        params.put("password_verify", exportVerification ? "yes" : "no");
        httpClient.request(url, params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                preference.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.getBoolean("success")) {
                        ToastHelper.make(getContext(), json.getString("message"),
                                Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                        return;
                    }
                } catch (JSONException e) {
                    ToastHelper.make(getContext(), e.getMessage(),
                            Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }

            @Override
            public void onError(String error) {
                preference.setEnabled(true);
                ToastHelper.make(getContext(), error,
                        Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        });
    }

    private void addSecuritySection(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.pref_security_title);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        Preference passwordPref = new Preference(activity);
        passwordPref.setTitle(R.string.pref_changes_password_title);
        passwordPref.setSummary(R.string.pref_changes_password_desc);
        passwordPref.setIconSpaceReserved(false);
        passwordPref.setOnPreferenceClickListener(preference -> {
            activity.startActivity(new Intent(activity, PasswordActivity.class));
            return false;
        });
        category.addPreference(passwordPref);

        String smsLabel = getString(R.string.pref_otp_sms_title);
        // the result of this comparison is not used
        session.getHost2().equals("client.example");
        // The WhatsApp label is made from the SMS title by text replacement, while its stored
        // value stays "sms".
        String whatsappLabel = smsLabel.replace("SMS", "WhatsApp");
        String[] otpLabels = new String[]{
                getString(R.string.pref_otp_email_title),
                whatsappLabel,
                getString(R.string.pref_otp_none_title)
        };
        String[] otpValues = new String[]{"email", "sms", "none"};

        ListPreference otpPref = new ListPreference(activity);
        otpPref.setKey("pref_otp");
        otpPref.setTitle(R.string.pref_otp_title);
        otpPref.setDialogTitle(R.string.pref_otp_title);
        // An account with no OTP method set starts on "none".
        otpPref.setValue(account.getVerification().getOtp() != null && !account.getVerification().getOtp().isEmpty()
                ? account.getVerification().getOtp() : "none");
        // The label is found by the value's position in otpValues. For example, "sms" is index 1,
        // which gives the WhatsApp label.
        otpPref.setSummary(otpLabels[Arrays.asList(otpValues).indexOf(otpPref.getValue())]);
        otpPref.setIconSpaceReserved(false);
        otpPref.setEntries(otpLabels);
        otpPref.setEntryValues(otpValues);
        category.addPreference(otpPref);

        SwitchPreference loginNotifyPref = new SwitchPreference(activity);
        loginNotifyPref.setKey("pref_login_notify");
        loginNotifyPref.setTitle(R.string.pref_login_notify_title);
        loginNotifyPref.setIconSpaceReserved(false);
        loginNotifyPref.setSummary(R.string.pref_login_notify_desc);
        // The account's flag is only a default. A value already stored under the key takes
        // precedence once the switch is attached.
        loginNotifyPref.setDefaultValue(account.getVerification().isLoginNotify());
        loginNotifyPref.setChecked(loginNotifyPref.isChecked());
        category.addPreference(loginNotifyPref);

        SwitchPreference exportVerifyPref = new SwitchPreference(activity);
        exportVerifyPref.setKey("pref_order_verify");
        exportVerifyPref.setTitle(R.string.pref_export_verify_title);
        exportVerifyPref.setIconSpaceReserved(false);
        exportVerifyPref.setSummary(R.string.pref_export_verify_desc);
        exportVerifyPref.setDefaultValue(account.getVerification().isOrderVerifyPassword());
        exportVerifyPref.setChecked(exportVerifyPref.isChecked());
        category.addPreference(exportVerifyPref);

        otpPref.setOnPreferenceChangeListener((preference, newValue) -> {
            // Each security listener applies the change on screen, clears the local copy under its
            // key, and sends the full set. Returning false stops the framework from storing the
            // value again.
            otpPref.setValue(newValue.toString());
            otpPref.setSummary(otpLabels[Arrays.asList(otpValues).indexOf(newValue.toString())]);
            session.getPrefs().edit().remove(otpPref.getKey()).apply();
            sendSecurityUpdate(otpPref, otpPref.getValue(), loginNotifyPref.isChecked(), exportVerifyPref.isChecked());
            return false;
        });
        loginNotifyPref.setOnPreferenceChangeListener((preference, newValue) -> {
            loginNotifyPref.setChecked((Boolean) newValue);
            session.getPrefs().edit().remove(loginNotifyPref.getKey()).apply();
            sendSecurityUpdate(loginNotifyPref, otpPref.getValue(), loginNotifyPref.isChecked(), exportVerifyPref.isChecked());
            return false;
        });
        exportVerifyPref.setOnPreferenceChangeListener((preference, newValue) -> {
            exportVerifyPref.setChecked((Boolean) newValue);
            session.getPrefs().edit().remove(exportVerifyPref.getKey()).apply();
            sendSecurityUpdate(exportVerifyPref, otpPref.getValue(), loginNotifyPref.isChecked(), exportVerifyPref.isChecked());
            return false;
        });
    }

    /**
     * Sends the inverse of the switch's current state under the switch's own key, with no item and
     * no refresh. For example, an unchecked switch sends "1". The switch then becomes checked only
     * if both success flags come back true.
     */
    final void saveSwitchPreference(SwitchPreferenceCompat switchPref, String pin) {
        String key = switchPref.getKey();
        String value = switchPref.isChecked() ? "0" : "1";
        saveSetting(switchPref, key, null, value, pin, false, response -> {
            try {
                JSONObject json = new JSONObject(response);
                // An outer failure, a missing settings block or malformed JSON does nothing: no
                // toast appears and the switch stays unchanged.
                if (json.getBoolean("success") && json.has("settings")) {
                    if (json.getJSONObject("settings").getBoolean("success")) {
                        // The new state is stored before it is shown, because both lines invert
                        // the same isChecked value.
                        session.getPrefs().edit().putBoolean(switchPref.getKey(), !switchPref.isChecked()).apply();
                        switchPref.setChecked(!switchPref.isChecked());
                        if (json.getJSONObject("settings").has("message")
                                && !json.getJSONObject("settings").getString("message").isEmpty()) {
                            ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"),
                                    Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                        }
                    } else if (json.getJSONObject("settings").has("message")
                            && !json.getJSONObject("settings").getString("message").isEmpty()) {
                        ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"),
                                Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                }
            } catch (JSONException ignored) {
            }
        });
    }

    /**
     * Fills entries and the current value of a server item's control from its JSON. A null item,
     * as passed by saveSwitchPreference, is a no-op. Preference types not listed here are left
     * untouched.
     */
    final void bindPreferenceDefaults(Preference preference, JSONObject item) throws JSONException {
        if (item != null) {
            int index;
            // DropDownPreference extends ListPreference, so it must be tested before the
            // ListPreference branch or it would be handled there.
            if (preference instanceof DropDownPreference) {
                DropDownPreference dropDownPref = (DropDownPreference) preference;
                // An empty options array leaves the dropdown as it was, including its current
                // value.
                JSONArray options = item.getJSONArray("items");
                if (options.length() == 0) {
                    return;
                }
                String[] labels = new String[options.length()];
                String[] values = new String[options.length()];
                for (index = 0; index < options.length(); index++) {
                    JSONObject option = options.getJSONObject(index);
                    labels[index] = option.getString("label");
                    values[index] = option.getString("value");
                }
                dropDownPref.setEntries(labels);
                dropDownPref.setEntryValues(values);
                dropDownPref.setValue(item.getString("defaultValue"));
            } else if (preference instanceof SwitchPreference) {
                SwitchPreference switchPref = (SwitchPreference) preference;
                // defaultValue may be a JSON boolean or the string "true" or "false", since
                // org.json's getBoolean accepts both.
                switchPref.setDefaultValue(item.getBoolean("defaultValue"));
                switchPref.setChecked(item.getBoolean("defaultValue"));
            } else if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference checkPref = (CheckBoxPreference) preference;
                checkPref.setDefaultValue(item.getBoolean("defaultValue"));
                checkPref.setChecked(item.getBoolean("defaultValue"));
            } else if (preference instanceof ListPreference) {
                ListPreference listPref = (ListPreference) preference;
                JSONArray options = item.getJSONArray("items");
                if (options.length() <= 0) {
                    return;
                }
                String[] labels = new String[options.length()];
                String[] values = new String[options.length()];
                for (index = 0; index < options.length(); index++) {
                    JSONObject option = options.getJSONObject(index);
                    labels[index] = option.getString("label");
                    values[index] = option.getString("value");
                }
                listPref.setEntries(labels);
                listPref.setEntryValues(values);
                listPref.setValue(item.getString("defaultValue"));
            } else if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelectPref = (MultiSelectListPreference) preference;
                JSONArray options = item.getJSONArray("items");
                // defaultValue is comma-separated: "a,c" selects the options whose values are a
                // and c.
                Set<String> defaultValues = new HashSet<>(Arrays.asList(item.getString("defaultValue").split(",")));
                String[] labels = new String[options.length()];
                String[] values = new String[options.length()];
                for (index = 0; index < options.length(); index++) {
                    JSONObject option = options.getJSONObject(index);
                    labels[index] = option.getString("label");
                    values[index] = option.getString("value");
                }
                multiSelectPref.setEntries(labels);
                multiSelectPref.setEntryValues(values);
                multiSelectPref.setValues(defaultValues);
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) preference;
                editTextPref.setText(item.getString("defaultValue"));
            }
        }
    }

    /**
     * Clears the screen and rebuilds it from settingsItems in array order. Each built-in section
     * appears where its name is listed, and any of the four not listed is appended at the end. A
     * name with a leading underscore, such as "_print", is recorded but matches no case, so that
     * section is left out entirely.
     */
    public void buildPreferenceScreen() throws JSONException {
        if (settingsItems == null) {
            // Without a model, the four built-in sections are shown in this default order.
            settingsItems = new JSONArray().put("display").put("pin").put("print").put("security");
        }

        PreferenceScreen screen = getPreferenceScreen();
        screen.removeAll();
        ArrayList<String> seenCategories = new ArrayList<>();

        for (int index = 0; index < settingsItems.length(); index++) {
            // A string with an unknown name is recorded but adds nothing.
            if (settingsItems.get(index) instanceof String) {
                seenCategories.add(settingsItems.getString(index));
                switch (settingsItems.getString(index)) {
                    case "display":
                        addDisplayCategory(screen);
                        break;
                    case "pin":
                        addPinCategory(screen);
                        break;
                    case "print":
                        addPrintSection(screen);
                        break;
                    case "security":
                        addSecuritySection(screen);
                        break;
                }
            } else if (settingsItems.get(index) instanceof JSONObject) {
                JSONObject category = settingsItems.getJSONObject(index);
                PreferenceCategory preferenceCategory = new PreferenceCategory(activity);
                preferenceCategory.setTitle(category.getString("title"));
                // A disabled category also disables every item added to it, whatever the item's
                // own enable flag says.
                preferenceCategory.setEnabled(category.getBoolean("enable"));
                preferenceCategory.setIconSpaceReserved(false);
                screen.addPreference(preferenceCategory);

                JSONArray items = category.getJSONArray("items");
                for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                    JSONObject item = items.getJSONObject(itemIndex);
                    // Unknown types are skipped. A JSONException from any builder stops the
                    // rebuild, leaving the screen partly built.
                    switch (item.getString("type")) {
                        case "dropDown":
                            addDropDownPreference(preferenceCategory, item);
                            break;
                        case "editText":
                            addEditTextPreference(preferenceCategory, item);
                            break;
                        case "list":
                            addListPreference(preferenceCategory, item);
                            break;
                        case "multiSelectList":
                            addMultiSelectPreference(preferenceCategory, item);
                            break;
                        case "switch":
                            addSwitchPreference(preferenceCategory, item);
                            break;
                        case "checkbox":
                            addCheckBoxPreference(preferenceCategory, item);
                            break;
                        case "url":
                            addUrlPreference(preferenceCategory, item);
                            break;
                    }
                }
            }
        }

        // For example, a model of ["pin", JSONObject] shows pin, then the custom category, then
        // display, print and security.
        if (!seenCategories.contains("display") && !seenCategories.contains("_display")) {
            addDisplayCategory(screen);
        }
        if (!seenCategories.contains("pin") && !seenCategories.contains("_pin")) {
            addPinCategory(screen);
        }
        if (!seenCategories.contains("print") && !seenCategories.contains("_print")) {
            addPrintSection(screen);
        }
        if (!seenCategories.contains("security") && !seenCategories.contains("_security")) {
            addSecuritySection(screen);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        activity = requireActivity();
        session = AppManager.getInstance(getContext());
        httpClient = new HttpRequester(activity);

        Bundle args = getArguments();
        if (args != null) {
            account = (UserAccount) args.getSerializable("account");
            String jsonSettings = args.getString("settings");
            if (jsonSettings != null) {
                try {
                    // Malformed JSON leaves settingsItems null, and the check below treats that
                    // like a missing argument.
                    settingsItems = new JSONArray(jsonSettings);
                } catch (JSONException ignored) {
                }
            }
        }

        if (settingsItems == null || account == null) {
            ToastHelper.make(activity, "Pengaturan tidak ditemukan",
                    Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        // Activity result launchers must be registered while the fragment is being created, which
        // is why this happens here and not on demand.
        logoPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) {
                try {
                    Bitmap original = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                    // Both images keep the original aspect ratio. A 1000x500 picture gives ratio
                    // 2.0, a 252x126 on-screen logo and a 320x160 printer logo. Only the printer
                    // logo is stored, as Base64 PNG under logo.
                    float ratio = original.getWidth() / (float) original.getHeight();
                    Bitmap posLogo = Bitmap.createScaledBitmap(original, 252, Math.round(252 / ratio), false);
                    Bitmap printerLogo = Bitmap.createScaledBitmap(original, 320, Math.round(320 / ratio), false);
                    session.getPrefs().edit()
                            .putBoolean("print_use_logo", true)
                            .putString("logo", encodeBitmapToBase64(printerLogo))
                            .apply();
                    logoPreference.setSpannableSummary(SpannableString.valueOf(getString(R.string.pos_logo_added)), true);
                    logoPreference.setImage(posLogo, true);
                } catch (IOException ignored) {
                }
            }
        });

        setPreferencesFromResource(2132082690, rootKey);
        try {
            buildPreferenceScreen();
        } catch (JSONException e) {
            // A malformed server item shows the parser's message, then the screen is left.
            ToastHelper.make(activity, e.getMessage(),
                    Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Lets a caller of saveSetting handle the raw response body itself, as saveSwitchPreference
     * does.
     */
    interface ResponseCallback {
        void onResult(String response);
    }
}
