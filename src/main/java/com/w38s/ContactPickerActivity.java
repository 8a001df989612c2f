/*
 * Lets a subclass fill a phone number from a contact: openPicker chooses between a dialog over the
 * cached contact_list JSON and the platform phone picker, and the chosen number, name and photo
 * reach a ContactCallback. pendingCallback carries the callback across the permission and picker
 * results, which arrive later through the two launchers. Once the permission is granted, a
 * preference listener waits for contact_list to change and then calls openPicker again. Every
 * number passes through normalizePhone, whose second step depends on formatNumbers.
 */
package com.w38s;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.dialog.ThemedAlertBuilder;

import com.w38s.services.W38sService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the screens that fill a number from the phone's contacts. With the config's
 * custom_contact_list on, the contacts that W38sService cached as contact_list are listed, and
 * READ_CONTACTS is asked for first, W38sService started once it is granted; otherwise the platform
 * picker returns one phone row. The number, cleaned by normalizePhone, the
 * contact's name and photo go to the callback.
 */
public abstract class ContactPickerActivity extends BaseActivity {

    public interface ContactCallback {
        void onContactPicked(String number, String name, String photo);
    }

    /**
     * Starts true, so numbers get the prefs.normalizePhone step unless a subclass calls
     * setFormatNumbers(false).
     */
    private boolean formatNumbers = true;
    /**
     * Set just before either launcher runs, because their result lambdas read it rather than
     * taking a callback of their own.
     */
    private ContactCallback pendingCallback;

    private final ActivityResultLauncher<Intent> contactLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Taking the callback and clearing it before any check means a cancelled pick
                // leaves nothing behind for a later result.
                ContactCallback callback = pendingCallback;
                pendingCallback = null;
                Uri uri = result.getData() != null ? result.getData().getData() : null;
                // A cancel, a reply without a URI or no waiting callback ends here, and the
                // callback is not called at all.
                if (result.getResultCode() != RESULT_OK || uri == null || callback == null) {
                    return;
                }

                String[] columns = {
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI
                };
                // The URI points at a single phone data row; a null cursor or an empty result
                // means no callback, and try-with-resources closes the cursor.
                try (Cursor cursor = getContentResolver().query(uri, columns, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        String number = cursor.getString(0);
                        String name = cursor.getString(1);
                        String photo = cursor.getString(2);
                        // Null columns become empty strings, so the callback never gets null; a
                        // contact without a photo, for example, gives photo "".
                        callback.onContactPicked(normalizePhone(number != null ? number : ""),
                                name != null ? name : "", photo != null ? photo : "");
                    }
                }
            });

    /** Kept here, as SharedPreferences holds its listeners weakly. */
    private SharedPreferences.OnSharedPreferenceChangeListener contactsCached;

    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                // A refusal falls back to the platform picker; pendingCallback was already set by
                // openPicker, so that picker's result still reaches it.
                if (!granted) {
                    contactLauncher.launch(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
                    return;
                }
                // The listener unregisters itself on the first contact_list change, so it runs
                // once, and then re-enters openPicker, which now finds the permission granted.
                contactsCached = (preferences, key) -> {
                    if ("contact_list".equals(key)) {
                        preferences.unregisterOnSharedPreferenceChangeListener(contactsCached);
                        openPicker(pendingCallback);
                    }
                };
                prefs.getPrefs().registerOnSharedPreferenceChangeListener(contactsCached);
                // The listener is registered before the service starts, so a contact_list write
                // made after that point is seen.
                startService(new Intent(this, W38sService.class));
            });

    public void openPicker(ContactCallback callback) {
        try {
            // A missing key reads as "[]", an empty list.
            JSONArray contacts = new JSONArray(prefs.getPrefs().getString("contact_list", "[]"));
            boolean custom = (Boolean) prefs.getConfigValue("custom_contact_list", Boolean.FALSE);
            // The permission check comes before the list check, so without READ_CONTACTS even a
            // non-empty cached list is not shown.
            if (custom && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                pendingCallback = callback;
                permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
                return;
            }
            // With the setting on but an empty cache, control falls through to the platform picker
            // below.
            if (custom && contacts.length() > 0) {
                String[] items = new String[contacts.length()];
                for (int i = 0; i < items.length; i++) {
                    // Each item reads "name\nphone"; an entry without either key throws
                    // JSONException, which drops to the platform picker.
                    items[i] = contacts.getJSONObject(i).getString("name") + "\n" + contacts.getJSONObject(i).getString("phone");
                }
                new ThemedAlertBuilder(context).setItems(items, (dialog, which) -> {
                    // which is the tapped index, and items were built in the same order as
                    // contacts; optString turns a missing key into "", such as no "photo".
                    JSONObject contact = contacts.optJSONObject(which);
                    callback.onContactPicked(normalizePhone(contact.optString("phone")), contact.optString("name"), contact.optString("photo"));
                }).show();
                return;
            }
        } catch (JSONException ignored) {
            // An unreadable cache leaves the platform picker.
        }
        // Reached when the setting is off, the cache is empty or its JSON fails.
        pendingCallback = callback;
        contactLauncher.launch(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
    }

    /**
     * The field argument is not used; this only delegates to openPicker.
     */
    public void openPickerFor(EditText field, ContactCallback callback) {
        openPicker(callback);
    }

    public void setTextKeepCursor(EditText field, String text) {
        field.setText(text);
        // Puts the cursor after the new text, e.g. at 4 for "0812".
        field.setSelection(field.length());
    }

    /**
     * On, a number from the picker or the input has its leading 628 turned into 08 (the product's
     * replace628 setting).
     */
    public void setFormatNumbers(boolean formatNumbers) {
        this.formatNumbers = formatNumbers;
    }

    public String normalizePhone(String phone) {
        // The service's normalization always applies; the prefs step is added only when
        // formatNumbers is true.
        String number = W38sService.normalizePhoneNumber(phone);
        return formatNumbers ? prefs.normalizePhone(number) : number;
    }
}
