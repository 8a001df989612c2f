/*
 * Started service that copies the device's contacts that have phone numbers into shared
 * preferences, as a JSON string under "contact_list". onStartCommand starts a load only when
 * READ_CONTACTS is granted and the config flag custom_contact_list is true. ContactLoadTask then
 * queries the contacts provider off the main thread and builds one Customer per distinct
 * normalized number within each contact. It sorts the list by name on the main thread and hands it
 * to its listener. That listener saves the list and calls stopSelf, so the service ends once a
 * load finishes; when the load is skipped, the service stays started.
 */
package com.w38s.services;

import androidx.core.content.ContextCompat;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.ContactsContract;

import app.config.AppManager;
import app.config.Customer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class W38sService extends Service {
    public W38sService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Load contacts only if permission is granted and custom contact list is enabled
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ((Boolean) AppManager.getInstance(getApplicationContext()).getConfigValue("custom_contact_list", Boolean.FALSE))) {
            // Both conditions must hold; the config value falls back to Boolean.FALSE when
            // custom_contact_list is not set, so by default no contacts are read.
            loadContacts();
        }

        // START_STICKY asks the system to recreate the service after killing it, which runs this
        // permission and flag check again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }

    /**
     * Static, so it holds no reference to the service; loadContacts gives it the application
     * context and a listener that reaches back into the service.
     */
    private static class ContactLoadTask extends AsyncTask<Void, Void, ArrayList<Customer>> {
        private final Context context;
        private final OnContactsLoadedListener listener;

        public ContactLoadTask(Context context, OnContactsLoadedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected ArrayList<Customer> doInBackground(Void... voids) {
            ArrayList<Customer> contacts = new ArrayList<>();
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

            // A null cursor is treated as zero rows, so the result is an empty list.
            if ((cursor != null ? cursor.getCount() : 0) > 0) {
                while (cursor.moveToNext()) {
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String contactPhoto = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

                    // Only contacts flagged as having a phone number get the second query, which
                    // selects Phone rows by CONTACT_ID.
                    if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);

                        // Checker to avoid duplicate numbers
                        List<String> addedNumbers = new ArrayList<>();
                        // The duplicate list is rebuilt for each contact, so one number stored
                        // under two different contacts still produces two entries. Within one
                        // contact, "0812-345" and "0812 345" both normalize to "0812345" and yield
                        // a single entry.
                        while (phoneCursor.moveToNext()) {
                            String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phoneNumber = normalizePhoneNumber(phoneNumber);

                            if (!addedNumbers.contains(phoneNumber)) {
                                addedNumbers.add(phoneNumber);
                                // Customer fields are reused here: email holds the display name,
                                // phone holds the normalized number and address holds the photo
                                // URI, which may be null.
                                Customer customer = new Customer().setEmail(contactName).setPhone(phoneNumber).setAddress(contactPhoto);
                                contacts.add(customer);
                            }
                        }
                        phoneCursor.close();
                    }
                }
            }

            // The main cursor is closed after the loop; each phone cursor was closed inside it.
            if (cursor != null) {
                cursor.close();
            }

            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList<Customer> contacts) {
            super.onPostExecute(contacts);

            // Sort
            Collections.sort(contacts, (first, second) -> {
                // Entries with a null name sort before named ones. Otherwise compareTo orders
                // names case-sensitively, so "Zoe" comes before "alice".
                String firstName = first.getEmail();
                String secondName = second.getEmail();
                if (firstName == null || secondName == null) {
                    return firstName == null ? (secondName == null ? 0 : -1) : 1;
                }
                return firstName.compareTo(secondName);
            });

            // Runs on the main thread after sorting, so the listener receives the final order.
            listener.onContactsLoaded(contacts);
        }

        public interface OnContactsLoadedListener {
            void onContactsLoaded(ArrayList<Customer> contacts);
        }
    }

    /**
     * Removes every character except digits and dots, and returns empty input unchanged. Example:
     * "+62 (812) 555.01" becomes "62812555.01".
     */
    public static String normalizePhoneNumber(String phoneNumber) {
        // Keep only digits and dots
        if (!phoneNumber.isEmpty()) {
            return phoneNumber.replaceAll("[^\\d.]", "");
        }

        return phoneNumber;
    }

    /**
     * Each entry becomes an object with name, phone and photo keys, and a null photo is stored as
     * "". The whole previous list is replaced. apply() writes to disk asynchronously.
     */
    private void saveContactList(ArrayList<Customer> contacts) throws JSONException {
        JSONArray jSONArray = new JSONArray();

        for (int i = 0; i < contacts.size(); i++) {
            jSONArray.put(new JSONObject().put("name", contacts.get(i).getEmail()).put("phone", contacts.get(i).getPhone()).put("photo", contacts.get(i).getAddress() != null ? contacts.get(i).getAddress() : ""));
        }

        AppManager.getInstance(getApplicationContext()).getPrefs().edit().putString("contact_list", jSONArray.toString()).apply();
    }

    public void loadContacts() {
        // A JSONException leaves the previous stored list as it was, but stopSelf runs either way,
        // so the service always stops after a load finishes.
        new ContactLoadTask(getApplicationContext(), contacts -> {
            try {
                saveContactList(contacts);
            } catch (JSONException e) {
                // Silent!..
            }

            // Quit the service once contacts are handled
            stopSelf();
        }).execute();
    }
}
