/*
 * Turns a server JSON invoice into an Invoice and holds its payment data, status flags, bank
 * account and display rows. parse first copies the scalar fields through private helpers that
 * default missing keys to 0, "" or false. It then builds the detail rows either from the server's
 * content_details pairs or from five localized labels. Finally it raises one status flag from the
 * status code. The Context is needed only for those label strings.
 */
package app.config;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.collection.ArrayMap;

import com.w38s.R;

public class Invoice {

    private int id;
    private String invoiceId;
    private int amount;
    private String amountStr;
    private String paymentId;
    private String paymentLogo;
    private String payment;
    private String status;
    private String expiredTime;
    /**
     * These flags start from the is_* keys in the JSON. parse may then set one more of them to
     * true from the status, but it never clears any.
     */
    private boolean success;
    private boolean inProcess;
    private boolean waitingPayment;
    private boolean refund;
    private boolean expired;
    private String date;
    /**
     * Null unless the JSON has bank_account; then it holds exactly the keys "account" and "name".
     */
    private ArrayMap<String, String> bankAccount;
    /**
     * A package-private raw list of DetailRow, set by parse through one branch or the other.
     */
    ArrayList details;

    /**
     * res must be non-null. A JSONException from a malformed bank_account or content_details
     * aborts the parse and reaches the caller.
     */
    public static Invoice parse(Context context, JSONObject res) throws JSONException {
        Invoice inv = new Invoice();
        inv.setId(Invoice.optInt(res, "id"));
        inv.setInvoiceId(Invoice.optString(res, "invoice_id"));
        inv.setAmount(Invoice.optInt(res, "amount"));
        inv.setAmountStr(Invoice.optString(res, "amount_str"));
        inv.setPaymentId(Invoice.optString(res, "payment_id"));
        inv.setPaymentLogo(Invoice.optString(res, "payment_logo"));
        inv.setPayment(Invoice.optString(res, "payment"));
        inv.setStatus(Invoice.optString(res, "status"));
        inv.setExpiredTime(Invoice.optString(res, "expired_time"));
        inv.setSuccess(Invoice.optBoolean(res, "is_success"));
        inv.setInProcess(Invoice.optBoolean(res, "is_in_process"));
        inv.setWaitingPayment(Invoice.optBoolean(res, "is_waiting_payment"));
        inv.setRefund(Invoice.optBoolean(res, "is_refund"));
        inv.setExpired(Invoice.optBoolean(res, "is_expired"));
        inv.setDate(Invoice.optString(res, "date"));

        // Once bank_account exists, both account and name must be present, or getString throws.
        if (res.has("bank_account")) {
            ArrayMap<String, String> bc = new ArrayMap<>();
            bc.put("account", res.getJSONObject("bank_account").getString("account"));
            bc.put("name", res.getJSONObject("bank_account").getString("name"));
            inv.setBankAccount(bc);
        }

        if (res.has("content_details")) {
            ArrayList arr = new ArrayList();
            for (int p = 0; p < res.getJSONArray("content_details").length(); p++) {
                // Each element must itself be an array whose first two items are read as key and
                // value; any extra items are ignored. For example, [["Total","10.000"]] yields one
                // row with key Total and value 10.000.
                JSONArray tmp = res.getJSONArray("content_details").getJSONArray(p);
                arr.add(new DetailRow().setKey(tmp.getString(0)).setValue(tmp.getString(1)));
            }

            inv.setDetails(arr);
        }
        // create details
        else {
            // The fallback rows reuse the values parsed above, in the order date, id, method,
            // status, amount. A missing id shows as "0" and a missing string as "".
            ArrayList arr = new ArrayList();
            arr.add(new DetailRow().setKey(context.getString(R.string.lbl_date)).setValue(inv.getDate()));
            arr.add(new DetailRow().setKey(context.getString(R.string.lbl_id)).setValue(String.valueOf(inv.getId())));
            arr.add(new DetailRow().setKey(context.getString(R.string.lbl_method)).setValue(inv.getPayment()));
            arr.add(new DetailRow().setKey(context.getString(R.string.lbl_status)).setValue(inv.getStatus()));
            arr.add(new DetailRow().setKey(context.getString(R.string.lbl_amount)).setValue(inv.getAmountStr()));
            inv.setDetails(arr);
        }

        // status comes from optString, so it is "" rather than null when the key is absent, and ""
        // matches no case.
        String status = inv.getStatus().toUpperCase();
        // Codes match case-insensitively after upper-casing: "tagihan" and "WP" both set
        // waitingPayment, and "ok" sets success. An unknown code leaves every flag as the JSON
        // sent it.
        switch (status) {
            case "PROSES":
            case "IP":
                inv.setInProcess(true);
                break;
            case "WP":
            case "TAGIHAN":
            case "UNPAID":
                inv.setWaitingPayment(true);
                break;
            case "CL":
            case "BATAL":
            case "GAGAL":
                inv.setExpired(true);
                break;
            case "RF":
            case "REFUND":
                inv.setRefund(true);
                break;
            case "SUKSES":
            case "OK":
                inv.setSuccess(true);
                break;

        }

        return inv;
    }

    /**
     * Unlike JSONObject's own opt methods, these helpers give the default only for a missing key.
     * A present boolean or int value of the wrong type throws.
     */
    private static boolean optBoolean(JSONObject res, String name) throws JSONException {
        return res.has(name) && res.getBoolean(name);
    }

    private static int optInt(JSONObject res, String name) throws JSONException {
        return res.has(name) ? res.getInt(name) : 0;
    }

    private static String optString(JSONObject res, String name) throws JSONException {
        return res.has(name) ? res.getString(name) : "";
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setPaymentLogo(String paymentLogo) {
        this.paymentLogo = paymentLogo;
    }

    public void setRefund(boolean refund) {
        this.refund = refund;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setWaitingPayment(boolean waitingPayment) {
        this.waitingPayment = waitingPayment;
    }

    public String getAmountStr() {
        return amountStr;
    }

    public ArrayMap<String, String> getBankAccount() {
        return bankAccount;
    }

    public ArrayList getDetails() {
        return details;
    }

    public String getDate() {
        return date;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public int getId() {
        return id;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public String getPayment() {
        return payment;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPaymentLogo() {
        return paymentLogo;
    }

    public String getStatus() {
        return status;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setAmountStr(String amountStr) {
        this.amountStr = amountStr;
    }

    public void setBankAccount(ArrayMap<String, String> bankAccount) {
        this.bankAccount = bankAccount;
    }

    public void setDetails(ArrayList details) {
        this.details = details;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public boolean isRefund() {
        return refund;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isWaitingPayment() {
        return waitingPayment;
    }
}
