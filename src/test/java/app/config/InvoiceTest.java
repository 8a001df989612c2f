/*
 * Checks how `Invoice.parse` reads an invoice from server JSON, using Robolectric for the app
 * context and its string resources. The first test shows that a known status code sets its flag,
 * and that with no `content_details` the detail rows are built from the invoice's own fields. The
 * second shows that `content_details` rows and the `bank_account` object come through as sent.
 */
package app.config;

import static org.junit.Assert.*;

import android.content.Context;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void statusCodeSetsItsFlagAndDefaultDetailsAreBuilt() throws Exception {
        // Only id, status, payment and amount_str are given, so every default row is built from
        // these four fields or left without a value.
        Invoice inv = Invoice.parse(context, new JSONObject()
                .put("id", 7).put("status", "tagihan").put("payment", "Bank").put("amount_str", "Rp 10.000"));
        assertTrue(inv.isWaitingPayment());
        assertFalse(inv.isSuccess());
        assertEquals(5, inv.getDetails().size());
        // The second default row is the id, with its label taken from the string resource and the
        // numeric id 7 turned into the text "7".
        DetailRow id = (DetailRow) inv.getDetails().get(1);
        assertEquals(context.getString(com.w38s.R.string.lbl_id), id.getKey());
        assertEquals("7", id.getValue());
    }

    @Test
    public void contentDetailsAndBankAccountComeFromTheServer() throws Exception {
        Invoice inv = Invoice.parse(context, new JSONObject()
                .put("status", "SUKSES")
                .put("bank_account", new JSONObject().put("account", "123").put("name", "Toko"))
                .put("content_details", new org.json.JSONArray().put(new org.json.JSONArray().put("Kode").put("X1"))));
        assertTrue(inv.isSuccess());
        assertEquals("123", inv.getBankAccount().get("account"));
        assertEquals(1, inv.getDetails().size());
        assertEquals("X1", ((DetailRow) inv.getDetails().get(0)).getValue());
    }
}
