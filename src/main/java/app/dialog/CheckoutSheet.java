/*
 * Drives a product checkout through a series of steps that all share one BottomSheetDialog.
 * startCheckout looks at the instance's state (product URL, saved shipping addresses, quantity,
 * phone, customer id, chosen address) and chooses which step to show. The coupon step re-runs
 * startCheckout on the same instance; the contact, quantity and courier steps call
 * restartCheckout, which copies state into a new CheckoutSheet and starts again. On the payment
 * step, placeOrder builds order parameters that pass through an optional CheckoutCallback, an
 * optional PIN prompt and a duplicate-order confirmation before requestOrder posts them.
 * pollTransaction then re-fetches the new transaction under a one-second Timer and hands off to
 * the callback or the details screen; setProduct must run before startCheckout, because most steps
 * read the voucherConfig it derives.
 */
package app.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppManager;
import app.config.Address;
import app.config.Address2;
import app.config.CatalogEntry;
import app.config.ListRow;
import app.config.PaymentMethod;
import app.config.PpobProduct;
import app.navigation.AddressDatabaseHelper;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;
import app.ui.adapters.CouponAdapter;
import app.ui.adapters.CouponAdapter.CouponItem;
import app.loading.LoadingDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import app.ipc.ReceiverCompat;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.R;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ---------------------------------------------------------------------------
// CheckoutSheet - builds and drives the checkout flow for a single product:
// coupon, contact details, quantity, shipping, payment and order
// ---------------------------------------------------------------------------
public class CheckoutSheet {

    final Activity activity;
    private final AppManager api;
    /**
     * The single dialog every step uses. Each show* method replaces its content view and show
     * listener, so only the listeners of the most recently built step are active when it is shown.
     */
    BottomSheetDialog sheet;
    /**
     * Holds whichever courier or payment-method picker was created last; the row click handlers
     * dismiss the dialog this field points to at the moment of the click.
     */
    AlertDialog alertDialog;

    private PpobProduct product;
    /**
     * Set through setPrefilledData and holds either a JSONArray or a String. When it is non-null
     * on a type 0 product, the payment sheet displays it through PaymentStatusPanel.showResult
     * instead of sending a check request.
     */
    private Object response;
    private CouponItem coupon;
    Address2 shippingAddress;
    Address courier;
    String paymentMethod;
    /**
     * Created by requestOrder after an order succeeds. Its task adds one to pollSeconds every
     * second, and pollTransaction compares that count with maxPolls to limit how long it keeps
     * re-fetching.
     */
    private Timer pollTimer;
    /**
     * Zero means no poll run is active. requestOrder sets it to 1 just before the first
     * pollTransaction call.
     */
    private int pollSeconds = 0;
    private final int maxPolls = 10;
    /**
     * Derived in setProduct from the product code. Its caption, isBold and isExpanded flags decide
     * which contact fields are asked for, shown and normalised.
     */
    private CatalogEntry voucherConfig;
    private String customerId = "";
    private String phone = "";
    private String name;
    private String email;
    /**
     * Zero means no quantity has been chosen yet. The coupon, shipping-cost and order requests
     * send it as 1 in that case.
     */
    private int quantity = 0;
    /**
     * Created lazily by requestOrder and kept on the instance, so pollTransaction and
     * openTransactionDetails can dismiss the same blocking dialog later.
     */
    private LoadingDialog loadingDialog;
    private CheckoutCallback callback;
    private FavoriteListener favoriteListener;
    private boolean favorite;
    /**
     * Registered by requestOrder only while this field is null. When a token broadcast arrives, it
     * resubmits the order parameters.
     */
    private BroadcastReceiver tokenReceiver;
    private Drawable endIcon;
    private Drawable icon;
    /**
     * Read once by startCheckout, which resets it to false before it shows the coupon sheet. When
     * that sheet's dismissal re-runs startCheckout, the flow therefore moves on to the regular
     * steps.
     */
    private boolean showCoupon = false;
    /**
     * When true, startCheckout passes over the contact sheet even if the phone or customer id it
     * would ask for is still empty.
     */
    private boolean skipDetails = false;

    /**
     * Called after the payment sheet's favorite button has inserted or deleted the product's row
     * in the favorites table, with the voucher id and the new state.
     */
    public interface FavoriteListener {
        void onFavoriteChanged(int voucherId, boolean isFavorite);
    }

    /**
     * When set, replaces the built-in handling. Errors go to onError instead of an error dialog,
     * and finished order parameters go to onOrderReady instead of submitRequest. The final
     * transaction goes to onTransactionDone instead of opening the details screen and finishing
     * the activity.
     */
    public interface CheckoutCallback {
        void onError(String errorMessage);

        /**
         * Receives this instance together with the parameters, so the receiver can continue the
         * order by passing them to submitRequest.
         */
        void onOrderReady(CheckoutSheet sheet, Map orderParams);

        void onTransactionDone(int transactionId, String responseData);

        void onNameIconClick(TextInputEditText nameInput);

        void onEmailIconClick(TextInputEditText emailInput);

    }

    /**
     * Creates an empty shared dialog and gets the AppManager for the activity. Nothing is shown
     * until setProduct and then startCheckout are called.
     */
    public CheckoutSheet(Activity activity) {
        this.sheet = new BottomSheetDialog(activity);
        this.activity = activity;
        this.api = AppManager.getInstance(activity);
        this.quantity = 0;
    }

    private void setShippingAddress(Address2 shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    /**
     * Lets the user choose a listed coupon or type a code, then returns to startCheckout. The
     * coupon list is fetched only after the sheet is visible, and rows are added as the response
     * comes in.
     */
    private void showCouponSheet() {
        View view = View.inflate(activity, R.layout.sheet_coupon, null);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(Color.BLACK);
        }

        EditText couponInput = view.findViewById(R.id.coupon_text);
        if (coupon != null) {
            // Pre-fills the code of the coupon already chosen, so pressing apply with it unchanged
            // keeps that coupon's note.
            couponInput.setText(coupon.getValue());
        }

        MaterialButton applyButton = view.findViewById(R.id.add_button);
        TextView couponLabel = view.findViewById(R.id.label);
        LinearLayout loadingLayout = view.findViewById(R.id.loading_layout);

        RecyclerView couponList = view.findViewById(R.id.list);
        couponList.setLayoutManager(new LinearLayoutManager(activity));
        couponList.setItemAnimator(new DefaultItemAnimator());

        CouponAdapter adapter = new CouponAdapter();
        couponList.setAdapter(adapter);

        sheet.setCancelable(true);
        sheet.setContentView(view);

        // Closing the sheet by any route (the close icon, a list tap, the apply button or a
        // cancel) re-runs startCheckout on this instance with the updated coupon. The listener
        // removes itself first, so later dismissals of the shared dialog by other steps do not
        // loop back here.
        sheet.setOnDismissListener(dlg -> {
            sheet.setOnDismissListener(null);
            startCheckout();
        });

        // Handlers and the coupon request are set up only once the dialog is shown, so the peek
        // height can use the view's laid-out height.
        sheet.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }

            toolbar.setNavigationOnClickListener(view1 -> sheet.dismiss());

            adapter.setClickListener(position -> {
                coupon = adapter.getItem(position);
                sheet.dismiss();
            });

            // Non-empty text keeps the current coupon if its code is the same. Otherwise it builds
            // a manual coupon with an empty note, and placeOrder then sends an empty
            // coupon_ref_id. Empty text clears the coupon.
            applyButton.setOnClickListener(view1 -> {
                String text = couponInput.getText().toString();
                if (!text.isEmpty()) {
                    if (coupon == null || !coupon.getValue().equals(text)) {
                        coupon = new CouponItem()
                                .setValue(couponInput.getText().toString())
                                .setNote("")
                                .setSubtitle("")
                                .setTitle("")
                                .setHighlighted(true);
                    }
                } else {
                    coupon = null;
                }
                sheet.dismiss();
            });

            // Describes the current order to the coupon request. Unset values go as empty strings
            // and a zero quantity as 1, the same defaults placeOrder uses.
            Map params = api.buildRequestParams();
            params.put("requests[coupon][product]", String.valueOf(product.getCode()));
            params.put("requests[coupon][provider_id]", String.valueOf(product.getProviderId()));
            params.put("requests[coupon][voucher_id]", String.valueOf(product.getVoucherId()));
            params.put("requests[coupon][phone_number]", phone == null ? "" : phone);
            params.put("requests[coupon][customer_id]", customerId == null || customerId.isEmpty() ? "" : customerId);
            params.put("requests[coupon][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));
            params.put("requests[coupon][courier]", courier == null ? "" : courier.getStreet());
            params.put("requests[coupon][payment]", paymentMethod == null ? "" : paymentMethod);

            new HttpRequester(activity).request(api.buildApiUrl("get"), params,
                    new HttpRequester.ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // Ignores a response that arrives after the user has already closed
                            // the sheet.
                            if (!((BottomSheetDialog) dialog).isShowing()) return;
                            try {
                                JSONObject json = new JSONObject(response);

                                loadingLayout.setVisibility(View.GONE);

                                // Coupons are listed only when both the outer and the nested
                                // success flags are true. Each result's code becomes the value and
                                // its ref_id the note, which are the two fields placeOrder sends;
                                // enabled sets the highlight.
                                if (json.getBoolean("success")) {
                                    if (json.has("coupon")) {
                                        json = json.getJSONObject("coupon");
                                        if (json.getBoolean("success")) {
                                            JSONArray array = json.getJSONArray("results");
                                            if (array.length() > 0) {
                                                couponLabel.setVisibility(View.VISIBLE);
                                                for (int i = 0; i < array.length(); i++) {
                                                    JSONObject coupon = array.getJSONObject(i);
                                                    adapter.addItem(new CouponItem()
                                                            .setValue(coupon.getString("code"))
                                                            .setNote(coupon.getString("ref_id"))
                                                            .setSubtitle(coupon.getString("name"))
                                                            .setTitle(coupon.getString("description"))
                                                            .setHighlighted(coupon.getBoolean("enabled")));
                                                }
                                            }
                                        }
                                    } else {
                                        if (((BottomSheetDialog) dialog).isShowing()) {
                                            loadingLayout.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                loadingLayout.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            if (((BottomSheetDialog) dialog).isShowing()) {
                                loadingLayout.setVisibility(View.GONE);
                            }
                        }
                    });
        });
    }

    /**
     * Shown when a product that needs shipping has no saved address. It hides the list, shows the
     * empty-state container and offers a button that opens ShippingAddressActivity in add mode.
     * Closing this sheet does not restart the flow.
     */
    private void showAddAddressSheet() {
        View view = View.inflate(activity, R.layout.sheet_address_list, null);

        view.findViewById(R.id.container).setVisibility(View.VISIBLE);
        view.findViewById(R.id.list).setVisibility(View.GONE);

        view.findViewById(R.id.icon).setOnClickListener((v) -> {
            sheet.dismiss();
        });

        view.findViewById(R.id.add_button).setOnClickListener(v -> {
            sheet.dismiss();
            activity.startActivity(new Intent(activity, ShippingAddressActivity.class)
                    .putExtra("add", true));
        });

        sheet.setContentView(view);

        sheet.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }
        });
    }

    /**
     * Starts a fresh checkout for a product returned by a finished transaction, carrying over
     * phone, customer id and callback. The prefilled data is the billing_details array when it has
     * entries, else the sn string when non-empty, else null. getString throws if sn is missing,
     * and the caller's catch then opens the transaction details instead.
     */
    private void launchPpobCheckout(JSONObject transactionResponse, PpobProduct ppobProduct) throws JSONException {
        CheckoutSheet newSheet = new CheckoutSheet(activity);
        newSheet.setProduct(ppobProduct);

        if (transactionResponse.has("billing_details")) {
            newSheet.setPrefilledData(transactionResponse.getJSONArray("billing_details").length() > 0
                    ? transactionResponse.getJSONArray("billing_details")
                    : null);
        } else {
            newSheet.setPrefilledData(!transactionResponse.getString("sn").isEmpty()
                    ? transactionResponse.getString("sn")
                    : null);
        }

        newSheet.setPhone(phone);

        if (customerId != null) {
            newSheet.setCustomerId(customerId);
        }

        if (callback != null) {
            newSheet.setCallback(callback);
        }

        newSheet.startCheckout();
    }

    /**
     * Builds the final step: product and contact summary, optional description, shipping rows,
     * status panel, price, payment method and pay button. Its content reflects this instance's
     * state at build time; later changes go through restartCheckout to a new sheet.
     */
    private void showPaymentSheet() {
        if (voucherConfig.isExpanded()) {
            // Normalised once here, so both the phone shown and the phone later sent by placeOrder
            // are the normalised form.
            phone = api.normalizePhone(phone);
        }

        View view = View.inflate(activity, R.layout.sheet_transaction_detail, null);
        ((TextView) view.findViewById(R.id.label)).setText(R.string.payment_details);

        view.findViewById(R.id.close_button).setOnClickListener(v -> sheet.dismiss());

        if (favoriteListener != null) {
            ImageButton favButton = view.findViewById(R.id.favorite_button);

            // The product counts as a favorite when the favorites table has any row with its
            // voucher_id.
            try (SQLiteOpenHelper dbHelper = new AddressDatabaseHelper(activity)) {
                favorite = DatabaseUtils.queryNumEntries(
                        dbHelper.getReadableDatabase(),
                        "favorites",
                        "voucher_id=" + product.getVoucherId(),
                        null) != 0L;
            }

            if (favorite) {
                favButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite));
            }

            favButton.setVisibility(View.VISIBLE);
            // Toggles between deleting the product's favorites rows and inserting one row with
            // product, provider and voucher ids. It updates the icon and shows a toast, then
            // notifies the listener with the new state.
            favButton.setOnClickListener(v -> {
                if (favorite) {
                    favorite = false;
                    try (SQLiteOpenHelper dbHelper = new AddressDatabaseHelper(activity)) {
                        dbHelper.getReadableDatabase().delete(
                                "favorites",
                                "voucher_id=" + product.getVoucherId(),
                                null);
                    }
                    favButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_border));
                    ToastHelper.make(activity, activity.getString(R.string.remove_favorite),
                            Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
                } else {
                    favorite = true;
                    ContentValues values = new ContentValues();
                    values.put("product_id", product.getCode());
                    values.put("provider_id", product.getProviderId());
                    values.put("voucher_id", product.getVoucherId());

                    try (SQLiteOpenHelper dbHelper = new AddressDatabaseHelper(activity)) {
                        dbHelper.getReadableDatabase().insert("favorites", null, values);
                    }

                    favButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite));
                    ToastHelper.make(activity, activity.getString(R.string.add_favorite),
                            Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
                }
                favoriteListener.onFavoriteChanged(product.getVoucherId(), favorite);
            });
        }

        ImageView iconView = view.findViewById(R.id.voucher_icon);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        } else {
            iconView.setVisibility(View.GONE);
        }

        TextView productLabel = view.findViewById(R.id.product_value);
        TextView productValue = view.findViewById(R.id.value);
        TextView nameLabel = view.findViewById(R.id.balance_label);
        TextView priceValue = view.findViewById(R.id.balance_value);
        TextView customerIdValue = view.findViewById(R.id.customer_id_text);
        TextView phoneValue = view.findViewById(R.id.phone_text);

        productLabel.setText(voucherConfig.getTitle());
        ((TextView) view.findViewById(R.id.phone_value)).setText(voucherConfig.getUrl());
        productValue.setText(product.getName());
        ((TextView) view.findViewById(R.id.product_label)).setText(voucherConfig.getSubtitle());
        nameLabel.setText(product.getLabel());

        // A description is shown only when AppManager returns a non-empty one for this product and
        // voucher.
        String description = api.getVoucherDescription(product.getCode(), product.getVoucherId());
        if (description != null && !description.isEmpty()) {
            WebView webView = view.findViewById(R.id.web);
            // Any link tapped in the description closes the checkout and is passed to
            // AppManager.handleUrl. Returning true stops the WebView from loading the link itself.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    sheet.dismiss();
                    api.handleUrl(url);
                    return true;
                }
            });
            api.loadHtml(activity, webView, description, null);
            view.findViewById(R.id.description_container).setVisibility(View.VISIBLE);
        }

        // A shipping address reaches this sheet through courier selection, which sets courier
        // before restartCheckout, so the courier rows can be filled. The price row then shows the
        // courier's payment_amount_str instead of the product price.
        if (shippingAddress != null) {
            ((TextView) view.findViewById(R.id.recipient_name)).setText(shippingAddress.getName());
            ((TextView) view.findViewById(R.id.recipient_phone)).setText(shippingAddress.getPhone());

            String addressText = shippingAddress.getAddress() + " " +
                    shippingAddress.getCity() + " - " +
                    shippingAddress.getProvince() + " " +
                    shippingAddress.getPostalCode();
            ((TextView) view.findViewById(R.id.recipient_address)).setText(addressText);

            ((TextView) view.findViewById(R.id.region)).setText(courier.getCity());
            ((TextView) view.findViewById(R.id.district)).setText(courier.getRegion());
            ((TextView) view.findViewById(R.id.eta)).setText(courier.getDistrict().substring(5));
            ((TextView) view.findViewById(R.id.product_price)).setText(courier.getNote());
        } else {
            view.findViewById(R.id.address_container).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.product_price)).setText(product.getPriceText());
        }

        ListRow checker = null;
        PaymentStatusPanel statusPanel = null;

        // Only type 0 products can show the status panel and the customer id and phone rows; for
        // other types both rows are hidden.
        if (product.getType() == 0) {
            checker = api.findChecker(product.getProviderId(), product.getVoucherId());

            // Three cases, in this order. Prefilled data is displayed without a request; a
            // configured checker is started at once; with neither, a default request keyed
            // customer_id is built, which runs below only if the product supplies a secondary
            // number or phone checker id.
            if (response != null) {
                statusPanel = new PaymentStatusPanel(activity, view, checker);
                statusPanel.showResult(response);
            } else if (checker != null) {
                statusPanel = new PaymentStatusPanel(activity, view, checker);
                statusPanel.start(customerId, phone);
            } else {
                checker = new ListRow();
                checker.setCount(product.getProviderId());
                checker.setPosition(product.getVoucherId());
                checker.setTag("");
                checker.setTitle("customer_id");
            }

            // A caption means the product takes a customer id. Its row is shown, and if no panel
            // is running yet, the product's secondary number becomes the request subtitle and a
            // check starts.
            if (voucherConfig.getCaption() != null) {
                customerIdValue.setText(customerId);
                ((TextView) view.findViewById(R.id.name_label)).setText(voucherConfig.getCaption());

                if (statusPanel == null) {
                    if (checker != null && product.getSecondaryNumber() != null) {
                        checker.setSubtitle(product.getSecondaryNumber());
                        statusPanel = new PaymentStatusPanel(activity, view, checker);
                        statusPanel.start(customerId, phone);
                    }
                }
            } else {
                ((LinearLayout) customerIdValue.getParent().getParent()).setVisibility(View.GONE);
            }

            // isBold means the product takes a phone. Its row is shown, and a phone checker id can
            // start a check when no panel is running yet; that panel is not stored in statusPanel.
            if (voucherConfig.isBold()) {
                phoneValue.setText(phone);
                if (statusPanel == null) {
                    if (checker != null && product.getPhoneCheckerId() != null) {
                        checker.setSubtitle(product.getPhoneCheckerId());
                        new PaymentStatusPanel(activity, view, checker).start(customerId, phone);
                    }
                }
            } else {
                ((LinearLayout) phoneValue.getParent().getParent()).setVisibility(View.GONE);
            }
        } else {
            ((LinearLayout) customerIdValue.getParent().getParent()).setVisibility(View.GONE);
            ((LinearLayout) phoneValue.getParent().getParent()).setVisibility(View.GONE);
        }

        // Shows the calculation when more than one item is ordered. For example, a price of 5000
        // and a quantity of 3 shows formatCurrency(5000) x 3 = formatCurrency(15000). A quantity
        // of 0 or 1 shows the product's own price text.
        if (quantity > 1) {
            priceValue.setText(
                    api.formatCurrency(product.getPrice()) + " x " + quantity + " = " +
                            api.formatCurrency(product.getPrice() * quantity));
        } else {
            priceValue.setText(product.getPriceText());
        }

        ArrayList payments = api.getPayments();
        // With no configured payment methods, the order always pays by balance and the payment
        // label is hidden.
        if (payments.isEmpty()) {
            paymentMethod = "balance";
            view.findViewById(R.id.payment_label).setVisibility(View.GONE);
        } else {
            // One map holds both directions, code to name and name to code.
            // paymentMap.get("balance") therefore gives the display name of the method whose code
            // is balance, and that name can be compared with the enabled names.
            Map<String, String> paymentMap = new HashMap<>();
            ArrayList enabledPayments = new ArrayList();

            for (int i = 0; i < payments.size(); i++) {
                PaymentMethod payment = (PaymentMethod) payments.get(i);
                paymentMap.put(payment.getCode(), payment.getName());
                paymentMap.put(payment.getName(), payment.getCode());

                if (payment.isEnabled()) {
                    enabledPayments.add(payment.getName());
                }
            }

            // Each build of this sheet starts with balance. A choice made in the picker lasts only
            // for this instance and is not copied by restartCheckout.
            paymentMethod = "balance";
            TextView paymentLabel = view.findViewById(R.id.payment_label);
            paymentLabel.setText(paymentMap.get("balance"));

            // When balance is the only enabled method there is nothing to choose, so the label is
            // hidden and no picker is attached.
            if (enabledPayments.size() == 1 && ((String) enabledPayments.get(0)).equals(paymentMap.get("balance"))) {
                view.findViewById(R.id.payment_label).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.detail).setOnClickListener(v -> showPaymentMethodSheet(payments, paymentLabel));
            }
        }

        MaterialCheckBox pinCheckbox = view.findViewById(R.id.checkbox);
        TextInputEditText pinInput = view.findViewById(R.id.password);
        TextInputLayout pinLayout = (TextInputLayout) pinInput.getParent().getParent();
        MaterialButton payButton = view.findViewById(R.id.pay_button);

        // Enabled when every field the product asks for is filled: a phone if isBold is true, and
        // a customer id if there is a caption. For example, isBold true, phone empty and no
        // caption gives (false || false) && true, which is disabled. Types other than 0 are
        // enabled here; the status check below can still disable the button.
        payButton.setEnabled(((!phone.isEmpty() || !voucherConfig.isBold()) &&
                (voucherConfig.getCaption() == null || !customerId.isEmpty())) ||
                product.getType() != 0);

        // The button label is chosen by product-code prefix first, then by product-label prefix;
        // other products keep the layout's label.
        if (product.getCode().startsWith("rental") || product.getCode().startsWith("sewa")) {
            payButton.setText(R.string.pay_rental_now);
        } else if (product.getCode().startsWith("donasi")) {
            payButton.setText(R.string.donate_now);
        } else {
            if (product.getLabel().toLowerCase().startsWith("cek")) {
                payButton.setText(R.string.pay_now_ppob);
            } else if (product.getLabel().toLowerCase().startsWith("bayar")) {
                payButton.setText(R.string.pay_now_emoney);
            }
        }

        // With the checkbox unchecked, the order goes out with an empty second argument. With it
        // checked, the text field must hold at least 8 characters, and its text becomes the second
        // argument of placeOrder, sent as sms_notification.
        payButton.setOnClickListener(v -> {
            if (!pinCheckbox.isChecked()) {
                placeOrder(product.getVoucherId(), "");
                return;
            }

            if (pinInput.getText() == null) {
                pinLayout.setError(activity.getString(R.string.pin_invalid));
                pinLayout.setErrorEnabled(true);
            } else if (pinInput.getText().toString().length() < 8) {
                pinLayout.setError(activity.getString(R.string.pin_invalid));
                pinLayout.setErrorEnabled(true);
            } else {
                placeOrder(product.getVoucherId(), pinInput.getText().toString());
            }
        });

        // Runs after the label and enable logic, so an unavailable product always ends up disabled
        // and showing the unavailable text.
        if (product.getStatus() != 1) {
            payButton.setText(activity.getString(R.string.unavailable));
            payButton.setEnabled(false);
        }

        sheet.setContentView(view);

        sheet.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }
        });
    }

    /**
     * Asks for the customer id (shown when there is a caption) and the phone (shown when isBold is
     * true). Both the IME done action and the next button validate the input and then restart the
     * flow with the entered values.
     */
    private void showContactSheet() {
        View view = View.inflate(activity, R.layout.sheet_contact, null);

        TextInputEditText nameInput = view.findViewById(R.id.customer_id_text);
        TextInputLayout nameLayout = (TextInputLayout) nameInput.getParent().getParent();

        if (voucherConfig.getCaption() != null) {
            nameLayout.setHint(voucherConfig.getCaption());
            nameLayout.setVisibility(View.VISIBLE);
            if (endIcon != null) {
                nameLayout.setEndIconDrawable(endIcon);
            }
            nameLayout.setEndIconTintList(
                    AppCompatResources.getColorStateList(activity, R.color.md_teal_300));
            nameInput.requestFocus();
        }

        // The second field (emailInput) supplies the value stored in phone. It is hidden when
        // isBold is false, in which case the customer id field gets a done action.
        TextInputEditText emailInput = view.findViewById(R.id.phone_text);
        TextInputLayout emailLayout = (TextInputLayout) emailInput.getParent().getParent();

        if (!voucherConfig.isBold()) {
            emailLayout.setVisibility(View.GONE);
            if (voucherConfig.getCaption() != null) {
                nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else {
            if (!nameInput.isFocused()) {
                emailInput.requestFocus();
            }
        }

        // The end icons are delegated to the callback, with the input field passed in, so the
        // callback can fill the field itself.
        if (callback != null) {
            nameLayout.setEndIconOnClickListener(v -> callback.onNameIconClick(nameInput));
            emailLayout.setEndIconOnClickListener(v -> callback.onEmailIconClick(emailInput));
        }

        if (name != null) {
            nameInput.setText(name);
            nameInput.setSelection(name.length());
        }

        if (email != null) {
            emailInput.setText(email);
            emailInput.setSelection(email.length());
        }

        // Checks the customer id first, then the phone, and only the first missing field gets an
        // error. On success the values are stored and restartCheckout builds a new sheet, where
        // startCheckout now passes this step. Returning false leaves the IME's default handling in
        // place.
        emailInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                CharSequence name = nameInput.getText();
                CharSequence email = emailInput.getText();

                if (voucherConfig.getCaption() != null && (name == null || name.length() == 0)) {
                    nameLayout.setError(activity.getString(R.string.required_param_empty)
                            .replace("{FIELD}", voucherConfig.getCaption()));
                } else if (voucherConfig.isBold() && (email == null || email.length() == 0)) {
                    emailLayout.setError(activity.getString(R.string.required_param_empty)
                            .replace("{FIELD}", activity.getString(R.string.phone_hint)));
                    emailLayout.setErrorEnabled(true);
                } else {
                    if (voucherConfig.isBold()) {
                        this.phone = email == null ? "" : email.toString();
                    }
                    if (name != null) {
                        this.customerId = name.toString();
                    }
                    restartCheckout();
                }
            }
            return false;
        });

        FloatingActionButton nextButton = view.findViewById(R.id.next_button);
        nextButton.setColorFilter(Color.WHITE);

        // Hides the floating next button while the keyboard is open, when the IME action takes its
        // place, and shows it again once the keyboard closes.
        KeyboardVisibilityEvent.setEventListener(activity, isKeyboardOpen -> {
            if (isKeyboardOpen) {
                nextButton.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }
        });

        // Repeats the same checks as the IME action above, so either path leads to the same
        // result.
        nextButton.setOnClickListener(v -> {
            CharSequence name = nameInput.getText();
            CharSequence email = emailInput.getText();

            if (voucherConfig.getCaption() != null && (name == null || name.length() == 0)) {
                nameLayout.setError(activity.getString(R.string.required_param_empty)
                        .replace("{FIELD}", voucherConfig.getCaption()));
            } else if (voucherConfig.isBold() && (email == null || email.length() == 0)) {
                emailLayout.setError(activity.getString(R.string.required_param_empty)
                        .replace("{FIELD}", activity.getString(R.string.phone_hint)));
                emailLayout.setErrorEnabled(true);
            } else {
                if (voucherConfig.isBold()) {
                    this.phone = email == null ? "" : email.toString();
                }
                if (name != null) {
                    this.customerId = name.toString();
                }
                restartCheckout();
            }
        });

        sheet.setContentView(view);

        sheet.setOnShowListener(dialog -> {
            BottomSheetDialog bsd = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bsd.findViewById(R.id.design_bottom_sheet);

            // Resizes the window for the keyboard and asks for it to be visible when the sheet
            // opens, so the inputs are not covered.
            if (bsd.getWindow() != null) {
                bsd.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }
        });
    }

    /**
     * Adds the entered PIN to the parameters and calls submitRequest again, whose pin check now
     * passes, so the order goes to requestOrder. Cancelling only closes the dialog, and no order
     * is sent.
     */
    private void requestPin(final Map orderParams) {
        new PinInputDialog(activity).setListener(new PinInputDialog.PinListener() {
            @Override
            public void onCancel(PinInputDialog dialog) {
                dialog.dismissDialog();
            }

            @Override
            public void onComplete(PinInputDialog dialog, String pin) {
                dialog.dismissDialog();
                orderParams.put("pin", pin);
                submitRequest(orderParams);
            }
        }).show();
    }

    /**
     * Collects a quantity between the product's minimum and maximum, pre-filled with the minimum.
     * A valid value is stored and the flow restarts, and startCheckout's range check then moves
     * past this step.
     */
    private void showQuantitySheet() {
        View view = View.inflate(activity, R.layout.sheet_quantity, null);
        TextInputEditText quantityInput = view.findViewById(R.id.quantity_text);
        quantityInput.setText(String.valueOf(product.getMinQuantity()));
        quantityInput.setSelection(1);

        TextInputLayout quantityLayout = (TextInputLayout) quantityInput.getParent().getParent();
        // One message serves both the empty and the out-of-range case, with {MIN} and {MAX} filled
        // from the product.
        String error = activity.getString(R.string.quantity_between_error)
                .replace("{MIN}", String.valueOf(product.getMinQuantity()))
                .replace("{MAX}", String.valueOf(product.getMaxQuantity()));

        quantityInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                CharSequence quantity = quantityInput.getText();
                if (quantity == null || quantity.length() == 0) {
                    quantityLayout.setError(error);
                    quantityLayout.setErrorEnabled(true);
                } else {
                    // For example, with a minimum of 1 and a maximum of 5, an input of 7 sets the
                    // error and keeps the sheet open, while 3 is stored and restarts the flow.
                    int qty = Integer.parseInt(quantity.toString());
                    if (qty < product.getMinQuantity() || qty > product.getMaxQuantity()) {
                        quantityLayout.setError(error);
                        quantityLayout.setErrorEnabled(true);
                    } else {
                        this.quantity = qty;
                        restartCheckout();
                    }
                }
            }
            return false;
        });

        FloatingActionButton nextButton = view.findViewById(R.id.next_button);
        nextButton.setColorFilter(Color.WHITE);

        KeyboardVisibilityEvent.setEventListener(activity, isKeyboardOpen -> {
            if (isKeyboardOpen) {
                nextButton.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }
        });

        nextButton.setOnClickListener(v -> {
            CharSequence quantity = quantityInput.getText();
            if (quantity == null || quantity.length() == 0) {
                quantityLayout.setError(error);
                quantityLayout.setErrorEnabled(true);
            } else {
                // Same checks as the IME action above.
                int qty = Integer.parseInt(quantity.toString());
                if (qty < product.getMinQuantity() || qty > product.getMaxQuantity()) {
                    quantityLayout.setError(error);
                    quantityLayout.setErrorEnabled(true);
                } else {
                    this.quantity = qty;
                    restartCheckout();
                }
            }
        });

        sheet.setContentView(view);

        sheet.setOnShowListener(dialog -> {
            BottomSheetDialog bsd = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bsd.findViewById(R.id.design_bottom_sheet);

            if (bsd.getWindow() != null) {
                bsd.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }
        });
    }

    /**
     * Lists the saved shipping addresses. Choosing one stores it on this instance and requests
     * shipping costs, which continue into the courier picker.
     */
    private void showAddressListSheet() {
        View view = View.inflate(activity, R.layout.sheet_address_list, null);
        RecyclerView addressList = view.findViewById(R.id.list);
        ArrayList addresses = new ArrayList();

        try (SQLiteOpenHelper dbHelper = new AddressDatabaseHelper(activity)) {
            // Newest addresses come first, because rows are ordered by id descending.
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select * from shipping_address order by id desc", null);
            int count = cursor.getCount();
            cursor.moveToFirst();

            // Reads exactly getCount rows. With an empty table the loop does not run and the list
            // stays empty.
            for (int i = 0; i < count; i++) {
                Address2 address = new Address2();
                address.setId(cursor.getInt(cursor.getColumnIndex("id")));
                address.setName(cursor.getString(cursor.getColumnIndex("name")));
                address.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                address.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
                address.setProvince(cursor.getString(cursor.getColumnIndex("province")));
                address.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
                address.setCity(cursor.getString(cursor.getColumnIndex("city")));
                address.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
                address.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                addresses.add(address);
                cursor.moveToNext();
            }
            cursor.close();
        }

        addressList.setLayoutManager(new LinearLayoutManager(activity));
        addressList.setItemAnimator(new DefaultItemAnimator());
        addressList.setAdapter(
                new RecyclerView.Adapter<AddressViewHolder>() {
                    // The divider view is shown only on the first row and hidden on all others.
                    public void bindAddress(AddressViewHolder holder, final int position) {
                        if (position == 0) {
                            holder.root.setVisibility(View.VISIBLE);
                        } else {
                            holder.root.setVisibility(View.GONE);
                        }

                        holder.title.setText(((Address2) addresses.get(position)).getName());
                        holder.subtitle.setText(((Address2) addresses.get(position)).getPhone());

                        final Address2 address = (Address2) addresses.get(position);
                        String addressText = address.getAddress() + ", " + address.getCity() + ", " +
                                address.getProvince() + " " + address.getPostalCode();
                        holder.detail.setText(addressText);

                        // Sets shippingAddress before requestShippingCosts, which reads it to
                        // build its request.
                        holder.itemView.setOnClickListener(v -> {
                            shippingAddress = address;
                            sheet.dismiss();
                            requestShippingCosts();
                        });
                    }

                    @Override
                    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View itemView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.listview_shipping_address, parent, false);
                        return new AddressViewHolder(itemView);
                    }

                    @Override
                    public int getItemCount() {
                        return addresses.size();
                    }

                    @Override
                    public void onBindViewHolder(AddressViewHolder holder, int position) {
                        bindAddress(holder, position);
                    }
                });

        view.findViewById(R.id.icon).setOnClickListener(v -> sheet.dismiss());
        view.findViewById(R.id.add_button).setOnClickListener(v -> {
            sheet.dismiss();
            activity.startActivity(new Intent(activity, ShippingAddressActivity.class)
                    .putExtra("add", true));
        });

        sheet.setContentView(view);
        sheet.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }
        });
    }

    /**
     * Needs shippingAddress to be set. Posts its province, city and postal code with the voucher
     * and quantity, and opens the courier picker with the results. A false outer or nested success
     * flag, or a parse failure, goes to showError; the blocking dialog is closed before either
     * outcome.
     */
    final void requestShippingCosts() {
        final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.calculating_shipping))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        Map params = api.buildRequestParams();
        params.put("requests[shipping_costs][voucher_id]", String.valueOf(product.getVoucherId()));
        params.put("requests[shipping_costs][province_id]", String.valueOf(shippingAddress.getProvinceId()));
        params.put("requests[shipping_costs][city_id]", String.valueOf(shippingAddress.getCityId()));
        params.put("requests[shipping_costs][postal_code]", shippingAddress.getPostalCode());
        params.put("requests[shipping_costs][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));

        new HttpRequester(activity).request(api.buildApiUrl("get"), params,
                new HttpRequester.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        loadingDialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getBoolean("success")) {
                                json = json.getJSONObject("shipping_costs");
                                if (json.getBoolean("success")) {
                                    showCourierSheet(json.getJSONArray("results"));
                                } else {
                                    showError(json.getString("message"));
                                }
                            } else {
                                showError(json.getString("message"));
                            }
                        } catch (JSONException e) {
                            showError(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        loadingDialog.dismiss();
                        showError(error);
                    }
                });
    }

    // Polls the transaction details until it is no longer in process or the poll window runs out.
    private void pollTransaction(final HttpRequester requester, final int transactionId) {
        // Checks each response in a fixed order: no active run, a failed fetch, a non-inquiry
        // transaction, a returned product, product choices, a finished transaction, elapsed time.
        // Every failure or end case goes to openTransactionDetails, which stops the timer and
        // closes the loading dialog.
        api.fetchTransactionDetails(requester, transactionId, new HttpRequester.ResponseCallback() {
            public void onSuccess(String response) {
                // pollSeconds is still 0 only if no poll run has been started. In that case the
                // details open without response data.
                if (pollSeconds == 0) {
                    openTransactionDetails(transactionId, null);
                    return;
                }

                try {
                    JSONObject json = new JSONObject(response);
                    json = json.getJSONObject("transaction_details");

                    if (!json.getBoolean("success")) {
                        openTransactionDetails(transactionId, response);
                        return;
                    }

                    JSONObject results = json.getJSONObject("results");

                    // Only transactions flagged as is_inquiry_product or is_ppob_cek go on to the
                    // product, choices and in-process checks. Any other successful fetch opens the
                    // details at once with the full response.
                    boolean isPpob = (results.has("is_inquiry_product") && results.getBoolean("is_inquiry_product")) ||
                            (results.has("is_ppob_cek") && results.getBoolean("is_ppob_cek"));

                    if (!isPpob) {
                        openTransactionDetails(transactionId, response);
                        return;
                    }

                    // A returned product starts a new checkout for it, prefilled from these
                    // results. These two branches close the loading dialog themselves and skip
                    // openTransactionDetails.
                    if (results.has("ppob_product")) {
                        loadingDialog.dismiss();
                        PpobProduct ppobProduct = PpobProduct.fromJson(activity,
                                results.getJSONObject("ppob_product"));
                        launchPpobCheckout(results, ppobProduct);
                        return;
                    }

                    // Product choices open a TransactionSheet for the transaction id only when the
                    // items array has at least one entry. An empty array falls through to the
                    // in-process check.
                    if (results.has("product_choices")) {
                        JSONObject productChoices = results.getJSONObject("product_choices");
                        if (productChoices.getJSONArray("items").length() > 0) {
                            loadingDialog.dismiss();
                            TransactionSheet choiceSheet = new TransactionSheet(activity,
                                    results.getInt("id"), productChoices);
                            choiceSheet.buildSheet();
                            return;
                        }
                    }

                    if (!results.getBoolean("is_in_process")) {
                        openTransactionDetails(transactionId, response);
                        return;
                    }

                    // The timer starts pollSeconds at 1 and its first tick fires immediately, so
                    // it reaches maxPolls (10) after about 8 seconds. The details then open with
                    // the last response, even though the transaction is still in process.
                    if (pollSeconds >= maxPolls) {
                        if (pollTimer != null) {
                            pollTimer.cancel();
                            pollTimer.purge();
                            pollTimer = null;
                        }
                        openTransactionDetails(transactionId, response);
                        return;
                    }

                    // There is no delay between fetches. The next request goes out as soon as this
                    // response is handled, and only the elapsed-time check above ends the loop
                    // while the transaction stays in process.
                    pollTransaction(requester, transactionId);

                } catch (JSONException e) {
                    openTransactionDetails(transactionId, null);
                }
            }

            public void onError(String error) {
                openTransactionDetails(transactionId, null);
            }
        });
    }

    /**
     * Ends polling and the loading state, then closes the sheet. With a callback, the id and
     * response go to onTransactionDone. Without one, TransactionDetailsActivity opens with the id
     * and any response data, and the current activity finishes.
     */
    private void openTransactionDetails(int transactionId, String response) {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (callback != null) {
            sheet.dismiss();
            callback.onTransactionDone(transactionId, response);
        } else {
            sheet.dismiss();
            Intent intent = new Intent(activity, TransactionDetailsActivity.class);
            intent.putExtra("id", transactionId);
            if (response != null) {
                intent.putExtra("data", response);
            }
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Closes the current sheet and runs startCheckout on a new instance that carries the collected
     * state. The new instance decides the next step from that state.
     */
    final void restartCheckout() {
        if (sheet.isShowing()) {
            sheet.dismiss();
        }

        // Only quantity, product, customer id, phone, icon, courier, shipping address and callback
        // carry over. Coupon, name, email, end icon, prefilled data, favorite listener, skip flag
        // and payment choice start from their defaults in the new instance.
        CheckoutSheet newSheet = new CheckoutSheet(activity);
        newSheet.setQuantity(quantity);
        newSheet.setProduct(product);
        newSheet.setCustomerId(customerId);
        newSheet.setPhone(phone);
        newSheet.setIcon(icon);
        newSheet.setCourier(courier);
        newSheet.setShippingAddress(shippingAddress);
        newSheet.setCallback(callback);

        newSheet.startCheckout();
    }

    /**
     * Turns the shipping-cost results into Address objects and shows them in a cancelable dialog
     * over the sheet. Picking one stores it as courier and restarts the flow toward the payment
     * sheet.
     */
    private void showCourierSheet(JSONArray couriersJson) {
        String etaFormat = activity.getResources().getString(R.string.vendor_eta);
        ArrayList couriers = new ArrayList();

        // Entries are read in order. A parse failure stops the loop, and the couriers read before
        // the failing entry are still listed.
        try {
            for (int i = 0; i < couriersJson.length(); i++) {
                JSONObject courierJson = couriersJson.getJSONObject(i);
                Address courier = new Address();
                // The courier id goes into street, which placeOrder sends as shipping[courier_id].
                // The name goes into city, the cost into postalCode and region, and the payment
                // amount into floor and note, which the payment sheet reads back.
                courier.setStreet(courierJson.getString("id"));
                courier.setCity(courierJson.getString("name"));
                courier.setPostalCode(courierJson.getInt("cost"));
                courier.setRegion(courierJson.getString("cost_str"));
                // The vendor_eta string has its {EST} placeholder replaced with the etd value from
                // the response.
                courier.setDistrict(etaFormat.replace("{EST}", courierJson.getString("etd")));
                courier.setFloor(courierJson.getInt("payment_amount"));
                courier.setNote(courierJson.getString("payment_amount_str"));
                couriers.add(courier);
            }
        } catch (JSONException ignored) {
        }

        View view = View.inflate(activity, R.layout.sheet_vendor_list, null);
        RecyclerView courierList = view.findViewById(R.id.list);
        courierList.setLayoutManager(new LinearLayoutManager(activity));
        courierList.setItemAnimator(new DefaultItemAnimator());
        courierList.setAdapter(
                new RecyclerView.Adapter<CourierViewHolder>() {
                    public void bindCourier(CourierViewHolder holder, final int position) {
                        // Same divider rule as the address list: visible only on the first row.
                        if (position == 0) {
                            holder.root.setVisibility(View.VISIBLE);
                        } else {
                            holder.root.setVisibility(View.GONE);
                        }

                        holder.courierName.setText(((Address) couriers.get(position)).getCity());
                        holder.price.setText(((Address) couriers.get(position)).getDistrict());
                        holder.eta.setText(((Address) couriers.get(position)).getRegion());

                        // Dismisses the picker first, then restarts the flow. The new instance has
                        // both shipping address and courier set, so startCheckout goes to the
                        // payment sheet.
                        holder.itemView.setOnClickListener(v -> {
                            alertDialog.dismiss();
                            courier = (Address) couriers.get(position);
                            restartCheckout();
                        });
                    }

                    @Override
                    public CourierViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View itemView = LayoutInflater.from(activity)
                                .inflate(R.layout.listview_vendor, parent, false);
                        return new CourierViewHolder(itemView);
                    }

                    @Override
                    public int getItemCount() {
                        return couriers.size();
                    }

                    @Override
                    public void onBindViewHolder(CourierViewHolder holder, int position) {
                        bindCourier(holder, position);
                    }
                });

        // Shown as a separate dialog over the bottom sheet and stored in alertDialog, which the
        // row click handler dismisses.
        ThemedAlertBuilder builder = new ThemedAlertBuilder(activity);
        builder.setCancelable(true);
        builder.setView(view);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows every configured method. Disabled ones are greyed, get the check icon and cannot be
     * tapped; picking an enabled one updates paymentMethod and the payment sheet's label without
     * restarting the flow.
     */
    private void showPaymentMethodSheet(final ArrayList methods, final TextView label) {
        View view = View.inflate(activity, R.layout.sheet_payment_method, null);
        RecyclerView methodList = view.findViewById(R.id.list);
        methodList.setLayoutManager(new LinearLayoutManager(activity));
        methodList.setItemAnimator(new DefaultItemAnimator());
        methodList.setAdapter(
                new RecyclerView.Adapter<PaymentViewHolder>() {
                    public void bindPayment(PaymentViewHolder holder, final int position) {
                        if (position == 0) {
                            holder.root.setVisibility(View.VISIBLE);
                        } else {
                            holder.root.setVisibility(View.GONE);
                        }

                        holder.label.setText(((PaymentMethod) methods.get(position)).getName());

                        // Because rows are recycled, both branches set colour, icon and enabled
                        // state, so a reused row never keeps the look of a different method.
                        if (!((PaymentMethod) methods.get(position)).isEnabled()) {
                            holder.label.setTextColor(activity.getResources().getColor(R.color.gray_text));
                            holder.check.setVisibility(View.VISIBLE);
                            holder.itemView.setEnabled(false);
                        } else {
                            holder.label.setTextColor(activity.getResources().getColor(R.color.blue_grey_600));
                            holder.check.setVisibility(View.GONE);
                            holder.itemView.setEnabled(true);

                            holder.itemView.setOnClickListener(v -> {
                                alertDialog.dismiss();
                                paymentMethod = ((PaymentMethod) methods.get(position)).getCode();
                                label.setText(((PaymentMethod) methods.get(position)).getName());
                            });
                        }
                    }

                    @Override
                    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View itemView = LayoutInflater.from(activity)
                                .inflate(R.layout.listview_payment, parent, false);
                        return new PaymentViewHolder(itemView);
                    }

                    @Override
                    public int getItemCount() {
                        return methods.size();
                    }

                    @Override
                    public void onBindViewHolder(PaymentViewHolder holder, int position) {
                        bindPayment(holder, position);
                    }
                });

        ThemedAlertBuilder builder = new ThemedAlertBuilder(activity);
        builder.setCancelable(true);
        builder.setView(view);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Gathers the order parameters from this instance's state and hands them to postOrder. Any
     * shipping address, courier, coupon and payment choice are included.
     */
    private void placeOrder(int voucherId, String smsFlag) {
        Map<String, String> orderParams = api.buildRequestParams();
        // A voucher id of 0 falls back to the product's own voucher id.
        int orderVoucherId = (voucherId == 0) ? product.getVoucherId() : voucherId;
        orderParams.put("voucher_id", String.valueOf(orderVoucherId));

        if (customerId != null) {
            String customerValue = customerId;
            // When the voucher tag is "rp", every non-digit is removed from the customer id, for
            // example "12-34 5" becomes "12345". The footer applies the same rule to the phone
            // below.
            if (voucherConfig.getTag() != null && voucherConfig.getTag().equals("rp")) {
                customerValue = customerId.replaceAll("\\D", "");
            }
            orderParams.put("id_plgn", customerValue);
        } else {
            orderParams.put("id_plgn", "");
        }

        if (phone != null) {
            String phoneValue = phone;
            if (voucherConfig.getFooter() != null && voucherConfig.getFooter().equals("rp")) {
                phoneValue = phone.replaceAll("\\D", "");
            }
            orderParams.put("phone", phoneValue);
        } else {
            orderParams.put("phone", "");
        }

        // A quantity of 0 means none was chosen and is sent as 1.
        orderParams.put("quantity", quantity == 0 ? "1" : String.valueOf(quantity));
        orderParams.put("sms_notification", smsFlag);

        // The coupon code and its ref id are sent together; a coupon typed by hand has an empty
        // ref id.
        if (coupon != null) {
            orderParams.put("coupon_code", coupon.getValue());
            orderParams.put("coupon_ref_id", coupon.getNote());
        }

        // With a shipping address, its phone replaces the phone put in earlier.
        if (shippingAddress != null) {
            orderParams.put("phone", shippingAddress.getPhone());
            orderParams.put("shipping[name]", shippingAddress.getName());
            orderParams.put("shipping[phone]", shippingAddress.getPhone());
            orderParams.put("shipping[province_id]", String.valueOf(shippingAddress.getProvinceId()));
            orderParams.put("shipping[city_id]", String.valueOf(shippingAddress.getCityId()));
            orderParams.put("shipping[postal_code]", shippingAddress.getPostalCode());
            orderParams.put("shipping[address]", shippingAddress.getAddress());
        }

        if (courier != null) {
            orderParams.put("shipping[courier_id]", courier.getStreet());
        }

        orderParams.put("payment", paymentMethod == null ? "" : paymentMethod);

        postOrder(orderParams);
    }

    /**
     * With a callback, the parameters go to onOrderReady, which can continue through
     * submitRequest. Without one, they go straight to submitRequest.
     */
    private void postOrder(Map orderParams) {
        if (callback != null) {
            callback.onOrderReady(this, orderParams);
        } else {
            submitRequest(orderParams);
        }
    }

    /**
     * Adds the stored location, fills an empty phone from the stored user phone, and shows the
     * loading dialog. It registers the token receiver and posts the order; a successful order
     * starts transaction polling.
     */
    private void requestOrder(final Map orderParams) {
        orderParams.put("longitude", api.getPrefs().getString("longitude", ""));
        orderParams.put("latitude", api.getPrefs().getString("latitude", ""));
        orderParams.put("location_updated", String.valueOf(api.getPrefs().getLong("location_updated", 0)));

        String storedPhone = (String) orderParams.get("phone");
        // Only an empty string is replaced; a phone value of null is left as it is.
        if (storedPhone != null && storedPhone.isEmpty()) {
            orderParams.put("phone", api.getPrefs().getString("user_phone", ""));
        }

        // Reusing one dialog means a resubmission, after a token or a duplicate confirmation, does
        // not stack a second loading dialog.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.calculating_shipping))
                    .setCancelable(false)
                    .build();
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        // Registered only when none is held. Its listener captured the orderParams of this first
        // call, so a later token is added to those same parameters.
        if (tokenReceiver == null) {
            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast carrying a token adds it to the parameters and posts the order
                    // again. One without a token unregisters the receiver and ends the loading
                    // state.
                    if (intent.getStringExtra("token") != null) {
                        orderParams.put("token", intent.getStringExtra("token"));
                        postOrder(orderParams);
                    } else {
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;
                        loadingDialog.dismiss();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.w38s.TOKEN_RECEIVER");
            ReceiverCompat.registerReceiverCompat(activity, tokenReceiver, filter);
        }

        final HttpRequester requester = new HttpRequester(activity);

        requester.request(api.buildApiUrl("order"), orderParams,
                new HttpRequester.ResponseCallback() {
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = new JSONObject(response);

                            // Both success and status must be true. Either one false closes the
                            // loading dialog and passes the server message to showErrorOrConfirm,
                            // which may offer to resend.
                            if (!json.getBoolean("success")) {
                                loadingDialog.dismiss();
                                showErrorOrConfirm(orderParams, json.getString("message"));
                                return;
                            }

                            if (!json.getBoolean("status")) {
                                loadingDialog.dismiss();
                                showErrorOrConfirm(orderParams, json.getString("message"));
                                return;
                            }

                            // Records the customer id as a recent number, or the phone when the
                            // customer id is empty.
                            api.addRecentNumber(voucherConfig.getId(),
                                    ((String) orderParams.get("id_plgn")).isEmpty() ?
                                            (String) orderParams.get("phone") :
                                            (String) orderParams.get("id_plgn"));

                            sheet.dismiss();

                            // Starts the elapsed-time counter used by pollTransaction. pollSeconds
                            // is set to 1 before the first call so that pollTransaction does not
                            // read it as an inactive run.
                            pollSeconds = 1;
                            pollTimer = new Timer();
                            pollTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    pollSeconds++;
                                }
                            }, 0, 1000);

                            pollTransaction(requester, json.getJSONObject("results").getInt("id"));

                        } catch (JSONException e) {
                            loadingDialog.dismiss();
                            showError(e.getMessage());
                        }
                    }

                    // A failed request unregisters the token receiver and clears the field, so the
                    // next requestOrder call registers a fresh one.
                    public void onError(String error) {
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;
                        loadingDialog.dismiss();
                        showError(error);
                    }
                });
    }

    private void setCourier(Address courier) {
        this.courier = courier;
    }

    /**
     * Routes an error to the callback when one is set, and otherwise shows the error dialog.
     */
    private void showError(String error) {
        if (callback == null) {
            ErrorDialogs.showErrorDialog(activity, error, false);
        } else {
            callback.onError(error);
        }
    }

    /**
     * A server message containing the phrase "sudah pernah dilakukan pada" gets a yes/no prompt,
     * and yes adds confirm=1 and resends through requestOrder. A resent order already has the
     * confirm key, so a repeated message falls through to the normal error handling instead of
     * prompting again.
     */
    private void showErrorOrConfirm(final Map orderParams, String error) {
        if (error.toLowerCase().contains("sudah pernah dilakukan pada") &&
                !orderParams.containsKey("confirm")) {

            new ThemedAlertBuilder(activity)
                    .setCancelable(false)
                    .setTitle(R.string.duplicate_order)
                    .setMessage(error)
                    .setNegativeButton(R.string.no, (dialog, which) -> {
                    })
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        orderParams.put("confirm", "1");
                        requestOrder(orderParams);
                    })
                    .show();
        } else if (callback == null) {
            ErrorDialogs.showErrorDialog(activity, error, false);
        } else {
            callback.onError(error);
        }
    }

    private void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Checks in this order: product URL, coupon flag, missing saved address, quantity range,
     * contact fields, chosen address. For example, a minimum of 1 and a maximum of 5 with quantity
     * 0 shows the quantity sheet; after 3 is entered, the next instance passes the range check and
     * goes on to contact or payment.
     */
    public void startCheckout() {
        // A product with a URL leaves the checkout entirely. The URL is opened with voucher_id,
        // phone and customer_id appended after "?" or "&", and no sheet is shown.
        if (product.getUrl() != null && !product.getUrl().isEmpty()) {
            api.handleUrl(product.getUrl() +
                    (product.getUrl().contains("?") ? "&" : "?") +
                    "voucher_id=" + product.getVoucherId() +
                    "&phone=" + (phone == null ? "" : phone) +
                    "&customer_id=" + (customerId == null ? "" : customerId));
            return;
        }

        try (SQLiteOpenHelper dbHelper = new AddressDatabaseHelper(activity)) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            if (showCoupon) {
                showCoupon = false;
                showCouponSheet();
            } else if (product.getType() != 0 &&
                    DatabaseUtils.queryNumEntries(db, "shipping_address") == 0L) {
                showAddAddressSheet();
            } else if ((product.getMinQuantity() <= quantity &&
                    quantity <= product.getMaxQuantity()) ||
                    product.getMaxQuantity() <= 1) {

                // The contact sheet appears only for type 0 products that still lack a required
                // value: a phone when isBold is true, or a customer id when there is a caption.
                // setSkipDetails can bypass it.
                if (((phone.isEmpty() && voucherConfig.isBold()) ||
                        (voucherConfig.getCaption() != null && customerId.isEmpty())) &&
                        product.getType() == 0 && !skipDetails) {
                    showContactSheet();
                } else {
                    if (product.getType() != 0 && shippingAddress == null) {
                        showAddressListSheet();
                    } else {
                        showPaymentSheet();
                    }
                }
            } else {
                showQuantitySheet();
            }
        }

        // Each branch above only sets the content, and this call shows the shared dialog. After
        // the coupon sheet is dismissed, the re-run opens the same dialog again with the next
        // step.
        sheet.show();
    }

    public void dismissSheet() {
        if (sheet != null && sheet.isShowing()) {
            sheet.dismiss();
        }
    }

    /**
     * Public so a callback's onOrderReady can continue the order. When PIN transactions are
     * enabled and no pin is present, the PIN prompt comes first and calls back here with the pin
     * added.
     */
    public void submitRequest(Map orderParams) {
        if (api.isPinTrxEnabled() && !orderParams.containsKey("pin")) {
            requestPin(orderParams);
            return;
        }
        requestOrder(orderParams);
    }

    public void setPrefilledData(Object prefilledData) {
        this.response = prefilledData;
    }

    public void setCustomerId(String customerId) {
        // Null is stored as an empty string, so the isEmpty checks in startCheckout and the
        // payment sheet never see null.
        this.customerId = customerId == null ? "" : customerId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEndIcon(Drawable endIcon) {
        this.endIcon = endIcon;
    }

    public void setSkipDetails(boolean skipDetails) {
        this.skipDetails = skipDetails;
    }

    public void setFavoriteListener(FavoriteListener listener) {
        this.favoriteListener = listener;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setCallback(CheckoutCallback callback) {
        this.callback = callback;
    }

    /**
     * Values of three or more characters keep only their digits, for example "+62 812-3" becomes
     * "628123". Shorter values are kept unchanged, and null becomes an empty string.
     */
    public void setPhone(String phone) {
        if (phone != null && phone.length() >= 3) {
            this.phone = phone.replaceAll("\\D", "");
        } else {
            this.phone = phone == null ? "" : phone;
        }
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Must be called before startCheckout, because voucherConfig, which most steps read, is looked
     * up here from the product code.
     */
    public void setProduct(PpobProduct product) {
        this.product = product;
        this.voucherConfig = api.getProductById(product.getCode());
    }

    /**
     * Fills the payment sheet's checker area. It either displays a given result or sends a check
     * request, retrying every second until the server returns a result, an error, or the allowed
     * time runs out.
     */
    static class PaymentStatusPanel {
        LinearLayout container;
        LinearLayout contentView;
        TextView messageView;
        LinearLayout listContainer;
        ProgressBar progressBar;
        ListRow request;
        String customerId;
        String phoneNumber;
        Activity activity;
        private Timer pollTimer;
        int pollCount = 0;
        private final int timeoutSeconds = 30;

        /**
         * Looks up its views in the payment sheet's root view, so it must be built from a view
         * inflated from the sheet_transaction_detail layout.
         */
        PaymentStatusPanel(Activity activity, View rootView, ListRow request) {
            this.activity = activity;
            this.request = request;
            container = rootView.findViewById(R.id.checker_container);
            contentView = rootView.findViewById(R.id.content);
            messageView = rootView.findViewById(R.id.message);
            listContainer = rootView.findViewById(R.id.list_container);
            progressBar = rootView.findViewById(R.id.progress);
        }

        final void stopTimer() {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer.purge();
                pollTimer = null;
            }
        }

        /**
         * Shows the progress bar, then sends one check request. Any failure or empty outcome hides
         * the whole container and stops the timer.
         */
        final void requestStatus() {
            contentView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);

            AppManager api = AppManager.getInstance(activity);
            Map params = api.buildRequestParams();
            // The request's title is the key for every parameter and for the response object. For
            // example, the default title customer_id produces requests[customer_id][action]=check,
            // and the reply is read from json.customer_id.
            params.put("requests[" + request.getTitle() + "][action]", "check");
            params.put("requests[" + request.getTitle() + "][id]", request.getSubtitle());
            params.put("requests[" + request.getTitle() + "][provider_id]", String.valueOf(request.getCount()));
            params.put("requests[" + request.getTitle() + "][voucher_id]", String.valueOf(request.getPosition()));
            params.put("requests[" + request.getTitle() + "][customer_id]", customerId == null ? "" : customerId);
            params.put("requests[" + request.getTitle() + "][phone_number]", phoneNumber == null ? "" : phoneNumber);

            new HttpRequester(activity).request(api.buildApiUrl("get"), params,
                    new HttpRequester.ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // A pollCount of 0 means start was never called, so there is no run to
                            // continue.
                            if (pollCount == 0) {
                                container.setVisibility(View.GONE);
                                stopTimer();
                                return;
                            }

                            try {
                                JSONObject json = new JSONObject(response);
                                if (!json.getBoolean("success") || !json.has(request.getTitle())) {
                                    container.setVisibility(View.GONE);
                                    stopTimer();
                                    return;
                                }

                                json = json.getJSONObject(request.getTitle());
                                if (!json.getBoolean("success")) {
                                    container.setVisibility(View.GONE);
                                    stopTimer();
                                    return;
                                }

                                // An array of results or a non-empty result string is shown at
                                // once. Otherwise the check is still pending, and the same request
                                // is sent again a second later.
                                if (json.has("results") && json.get("results") instanceof JSONArray) {
                                    JSONArray array = json.getJSONArray("results");
                                    showResult(array);
                                } else if (!json.getString("result").isEmpty()) {
                                    String result = json.getString("result");
                                    showResult(result);
                                } else {
                                    // The server can set its own timeout, with 30 as the default.
                                    // With timeout 30, retries stop once pollCount, which starts
                                    // at 1 and grows each second, reaches 30.
                                    int timeout = json.has("timeout") ? json.getInt("timeout") : 30;
                                    if (pollCount >= timeout) {
                                        container.setVisibility(View.GONE);
                                        stopTimer();
                                    } else {
                                        Handler handler = new Handler();
                                        handler.postDelayed(() -> requestStatus(), 1000L);
                                    }
                                }
                            } catch (JSONException e) {
                                container.setVisibility(View.GONE);
                                stopTimer();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            container.setVisibility(View.GONE);
                            stopTimer();
                        }
                    });
        }

        /**
         * Null ids become empty strings. The counter starts at 1, so the pollCount == 0 check in
         * requestStatus does not fire, and the first request goes out immediately.
         */
        void start(String customerId, String phoneNumber) {
            this.customerId = customerId == null ? "" : customerId;
            this.phoneNumber = phoneNumber == null ? "" : phoneNumber;

            pollCount = 1;
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pollCount++;
                }
            }, 0, 1000);

            requestStatus();
        }

        /**
         * Shows an array as label and value rows, or a string as HTML text; anything else,
         * including an empty array or an empty string, hides the container.
         */
        void showResult(Object result) {
            progressBar.setVisibility(View.GONE);

            if (result instanceof JSONArray && ((JSONArray) result).length() > 0) {
                messageView.setVisibility(View.GONE);
                listContainer.removeAllViews();

                try {
                    for (int i = 0; i < ((JSONArray) result).length(); i++) {
                        // Each entry must itself be an array, with the label at index 0 and the
                        // value at index 1. A malformed entry hides the whole container.
                        JSONArray item = ((JSONArray) result).getJSONArray(i);
                        View itemView = View.inflate(activity, R.layout.listview_checker_result, null);
                        ((TextView) itemView.findViewById(R.id.checker_label)).setText(item.getString(0));
                        ((TextView) itemView.findViewById(R.id.checker_value)).setText(item.getString(1));
                        listContainer.addView(itemView);
                    }

                    listContainer.setVisibility(View.VISIBLE);
                    contentView.setVisibility(View.VISIBLE);
                    container.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    container.setVisibility(View.GONE);
                }
            } else if (result instanceof String && !((String) result).isEmpty()) {
                listContainer.setVisibility(View.GONE);
                // API 24 and later need the explicit legacy mode flag; older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= 24) {
                    messageView.setText(Html.fromHtml(((String) result), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    messageView.setText(Html.fromHtml(((String) result)));
                }
                messageView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }
        }
    }

    /**
     * root is the row's divider view, which the adapter shows only on the first row.
     */
    static class AddressViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final TextView title;
        final TextView subtitle;
        final TextView detail;

        AddressViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.divider);
            title = itemView.findViewById(R.id.recipient_name);
            subtitle = itemView.findViewById(R.id.recipient_phone);
            detail = itemView.findViewById(R.id.recipient_address);
        }
    }

    /**
     * check is the icon that marks a disabled method in the payment picker.
     */
    static class PaymentViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final TextView label;
        final ImageView check;

        PaymentViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.divider);
            label = itemView.findViewById(R.id.contact_label);
            check = itemView.findViewById(R.id.info_icon);
        }
    }

    /**
     * The three text views are filled by bindCourier from the courier's city, district and region
     * fields.
     */
    static class CourierViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final TextView courierName;
        final TextView price;
        final TextView eta;

        CourierViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.divider);
            courierName = itemView.findViewById(R.id.contact_label);
            price = itemView.findViewById(R.id.region_label);
            eta = itemView.findViewById(R.id.eta_value);
        }
    }
}
