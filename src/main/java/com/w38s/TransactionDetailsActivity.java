/*
 * Shows one transaction: onCreate either parses the "data" extra directly or fetches by "id"
 * behind a loading dialog, and showDetails checks both the outer and the transaction_details
 * success flags before filling the views and wiring the buttons. The parsed Transaction is kept in
 * a field that buyAgain, shareReceipt, receiptBytes and the print dialog read, so those actions
 * are only reachable after showDetails succeeds. Printing runs in steps: showPrintDialog checks
 * permissions and the adapter, the dialog sets printerDevice, and print writes receiptBytes over
 * an RFCOMM socket on a worker thread. Helper classes such as VoucherResponseHandler,
 * PrintDialogShowListener and PrintTimeResponseHandler get this activity and use its
 * package-private members.
 */
package com.w38s;

import app.config.PpobProduct;
import app.config.Receipt;
import app.config.Transaction;
import app.dialog.CheckoutSheet;
import app.dialog.ThemedAlertBuilder;
import app.loading.LoadingDialog;
import app.navigation.HttpRequester;
import app.navigation.ReceiptImageUtils;
import app.navigation.ToastHelper;
import app.ui.adapters.CopyableDetailAdapter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One transaction, loaded by its "id" extra or taken from the "data" extra (the raw reply of
 * AppManager.fetchTransactionDetails): its rows and status, buy again, share and print the receipt.
 */
public class TransactionDetailsActivity extends BaseActivity {
    /**
     * Null until showDetails parses a reply; every button handler reads it.
     */
    Transaction transaction;
    CopyableDetailAdapter itemsAdapter;
    /**
     * May be null on devices without Bluetooth, which showPrintDialog checks before use.
     */
    BluetoothManager bluetoothHelper;
    /**
     * Set when a printer is picked in the list and read once per print call.
     */
    BluetoothDevice printerDevice;
    /**
     * Kept so the payment reply handler can be given the open print dialog.
     */
    AlertDialog printDialog;
    Button printButton;
    /**
     * Both are taken from the latest print dialog's view and replaced each time the dialog is
     * built.
     */
    View progressView;
    View connectButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The back arrow finishes this screen directly instead of going through the back
        // dispatcher.
        toolbar.setNavigationOnClickListener(v -> finish());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        bluetoothHelper = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // A reply passed in as "data" skips the network request entirely.
        if (getIntent().getStringExtra("data") != null) {
            showDetails(getIntent().getStringExtra("data"));
            return;
        }
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        // A missing "id" extra sends 0, and the server's reply then decides what is shown.
        prefs.fetchTransactionDetails(new HttpRequester(this), getIntent().getIntExtra("id", 0), new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                showDetails(response);
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                // Failures close the screen with a toast, so an empty details view is never left
                // open.
                closeWithError(error);
            }
        });
    }

    private void closeWithError(String message) {
        ToastHelper.make(context, message, Toast.LENGTH_LONG, ToastHelper.ERROR).show();
        finish();
    }

    private void showDetails(String response) {
        try {
            JSONObject result = new JSONObject(response);
            // Two levels are checked: the request as a whole, then the transaction_details part
            // inside it.
            if (!result.getBoolean("success")) {
                closeWithError(result.getString("message"));
                return;
            }
            JSONObject details = result.getJSONObject("transaction_details");
            if (!details.getBoolean("success")) {
                // Without a message of its own, the part falls back to the invalid_transaction_id
                // text.
                closeWithError(details.optString("message", getString(R.string.invalid_transaction_id)));
                return;
            }
            // The shop's print logo, read back by AppManager.getLogo when printing.
            String printLogo = result.has("print_logo") ? result.getJSONObject("print_logo").optString("results") : "";
            // Stored only when non-empty, so a logo saved earlier survives a reply without one.
            if (!printLogo.isEmpty()) {
                prefs.getPrefs().edit().putString("print_logo", printLogo).apply();
            }
            transaction = Transaction.fromJson(context, details.getJSONObject("results"));
        } catch (JSONException e) {
            // Any missing key, including in Transaction.fromJson, closes the screen with the
            // parser's message.
            closeWithError(e.getMessage());
            return;
        }

        ((TextView) findViewById(R.id.status)).setText(transaction.getStatus());
        TextView statusInfo = findViewById(R.id.status_info);
        // The info line is shown only for a non-null, non-empty value; otherwise it keeps the
        // layout's visibility.
        if (transaction.getStatusInfo() != null && !transaction.getStatusInfo().isEmpty()) {
            statusInfo.setText(transaction.getStatusInfo());
            statusInfo.setVisibility(View.VISIBLE);
        }

        RecyclerView recyclerView = findViewById(R.id.details);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is given the selling price already formatted as currency.
        itemsAdapter = new CopyableDetailAdapter(transaction.getItems(), prefs.formatCurrency(transaction.getHargaJual()));
        recyclerView.setAdapter(itemsAdapter);

        View buyAgain = findViewById(R.id.buy_again);
        // Buy again appears only when the transaction allows a reorder.
        buyAgain.setVisibility(transaction.isReOrder() ? View.VISIBLE : View.GONE);
        buyAgain.setOnClickListener(v -> buyAgain());
        findViewById(R.id.share_button).setOnClickListener(v -> shareReceipt());
        findViewById(R.id.print_button).setOnClickListener(v -> showPrintDialog());
        findViewById(R.id.help_button).setOnClickListener(v -> {
            // With no help URL the contact screen opens with the transaction; otherwise the URL is
            // made absolute and handled by prefs.
            if (transaction.getHelpUrl().isEmpty()) {
                startActivity(new Intent(context, ContactUsActivity.class).putExtra("transaction", transaction));
            } else {
                prefs.handleUrl(prefs.ensureAbsoluteUrl(transaction.getHelpUrl()));
            }
        });
        // Content becomes visible only after every view is filled; the error paths return before
        // this point.
        findViewById(R.id.content).setVisibility(View.VISIBLE);
    }

    private void buyAgain() {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", "," + transaction.getVoucherId());
        // The reply goes to VoucherResponseHandler, which gets this activity and the still-showing
        // loading dialog.
        new HttpRequester(this).request(prefs.buildApiUrl("get"), params, new VoucherResponseHandler(this, loadingDialog));
    }

    /**
     * Each call builds a new sheet for the product, with a PrintDialogCallback bound to this
     * activity.
     */
    CheckoutSheet createCheckoutSheet(PpobProduct product) {
        CheckoutSheet sheet = new CheckoutSheet(this);
        sheet.setProduct(product);
        sheet.setCallback(new PrintDialogCallback(this));
        return sheet;
    }

    private String sellingPrice() {
        return prefs.formatCurrency(transaction.getHargaJual());
    }

    private void shareReceipt() {
        Receipt receipt = transaction.getReceipt();
        // The total is set before the receipt is sent, so the copy ShareActivity receives carries
        // the selling price.
        receipt.setTotal(sellingPrice());
        // Request code 1 is matched in onActivityResult; print_logo is only a flag for whether a
        // logo is stored, and id 42, for example, gives "struk-42.png".
        startActivityForResult(new Intent(context, ShareActivity.class)
                .putExtra("data", receipt)
                .putExtra("harga", sellingPrice())
                .putExtra("header", prefs.getPrefs().getString("print_header", ""))
                .putExtra("footer", prefs.getPrefs().getString("print_footer", ""))
                .putExtra("file_name", "struk-" + transaction.getId() + ".png")
                .putExtra("print_logo", prefs.getLogo(0) != null), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful share-screen result that carries an image_uri goes on to the share
        // chooser.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getStringExtra("image_uri") != null) {
            // The read grant lets the receiving app open the content URI.
            Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse(data.getStringExtra("image_uri")))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.share_this)));
        }
    }

    /**
     * Asks for the Bluetooth permissions first, then lists the paired printers; a scan adds the
     * ones nearby.
     */
    private void showPrintDialog() {
        // API 31 and up need the scan and connect permissions; older versions need fine location
        // for Bluetooth discovery.
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        if (!prefs.hasPermissions(permissions)) {
            // The dialog is not built on this call; nothing in this method resumes after the
            // grant.
            ActivityCompat.requestPermissions(this, permissions, 2);
            return;
        }
        BluetoothAdapter bluetooth = bluetoothHelper == null ? null : bluetoothHelper.getAdapter();
        if (bluetooth == null) {
            ToastHelper.make(context, getString(R.string.bluetooth_unavailable), Toast.LENGTH_LONG, ToastHelper.ERROR).show();
            return;
        }
        if (!bluetooth.isEnabled()) {
            // Asks the user to turn Bluetooth on and returns; the dialog is not built on this call
            // either.
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return;
        }

        View view = View.inflate(context, R.layout.dialog_print, null);
        AutoCompleteTextView spinner = view.findViewById(R.id.printer);
        AutoCompleteTextView sizeSpinner = view.findViewById(R.id.paper_size);
        TextInputEditText amountInput = view.findViewById(R.id.amount);
        MaterialCheckBox printCheckBox = view.findViewById(R.id.mark_paid);
        TextInputEditText headerInput = view.findViewById(R.id.print_header);
        TextInputEditText footerInput = view.findViewById(R.id.print_footer);
        progressView = view.findViewById(R.id.progress);
        connectButton = view.findViewById(R.id.printer_layout);

        // The bonded devices and their names are built in the same order, so a list position
        // indexes both.
        ArrayList devices = new ArrayList(bluetooth.getBondedDevices());
        ArrayList deviceNames = new ArrayList();
        for (Object device : devices) {
            deviceNames.add(((BluetoothDevice) device).getName());
        }
        // With no paired printer the printer field starts disabled, leaving the scan button to
        // find one.
        connectButton.setEnabled(!devices.isEmpty());
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        spinner.setOnItemClickListener((parent, item, position, id) -> {
            // The position is taken from deviceNames, which maps to the same index in devices.
            printerDevice = (BluetoothDevice) devices.get(position);
            printButton.setEnabled(true);
        });
        // The saved paper size, "58mm" when none is stored, also decides the column count in
        // receiptBytes.
        sizeSpinner.setText(prefs.getPrefs().getString("print_size", "58mm"));
        sizeSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, prefs.getPaperSizes()));
        // The amount starts at the selling price.
        amountInput.setText(String.valueOf(transaction.getHargaJual()));
        headerInput.setText(prefs.getPrefs().getString("print_header", ""));
        footerInput.setText(prefs.getPrefs().getString("print_footer", ""));

        // The buttons get null listeners here; the show listener receives the dialog together with
        // its inputs and both device lists.
        printDialog = new ThemedAlertBuilder(context)
                .setTitle(R.string.print)
                .setView(view)
                .setPositiveButton(R.string.print, null)
                .setNegativeButton(R.string.close, null)
                .setButtonRes(R.string.scan, null)
                .create();
        printDialog.setOnShowListener(new PrintDialogShowListener(this, deviceNames, spinner, view, printDialog, devices,
                amountInput, printCheckBox, sizeSpinner, headerInput, footerInput));
        printDialog.show();
    }

    /**
     * Compares by hardware address, so the same printer seen twice counts once.
     */
    boolean containsDevice(ArrayList devices, String address) {
        for (Object device : devices) {
            if (((BluetoothDevice) device).getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the customer's payment taken at the printer; the reply saves the print time.
     */
    void updatePaymentStatus(long amount, int id, String status, String source) {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.please_wait))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        Map<String, String> params = prefs.buildRequestParams();
        params.put("id", String.valueOf(id));
        params.put("amount", String.valueOf(amount));
        params.put("status", status);
        params.put("source", source);
        // The reply goes to PrintTimeResponseHandler with both the loading dialog and the print
        // dialog.
        new HttpRequester(this).request(prefs.buildApiUrl("update-payment-status"), params,
                new PrintTimeResponseHandler(this, loadingDialog, printDialog));
    }

    /**
     * The receipt as ESC/POS bytes: logo, header, the receipt's rows with the selling price, its
     * serial number, the total and the footer, on 32 columns (58mm paper) or 48 (80mm).
     */
    private byte[] receiptBytes() throws IOException {
        Receipt receipt = transaction.getReceipt();
        // "80mm" gives 48 columns; any other size, "58mm" included, gives 32.
        int columns = prefs.getPrefs().getString("print_size", "58mm").startsWith("80") ? 48 : 32;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ESC @ resets the printer and ESC a 1 centers the logo and header lines.
        out.write(new byte[]{0x1b, 0x40, 0x1b, 0x61, 1});
        Bitmap logo = prefs.getLogo(1);
        if (logo != null) {
            // The logo's raster bytes go out before any text.
            out.write(ReceiptImageUtils.toRasterBytes(logo));
        }
        StringBuilder text = new StringBuilder();
        // Header, date, customer name and note, each on its own line; null or empty ones are
        // skipped.
        for (String line : new String[]{prefs.getPrefs().getString("print_header", ""), receipt.getDate(), receipt.getCustomerName(), receipt.getNote()}) {
            if (line != null && !line.isEmpty()) {
                text.append(line).append('\n');
            }
        }
        // ISO-8859-1 encoding turns characters outside that set into '?'.
        out.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        // ESC a 0 switches to left alignment for the rows.
        out.write(new byte[]{0x1b, 0x61, 0});
        text = new StringBuilder();
        for (Object row : receipt.getItems()) {
            // Each row is a label and a value, and {HARGA} in the value is replaced with the
            // selling price.
            text.append(printRow(((String[]) row)[0], ((String[]) row)[1].replace("{HARGA}", sellingPrice()), columns));
        }
        // The payment row is printed only when a payment value is present.
        if (!receipt.getPayment().isEmpty()) {
            text.append(printRow(receipt.getPaymentLabel(), receipt.getPayment(), columns));
        }
        text.append(printRow(getString(R.string.total), sellingPrice(), columns));
        // The footer is followed by trailing newlines that advance the paper.
        text.append('\n').append(prefs.getPrefs().getString("print_footer", "")).append("\n\n\n");
        out.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    private static String printRow(String label, String value, int columns) {
        // For 32 columns, "Total" (5) and "Rp10.000" (8) leave 19 spaces, giving one 32-character
        // line; when space is 0 or less, label and value go on separate lines.
        int space = columns - label.length() - value.length();
        return space > 0 ? label + new String(new char[space]).replace('\0', ' ') + value + "\n" : label + "\n" + value + "\n";
    }

    /**
     * Sends the receipt to the chosen printer over the serial port profile, off the main thread.
     */
    void print() {
        // The device is read before the thread starts, so picking another printer mid-print does
        // not affect this job.
        BluetoothDevice device = printerDevice;
        new Thread(() -> {
            String error = null;
            // The well-known Serial Port Profile UUID.
            try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))) {
                // Discovery is cancelled before connecting, since an active scan slows the
                // connection.
                bluetoothHelper.getAdapter().cancelDiscovery();
                socket.connect();
                OutputStream stream = socket.getOutputStream();
                stream.write(receiptBytes());
                stream.flush();
            } catch (IOException | SecurityException e) {
                error = getString(R.string.print_failed) + " " + e.getMessage();
            }
            // Copied into a final local so the UI lambda can read it.
            String message = error;
            // The toast has to be posted back to the main thread.
            runOnUiThread(() -> ToastHelper.make(context, message == null ? getString(R.string.print_success) : message,
                    Toast.LENGTH_LONG, message == null ? ToastHelper.SUCCESS : ToastHelper.ERROR).show());
        }).start();
    }
}
