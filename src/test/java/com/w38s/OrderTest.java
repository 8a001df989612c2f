/*
 * Tests the order flow from home: a category tap opens OrderActivityV3, a product opens the
 * checkout sheet, paying with a PIN leads to TransactionDetailsActivity, and the balance read from
 * the API shows what was charged. The helpers find views by their exact text in a screen or a
 * dialog, wait for them, click the nearest clickable ancestor and fill fields, so the tests act on
 * what a user sees. A content provider serves one contact for the contact button test, and answer
 * replies to its permission request.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.config.AppManager;

import com.w38s.services.W38sService;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The order screen that home's categories open, its checkout against the server and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends ServerTest {

    /** The balance of the signed-in account as the server gives it to the app. */
    static long balance() throws Exception {
        AppManager prefs = AppManager.getInstance(RuntimeEnvironment.getApplication());
        // Sends the stored username and token as a raw form string, so the number is what the
        // server holds, not a value cached by the app.
        return post("get", "requests[0]=balance&auth_username=" + prefs.getUsername() + "&auth_token=" + prefs.getToken())
                .getJSONObject("balance").getJSONObject("results").getLong("balance");
    }

    /**
     * Signs in and starts the app at its launcher, which loads the regions and opens home, which
     * loads the catalogue and config; the launcher owns the app's singleton, as in the app.
     */
    static HomeActivity home(String user, String password) throws Exception {
        // The token comes from a direct login post; the AppManager singleton is then cleared by
        // reflection so that the StartupActivity built next creates it afresh, and the
        // notification permission is granted beforehand.
        signIn(user, post("login", "username=" + user + "&password=" + password).getJSONObject("results").getString("token"));
        Field instance = AppManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(StartupActivity.class).setup();
        return follow(HomeActivity.class);
    }

    static View find(View root, String text) {
        // Depth-first search for the first TextView whose text equals the string exactly; null
        // means no match, which the tests use to assert that a product is not shown.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits until the window (a screen or a dialog) shows the text. */
    static View shown(Object window, String text) {
        View[] view = new View[1];
        // The window is either an Activity or a Dialog; the found view is kept in an array so the
        // polled lambda can hand it back.
        waitFor(() -> (view[0] = find((window instanceof Activity ? ((Activity) window).getWindow()
                : ((Dialog) window).getWindow()).getDecorView(), text)) != null);
        return view[0];
    }

    /** Clicks the view that takes the click on the text. */
    static void tap(Object window, String text) {
        View view = shown(window, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Setting the text runs the field's text watchers just as typing would, which is what
     * reformats numbers and refreshes products.
     */
    static void type(Object window, int id, String text) {
        ((EditText) (window instanceof Activity ? ((Activity) window).findViewById(id) : ((Dialog) window).findViewById(id))).setText(text);
    }

    /** Clicks pay on the checkout sheet and enters the PIN when one is asked. */
    static void pay(String pin) {
        // The checkout sheet must be the newest dialog when pay is called.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.pay_button).performClick();
        if (pin != null) {
            // The pay click opens a newer dialog and the PIN is put into it; idling the looper 300
            // ms lets the delayed work after the entry run.
            type(ShadowDialog.getLatestDialog(), 2131296905, pin);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** The alert that the app shows after the given dialog. */
    static AlertDialog alert(Dialog before) {
        // Only a dialog newer than the given one that is also an AlertDialog counts, so neither
        // the sheet nor an older alert is taken.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog alert) {
        return String.valueOf(((TextView) alert.findViewById(android.R.id.message)).getText());
    }

    static JSONObject details(TransactionDetailsActivity details) throws Exception {
        // The details screen receives the transaction as JSON in its data extra, under
        // transaction_details and then results.
        return new JSONObject(details.getIntent().getStringExtra("data")).getJSONObject("transaction_details").getJSONObject("results");
    }

    @Test
    public void ordersFromHomeCategoryBuysAgainAndKeepsTheNumber() throws Exception {
        tap(home("budi", "budi1234"), "Pulsa");
        long before = balance();
        OrderActivityV3 order = follow(OrderActivityV3.class);
        type(order, R.id.text_target, "081234567890");
        tap(order, "Telkomsel 10.000");
        pay("1234");
        TransactionDetailsActivity done = follow(TransactionDetailsActivity.class);
        JSONObject trx = details(done);
        assertEquals("Sukses", trx.getString("status"));
        assertEquals("081234567890", trx.getString("phone"));
        // The product costs 11500, so after one purchase the balance is before minus 11500, and
        // after the buy-again below it is before minus 23000.
        assertEquals(before - 11500, balance());
        done.findViewById(R.id.buy_again).performClick();
        // Buy again opens a dialog with a number field and a next button; a new number goes in
        // there, and the sheet that follows is paid with the same PIN.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.next_button) != null);
        type(ShadowDialog.getLatestDialog(), R.id.phone_text, "081298765432");
        ShadowDialog.getLatestDialog().findViewById(R.id.next_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.pay_button) != null);
        pay("1234");
        assertEquals("081298765432", details(follow(TransactionDetailsActivity.class)).getString("phone"));
        assertEquals(before - 2 * 11500, balance());
        // Rebuilding the order screen with its first intent shows the earlier number as a saved
        // entry, and tapping it refills the target so the same product appears again.
        order = Robolectric.buildActivity(OrderActivityV3.class, order.getIntent()).setup().get();
        tap(order, "081234567890");
        shown(order, "Telkomsel 10.000");
    }

    @Test
    public void wrongPinIsRefusedAndRepeatedOrderIsConfirmed() throws Exception {
        tap(home("budi", "budi1234"), "Token PLN");
        long before = balance();
        OrderActivityV3 order = follow(OrderActivityV3.class);
        type(order, R.id.text_customer, "12345678901");
        assertEquals("12.345.678.901", ((TextView) order.findViewById(R.id.text_customer)).getText().toString());
        tap(order, "Token PLN 20.000");
        Dialog sheet = ShadowDialog.getLatestDialog();
        pay("9999");
        // A wrong PIN brings up an alert after the sheet and leaves the balance untouched.
        assertEquals("PIN salah", message(alert(sheet)));
        assertEquals(before, balance());

        // The sheet is still open after the refusal, so paying is retried from it with the right
        // PIN.
        sheet.findViewById(R.id.pay_button).performClick();
        type(ShadowDialog.getLatestDialog(), 2131296905, "1234");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("12345678901", details(follow(TransactionDetailsActivity.class)).getString("customer_id"));

        order = Robolectric.buildActivity(OrderActivityV3.class, order.getIntent()).setup().get();
        type(order, R.id.text_customer, "12345678901");
        tap(order, "Token PLN 20.000");
        sheet = ShadowDialog.getLatestDialog();
        pay("1234");
        // The same product for the same customer a second time makes the server warn of a
        // duplicate; confirming goes on to the details, so both purchases of 21500 are charged,
        // 43000 in all.
        AlertDialog duplicate = alert(sheet);
        assertTrue(message(duplicate).contains("sudah pernah dilakukan pada"));
        duplicate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(TransactionDetailsActivity.class);
        assertEquals(before - 2 * 21500, balance());
    }

    @Test
    public void homeSubCategoryListsItsEntriesAndOpensTheirOrderScreen() throws Exception {
        tap(home("siti", "siti1234"), "Hiburan");
        tap(follow(SubcategoryActivity.class), "Voucher Game");
        // The subcategory entry opens the order screen with product_id game.
        assertEquals("game", follow(OrderActivityV3.class).getIntent().getStringExtra("product_id"));
    }

    @Test
    public void numberPicksItsProviderAndPaymentCanBeChosen() throws Exception {
        tap(home("siti", "siti1234"), "Pulsa");
        OrderActivityV3 order = follow(OrderActivityV3.class);
        View screen = order.getWindow().getDecorView();
        // The number may carry a country code, spaces and dashes; +62 815 selects Indosat and
        // hides Telkomsel products, and the sheet later shows it as 081512345678.
        type(order, R.id.text_target, "+62 815-1234-5678");
        shown(order, "Indosat 5.000");
        assertNull(find(screen, "Telkomsel 5.000"));
        shown(order, "Pulsa masuk dalam 1-5 menit.");
        type(order, R.id.text_target, "0899");
        // A prefix that matches no provider, here 0899, hides the product tabs.
        assertEquals(View.GONE, order.findViewById(R.id.tab_container).getVisibility());
        type(order, R.id.text_target, "081212345678");
        shown(order, "Telkomsel 5.000");
        assertNull(find(screen, "Indosat 5.000"));
        type(order, R.id.text_target, "+62 815-1234-5678");
        tap(order, "Indosat 5.000");
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("081512345678", ((TextView) sheet.findViewById(R.id.phone_text)).getText().toString());
        long before = balance();
        // The detail view opens the payment choice; with Transfer BCA chosen the transaction waits
        // for payment and the balance stays the same.
        sheet.findViewById(R.id.detail).performClick();
        tap(alert(sheet), "Transfer BCA");
        sheet.findViewById(R.id.pay_button).performClick();
        assertEquals("Menunggu Pembayaran", details(follow(TransactionDetailsActivity.class)).getString("status"));
        assertEquals(before, balance());
    }

    /** The phone's contacts as W38sService reads them: one contact with one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A query on the contacts table returns one contact, id 7, marked as having a phone
            // number; any other URI is treated as the phone lookup, which returns one number only
            // when the first selection argument is 7.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                contacts.addRow(new Object[]{7, "Budi", null, 1});
                return contacts;
            }
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            if ("7".equals(args[0])) phones.addRow(new Object[]{"+62 812-3456-7890"});
            return phones;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Answers the screen's last permission request, which is for the contacts. */
    static void answer(Activity screen, int result) {
        // Fails unless the last request was for READ_CONTACTS; a grant is also given to the
        // application so later permission checks see it, then the result is delivered to the
        // screen as the system would.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void contactButtonAsksForThePermissionThenListsTheContactsThatTheServiceCachesElseOpensThePlatformPicker() throws Exception {
        // Registers the provider under the contacts authority, so the app's contact queries reach
        // it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        tap(home("siti", "siti1234"), "Pulsa");
        OrderActivityV3 order = follow(OrderActivityV3.class);
        order.findViewById(R.id.button_contact_target).performClick();
        answer(order, PackageManager.PERMISSION_DENIED);
        // With the permission denied the button falls back to the platform picker over phone
        // numbers.
        Intent picker = next();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.getData());

        // Earlier started services are cleared so the next one taken is the one the grant starts;
        // the latest dialog is kept to tell the contacts alert apart from it.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Dialog before = ShadowDialog.getLatestDialog();
        order.findViewById(R.id.button_contact_target).performClick();
        answer(order, PackageManager.PERMISSION_GRANTED);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(W38sService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records started services, so the service is created and started by
        // hand; its start reads the provider and leads to the contacts alert.
        Robolectric.buildService(W38sService.class, service).create().startCommand(0, 1);
        AlertDialog contacts = alert(before);
        // The contact shows as its name and its number in 62 form, 6281234567890 from +62
        // 812-3456-7890; choosing it fills the target as 081234567890, which selects Telkomsel.
        shown(contacts, "Budi\n6281234567890");
        contacts.getListView().performItemClick(null, 0, 0);
        assertEquals("081234567890", ((TextView) order.findViewById(R.id.text_target)).getText().toString());
        shown(order, "Telkomsel 5.000");
    }
}
