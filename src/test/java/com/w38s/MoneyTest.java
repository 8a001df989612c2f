/*
 * Robolectric tests of the money screens against a stub server: transactions and their details,
 * printing and sharing a receipt, deposits, and sending balance. Each test logs in, often creates
 * data by posting straight to the server, then starts the screen and polls with until until its
 * background load has filled the views. Results are checked on screen and again by asking the
 * server, so both the shown value and the server's record must agree.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Bluetooth, permissions and activity results are played through Robolectric shadows, so the
 * printer, the share result and the broadcasts are all fed in by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest extends ScreenTest {

    @Test
    public void transactionsListAndOpenDetails() throws Exception {
        String token = login("budi", "budi1234");
        JSONObject order = post("order", "auth_username", "budi", "auth_token", token, "voucher_id", "11",
                "phone", "081234567890", "pin", "1234");
        // The order is created by a direct post, and its id is kept to find it again among the
        // detail rows.
        int id = order.getJSONObject("results").getInt("id");
        TransactionsActivity list = start(TransactionsActivity.class, new Intent());
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        until(() -> rows.getChildCount() > 0);
        assertTrue(text(rows), text(rows).contains("081234567890"));
        rows.getChildAt(0).performClick();
        // Clicking a row opens the details of that transaction, whose status and rows load after
        // the activity starts.
        TransactionDetailsActivity details = open(TransactionDetailsActivity.class);
        TextView status = details.findViewById(R.id.status);
        until(() -> status.getText().length() > 0);
        assertEquals("Sukses", status.getText().toString());
        RecyclerView items = details.findViewById(R.id.details);
        until(() -> items.getChildCount() > 0);
        assertTrue(text(items), text(items).contains(String.valueOf(id)));
    }

    @Test
    public void printMarksTheCustomersPaymentOnTheServer() throws Exception {
        String token = login("budi", "budi1234");
        int id = post("order", "auth_username", "budi", "auth_token", token, "voucher_id", "11",
                "phone", "081298765432", "pin", "1234").getJSONObject("results").getInt("id");
        // Both scan and connect permissions are granted and the adapter is enabled, or the print
        // dialog could not list devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        // One bonded printer is set up before the details open, so it is already in the printer
        // list.
        BluetoothDevice device = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Printer 58");
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(device));
        TransactionDetailsActivity details = start(TransactionDetailsActivity.class, new Intent().putExtra("id", id));
        // The print button is pressed only once the transaction has loaded.
        until(() -> details.transaction != null);
        details.findViewById(R.id.print_button).performClick();
        until(() -> details.printButton != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AutoCompleteTextView printer = dialog.findViewById(R.id.printer);
        // A scan already under way is cancelled by the scan button, and its end does not stop the fresh scan.
        bluetooth.startDiscovery();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Running the main looper for 16 ms between the broadcasts lets the finished event be
        // handled before the next scan starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, bluetooth.getRemoteDevice("66:77:88:99:AA:BB")));
        // Two entries means the bonded printer plus the device reported by the scan.
        until(() -> printer.getAdapter().getCount() == 2);
        printer.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((TextView) dialog.findViewById(R.id.amount)).setText("Rp 7.000");
        ((CheckBox) dialog.findViewById(R.id.mark_paid)).setChecked(true);
        details.printButton.performClick();
        // The print is done when the last print time has been written to the preferences.
        until(() -> AppManager.getInstance(details).getPrefs().contains("last_print_time"));
        JSONObject shown = post("get", "auth_username", "budi", "auth_token", token, "requests[transaction_details][id]", String.valueOf(id));
        // "Rp 7.000" typed with mark-paid ticked must be stored as 7000 in the sale price on the
        // server.
        assertEquals(7000, shown.getJSONObject("transaction_details").getJSONObject("results").getLong("harga_jual"));
    }

    @Test
    public void detailsShareTheReceiptImage() throws Exception {
        String token = login("budi", "budi1234");
        int id = post("order", "auth_username", "budi", "auth_token", token, "voucher_id", "11",
                "phone", "081277776666", "pin", "1234").getJSONObject("results").getInt("id");
        TransactionDetailsActivity details = start(TransactionDetailsActivity.class, new Intent().putExtra("id", id));
        until(() -> details.transaction != null);
        details.findViewById(R.id.share_button).performClick();
        ShareActivity share = open(ShareActivity.class);
        until(share::isFinishing);
        // Robolectric does not return activity results by itself, so ShareActivity's result is
        // handed back to the details activity by hand.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent,
                shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share sheet must stream the image URI that ShareActivity returned.
        assertEquals(shadowOf(share).getResultIntent().getStringExtra("image_uri"), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void depositIsCreatedPaidAndCredited() throws Exception {
        // The starting balance is kept so the credited total can be checked after the deposit.
        String token = login("siti", "siti1234"), before = balance("siti", token);
        start(BalanceActivity.class, new Intent()).findViewById(R.id.topup).performClick();
        DepositActivity deposit = open(DepositActivity.class);
        until(() -> !deposit.paymentNames.isEmpty());
        ((TextView) deposit.findViewById(R.id.deposit_main_amount)).setText("50000");
        // The payment method is set without filtering, by its name only.
        deposit.paymentField.setText("Transfer BCA", false);
        deposit.findViewById(R.id.deposit_main_submit).performClick();
        DepositDetailsActivity details = open(DepositDetailsActivity.class);
        View pay = details.findViewById(R.id.submit_container);
        // The pay container appears only once the deposit details have loaded.
        until(() -> pay.getVisibility() == View.VISIBLE);
        assertEquals("Rp 50.000", ((TextView) details.findViewById(R.id.transfer_amount)).getText().toString());
        details.findViewById(R.id.submit_button).performClick();
        DepositDetailsActivity paid = open(DepositDetailsActivity.class);
        until(() -> paid.depositDetails != null);
        assertTrue(paid.depositDetails.isSuccess());
        BalanceActivity balance = start(BalanceActivity.class, new Intent());
        TextView shown = balance.findViewById(R.id.balance);
        // The balance screen must show the starting balance plus the 50,000 deposit.
        until(() -> shown.getText().toString().equals(rupiah(before, 50000)));
        RecyclerView history = balance.findViewById(R.id.list_container);
        until(() -> history.getChildCount() > 0);
        // The newest history row, at the top, must be the credit of Rp 50.000.
        assertTrue(text(history), text(history.getChildAt(0)).contains("+Rp 50.000"));
    }

    @Test
    public void depositByAMethodWithACaptchaIsPaidWithTheCaptchasText() throws Exception {
        String token = login("demo", "demo1234");
        // The deposit is made by a direct post, so the test starts from the details screen of an
        // unpaid deposit.
        int id = post("deposit", "auth_username", "demo", "auth_token", token, "amount", "20000", "payment", "bank_permata")
                .getJSONObject("results").getInt("id");
        DepositDetailsActivity details = start(DepositDetailsActivity.class, new Intent().putExtra("id", id));
        View pay = details.findViewById(R.id.submit_container);
        until(() -> pay.getVisibility() == View.VISIBLE);
        details.findViewById(R.id.submit_button).performClick();
        // Waiting on both the dialog and its captcha field avoids reading an older dialog.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.captcha) != null);
        AlertDialog captcha = (AlertDialog) ShadowDialog.getLatestDialog();
        // the user reads the text off the image; here it is read where the stand-in keeps it
        Field store = StubServer.class.getDeclaredField("store"), answers = store.getType().getDeclaredField("captchas");
        store.setAccessible(true);
        answers.setAccessible(true);
        ((TextView) captcha.findViewById(R.id.captcha)).setText(((Map<?, ?>) answers.get(store.get(server))).values().iterator().next().toString());
        captcha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DepositDetailsActivity paid = open(DepositDetailsActivity.class);
        until(() -> paid.depositDetails != null);
        assertTrue(paid.depositDetails.isSuccess());
    }

    @Test
    public void transactionsArePagedWithStatusBadges() throws Exception {
        String token = login("budi", "budi1234");
        // Eleven orders, the last paid by bank transfer and the rest from balance; the newest, by
        // transfer, comes first in the list.
        for (int i = 0; i < 11; i++) {
            post("order", "auth_username", "budi", "auth_token", token, "voucher_id", "12", "phone", "0812000" + i,
                    "pin", "1234", "payment", i == 10 ? "bank_bca" : "balance");
        }
        TransactionsActivity list = start(TransactionsActivity.class, new Intent());
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        until(() -> rows.getChildCount() > 1);
        // The first row (bank transfer) carries one badge and the second (balance) another.
        assertEquals(R.drawable.badge_wp, shadowOf(rows.getChildAt(0).findViewById(R.id.badge).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.badge_ok, shadowOf(rows.getChildAt(1).findViewById(R.id.badge).getBackground()).getCreatedFromResId());
        int first = rows.getAdapter().getItemCount();
        // Scrolling to the last loaded row must load another page, so the item count grows.
        rows.scrollToPosition(first - 1);
        until(() -> rows.getAdapter().getItemCount() > first);
    }

    @Test
    public void emptyListAndUnknownTransaction() throws Exception {
        // A newly registered user has no transactions, so the empty layout must show.
        post("register", "username", "joko", "email", "joko@example.com", "phone", "081355556666", "password", "joko1234");
        login("joko", "joko1234");
        TransactionsActivity list = start(TransactionsActivity.class, new Intent());
        View empty = list.findViewById(R.id.empty_layout);
        until(() -> empty.getVisibility() == View.VISIBLE);
        // Id 999 matches no transaction: the screen closes and shows a not-found toast.
        TransactionDetailsActivity details = start(TransactionDetailsActivity.class, new Intent().putExtra("id", 999));
        until(details::isFinishing);
        assertEquals("Transaksi tidak ditemukan\n", text(ShadowToast.getLatestToast().getView()));
    }

    @Test
    public void depositFormRulesAreCheckedBeforeSending() throws Exception {
        login("demo", "demo1234");
        DepositActivity deposit = start(DepositActivity.class, new Intent());
        until(() -> !deposit.paymentNames.isEmpty());
        TextView amount = deposit.findViewById(R.id.deposit_main_amount);
        deposit.paymentField.setText("Transfer BRI", false);
        // The method is picked at position 1, so its own amount range applies to the third case.
        deposit.paymentField.getOnItemClickListener().onItemClick(null, null, 1, 1);
        // Each amount breaks one rule: 5000 below the range, 15500 not a multiple, 3000000 outside
        // the range for Transfer BRI.
        String[][] cases = {{"5000", "harus antara"}, {"15500", "harus kelipatan"}, {"3000000", "via Transfer BRI antara"}};
        for (String[] c : cases) {
            amount.setText(c[0]);
            deposit.findViewById(R.id.deposit_main_submit).performClick();
            dialogShows(c[1]);
        }
        // No activity may start, as every amount was refused before sending.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Opens the transfer sheet of the balance screen, fills it and sends it. */
    static void transfer(String receiver, String amount, String password, String pin) throws Exception {
        // The transfer extra makes the balance screen open its send sheet at once.
        start(BalanceActivity.class, new Intent().putExtra("transfer", true));
        until(() -> true);
        // The sheet's root view is reached from its submit button, and the other fields are looked
        // up from there.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.send_balance_submit_teks).getRootView();
        ((TextView) sheet.findViewById(R.id.send_balance_receiver)).setText(receiver);
        ((TextView) sheet.findViewById(R.id.send_balance_balance)).setText(amount);
        ((TextView) sheet.findViewById(R.id.send_balance_user_password)).setText(password);
        sheet.findViewById(R.id.send_balance_submit_teks).performClick();
        // A null pin means no PIN step is expected; otherwise the PIN goes into the one-time code
        // field of the latest dialog.
        if (pin != null) {
            until(() -> true);
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.otp_view)).setText(pin);
        }
    }

    @Test
    public void sendBalanceMovesMoneyBetweenAccounts() throws Exception {
        String token = login("siti", "siti1234"), before = balance("siti", token);
        String other = login("demo", "demo1234"), received = balance("demo", other);
        // Logging in again as siti after demo puts the app session back on the sender.
        login("siti", "siti1234");
        transfer("demo", "25000", "siti1234", null);
        BalanceActivity again = open(BalanceActivity.class);
        TextView shown = again.findViewById(R.id.balance);
        until(() -> shown.getText().toString().equals(rupiah(before, -25000)));
        // The receiver's balance, asked of the server, must have grown by the same 25,000.
        assertEquals(rupiah(received, 25000), balance("demo", other));
    }

    @Test
    public void sendBalanceShowsTheServersRefusal() throws Exception {
        String token = login("budi", "budi1234"), before = balance("budi", token);
        // With the transaction-PIN preference on, the transfer asks for a PIN instead of the
        // password, so the password is left empty.
        AppManager.getInstance(RuntimeEnvironment.getApplication()).getPrefs().edit().putBoolean("pref_use_pin_trx", true).apply();
        transfer("siti", "10000", "", "9999");
        dialogShows("PIN salah");
        // An amount written with dot grouping, 9.999.000, is refused for low balance.
        transfer("siti", "9.999.000", "", "1234");
        dialogShows("Saldo tidak mencukupi");
        // Neither refused transfer may change the sender's balance on the server.
        assertEquals(before, balance("budi", token));
    }
}
