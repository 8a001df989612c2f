/*
 * Robolectric tests that drive the product screens as a user would: open products from the home
 * list, load reviews, fill the contact, quantity and shipping-address forms, and reach payment or
 * order screens. Each test logs in through the shared helpers, clicks views, takes the next
 * activity with follow and reads the newest dialog through ShadowDialog, so the order of steps
 * matters. The tests check form errors, prices and totals, the recovery of the product-choices
 * screen after a failed request, favourites, and switching product versions.
 */
package com.w38s;

import static com.w38s.OrderTest.alert;
import static com.w38s.OrderTest.balance;
import static com.w38s.OrderTest.details;
import static com.w38s.OrderTest.home;
import static com.w38s.OrderTest.message;
import static com.w38s.OrderTest.pay;
import static com.w38s.OrderTest.shown;
import static com.w38s.OrderTest.tap;
import static com.w38s.OrderTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Product details and choices, favourites and shipping addresses, and the checkout they lead to. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends ServerTest {

    /**
     * Reads a TextView's text as a String; String.valueOf turns a null text into "null" rather
     * than throwing.
     */
    static String text(android.app.Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /**
     * The field's view sits two levels below its TextInputLayout, so the error is read two parents
     * up; a field with no error gives the string "null".
     */
    static String error(Dialog form, int field) {
        return String.valueOf(((TextInputLayout) form.findViewById(field).getParent().getParent()).getError());
    }

    @Test
    public void productDetailsLoadAndOrder() throws Exception {
        tap(home("siti", "siti1234"), "Telkomsel 5.000");
        ProductDetailsActivity product = follow(ProductDetailsActivity.class);
        // Reviews load in the background, so the count is polled until it reads "1" before the
        // reviews list is opened.
        waitFor(() -> text(product, R.id.total_reviews).equals("1"));
        product.findViewById(R.id.reviews).performClick();
        // A one-element array gives the anonymous observer a counter it can change, since captured
        // locals must be effectively final.
        int[] inserted = {0};
        product.reviewsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] += count;
            }
        });
        // The observer must be registered before this point, because the insertion it counts
        // happens by the time the review text shows in the dialog.
        shown(ShadowDialog.getLatestDialog(), "Langsung masuk.");
        assertEquals("each review is announced as inserted", 1, inserted[0]);
        product.findViewById(R.id.add_to_cart).performClick();
        Dialog contact = ShadowDialog.getLatestDialog();
        // Pressing next with no phone number must leave the dialog open and set the required-field
        // error.
        contact.findViewById(R.id.next_button).performClick();
        assertEquals("Nomor HP wajib diisi", error(contact, R.id.phone_text));
        type(contact, R.id.phone_text, "081311112222");
        contact.findViewById(R.id.next_button).performClick();
        pay(null);
        // The phone typed in the contact dialog must reach the transaction that payment opens.
        assertEquals("081311112222", details(follow(TransactionDetailsActivity.class)).getString("phone"));
    }

    @Test
    public void shippingAddressIsSavedAndPhysicalCheckoutAddsShipping() throws Exception {
        tap(home("siti", "siti1234"), "Merchandise");
        OrderActivityV3 order = follow(OrderActivityV3.class);
        // The target number is typed before the product is chosen, so the later order carries it.
        type(order, R.id.text_target, "085712345678");
        tap(order, "Kaos W38s");
        // The add button in the chosen product's dialog leads to the address screen, which opens
        // its form as the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.add_button).performClick();
        ShippingAddressActivity addresses = follow(ShippingAddressActivity.class);
        Dialog form = ShadowDialog.getLatestDialog();
        type(form, R.id.receiver_name, "Rina");
        type(form, R.id.receiver_phone, "0813-0000-1111");
        AutoCompleteTextView province = form.findViewById(R.id.auto_province), city = form.findViewById(R.id.auto_city);
        province.setText("DKI Jakarta");
        // The item listener is called directly at position 1 with null parent and view, so it
        // picks by position; the city list is then chosen at position 0.
        province.getOnItemClickListener().onItemClick(null, null, 1, 1);
        city.setText("Jakarta Selatan");
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        type(form, R.id.postal_code, "1211");
        type(form, R.id.shipping_address, "Jl. Sudirman 5");
        form.findViewById(R.id.save_btn).performClick();
        // Four digits ("1211") are refused with the invalid postal code message; five digits
        // ("12110") are accepted below.
        assertEquals(addresses.getString(R.string.err_postal_code_invalid), error(form, R.id.postal_code));
        type(form, R.id.postal_code, "12110");
        form.findViewById(R.id.save_btn).performClick();
        // The saved phone shows as "081300001111", without the dashes it was typed with.
        shown(follow(ShippingAddressActivity.class), "081300001111");

        // The balance is read before checkout so the refused payment can be shown to leave it
        // unchanged.
        long before = balance();
        tap(order, "Kaos W38s");
        Dialog quantity = ShadowDialog.getLatestDialog();
        type(quantity, R.id.quantity_text, "6");
        quantity.findViewById(R.id.next_button).performClick();
        // 6 is outside the allowed 1 to 5, so the dialog stays open with the range error; 2 is
        // then accepted.
        assertEquals("Jumlah harus antara 1 dan 5", error(quantity, R.id.quantity_text));
        type(quantity, R.id.quantity_text, "2");
        quantity.findViewById(R.id.next_button).performClick();
        tap(ShadowDialog.getLatestDialog(), "Rina");
        tap(alert(null), "JNE Reguler");
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet shows unit price times quantity: Rp75.000 x 2 = Rp150.000.
        assertEquals("Rp75.000 x 2 = Rp150.000", String.valueOf(((TextView) sheet.findViewById(R.id.balance_value)).getText()));
        pay(null);
        // The amount in the refusal is Rp 168.000, which is 18.000 more than the Rp150.000
        // subtotal shown on the sheet.
        assertTrue(message(alert(sheet)).contains("dibutuhkan Rp 168.000"));
        assertEquals(before, balance());
    }

    @Test
    public void productChoicesLoadAfterAFailureAndLeadToDetailsAndFavourites() throws Exception {
        home("siti", "siti1234");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductChoicesActivity.class)
                .putExtra("title", "Terlaris").putExtra("product", "[11, 31, 41, 51]");
        // Port 1 on the loopback address normally has no listener, so the first activity's product
        // request fails and its error alert is dismissed.
        System.setProperty(StubServer.SERVER_PROPERTY, "http://127.0.0.1:1");
        ProductChoicesActivity failed = Robolectric.buildActivity(ProductChoicesActivity.class, intent).setup().get();
        alert(null);
        // The property is set back to the stub server before any further request, or the next
        // activity would fail as well.
        System.setProperty(StubServer.SERVER_PROPERTY, server.url());
        // After the failure the loading pulse must be hidden, not left spinning.
        assertEquals(View.GONE, failed.findViewById(R.id.scf_product_catalog_pulse).getVisibility());

        // A second activity from the same intent, built once the server is reachable, loads the
        // list.
        tap(Robolectric.buildActivity(ProductChoicesActivity.class, intent).setup().get(), "86 Diamonds");
        ProductDetailsActivity product = follow(ProductDetailsActivity.class);
        assertEquals("Rp 22.000", text(product, R.id.product_price));
        // Marking the product as a favourite is what makes it appear in the favourites screen
        // opened next.
        product.findViewById(R.id.favorite_button).performClick();
        tap(Robolectric.buildActivity(FavoritesActivity.class).setup().get(), "86 Diamonds");
        follow(ProductDetailsActivity.class);
    }

    @Test
    public void productDetailsSwitchVersionAndOpenTheirProvider() throws Exception {
        tap(home("siti", "siti1234"), "Telkomsel 5.000");
        ProductDetailsActivity full = follow(ProductDetailsActivity.class);
        // The carousel becomes visible once the full version has loaded, so the menu is built only
        // after that.
        waitFor(() -> full.findViewById(R.id.carouselView).getVisibility() == View.VISIBLE);
        RoboMenu menu = new RoboMenu(full);
        full.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(0)).click();
        // The first menu item opens the product again in a second activity, which has no carousel.
        ProductDetailsActivity light = follow(ProductDetailsActivity.class);
        waitFor(() -> text(light, R.id.total_reviews).equals("1"));
        assertEquals(View.GONE, light.findViewById(R.id.carouselView).getVisibility());
        assertEquals("Pulsa", text(light, R.id.provider_name));
        ((View) light.findViewById(R.id.provider_name).getParent()).performClick();
        OrderActivityV3 order = follow(OrderActivityV3.class);
        shown(order, "Telkomsel 5.000");
        type(order, R.id.text_target, "081512345678");
        // Only the provider's products are listed, so a product of another provider must not be
        // found.
        assertNull(OrderTest.find(order.getWindow().getDecorView(), "Indosat 5.000"));
    }
}
