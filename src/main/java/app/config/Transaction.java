/*
 * Parses one transaction JSON object into a serializable value object and builds the row lists
 * that a receipt or detail screen shows. fromJson first reads the required payment, product,
 * provider and voucher objects, then optional fields with defaults. The order of its steps
 * matters: shipping data is parsed before the receipt and the fallback rows, and both of those
 * branch on whether a shipping origin exists. When the JSON carries no receipt or content_details,
 * the private builders assemble them from fields already set, and their price rows hold a {HARGA}
 * placeholder. The rest of the class is getters and setters.
 */
package app.config;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.w38s.R;

public class Transaction implements Serializable {

    /**
     * A text and URL pair. fromJson fills it from a help_button object, or from two-element arrays
     * where index 0 is the text and index 1 the URL.
     */
    public static class Link implements Serializable {
        public String text;
        public String url;
    }

    private Link helpButton;
    private Link button;
    private Link imageReceipt;

    private CatalogEntry paymentMethod;
    private PpobProduct ppobProduct;
    private Address courier;
    /**
     * Holds DetailRow objects after fromJson, either parsed from content_details or built by
     * buildSummaryRows or buildCompletedRows.
     */
    private ArrayList items;
    private HashMap<String, String> bankAccount;
    /**
     * Holds a String or an ArrayList of DetailRow, depending on the JSON type of
     * harga_jual_message; it stays null when that key holds any other type.
     */
    private Object hargaJualMessage;

    private Receipt receipt;

    private Address2 shippingOrigin;
    private Address2 shippingDestination;

    private int id;

    private int providerId;
    private int voucherId;
    private int quantity;

    private long price = 0, hargaJual = 0;

    private boolean success, inProcess, waitingPayment, refund, expired, printable, reOrder;

    private String productId, paymentId, customerId, date, image, productName, voucherName, providerName;

    private String phone, paymentName, paymentLogo;

    private String voucherCode, pdfUrl, weight, priceStr, status, statusInfo, serialNumber, expiredTime, helpUrl;

    private String originalAmount, deliveryStatus, awbNumber;

    private String hargaJualLabel, hargaJualStatus;

    /**
     * Transient, so it is not written when the object is serialized and reads back as null
     * afterwards.
     */
    private transient JSONArray billingDetails;

    /**
     * Builds a display name by prefixing the provider name and then the product name, each only
     * when the lowercased text does not already contain it. Example: provider Prov, voucher Pack
     * 10 and product Data give Prov Pack 10, then Data Prov Pack 10; with voucher Prov Pack 10 the
     * provider is not repeated. An empty provider or product name is always contained, so it adds
     * nothing, and a null name throws NullPointerException.
     */
    public static String buildDisplayName(Transaction transaction) {
        String name;
        if (!transaction.getVoucherName().toLowerCase().contains(transaction.getProviderName().toLowerCase())) {
            name = transaction.getProviderName() + " " + transaction.getVoucherName();
        } else {
            name = transaction.getVoucherName();
        }

        if (!name.toLowerCase().contains(transaction.getProductName().toLowerCase())) {
            name = transaction.getProductName() + " " + name;
        }

        return name;
    }

    /**
     * A missing key yields an empty string. A present key is read with getString, and any
     * JSONException it raises propagates to fromJson.
     */
    private static String optString(JSONObject json, String key) throws JSONException {
        if (json.has(key)) {
            return json.getString(key);
        }
        return "";
    }

    /**
     * A missing key gives 0. A present key is read with getInt, whose JSONException is not caught,
     * so a non-numeric value aborts the whole parse.
     */
    private static int optInt(JSONObject json, String key) throws JSONException {
        if (json.has(key)) {
            return json.getInt(key);
        }
        return 0;
    }

    /**
     * A missing key gives false; the && short-circuits, so getBoolean runs only for a present key.
     */
    private static boolean optBoolean(JSONObject json, String key) throws JSONException {
        return json.has(key) && json.getBoolean(key);
    }

    /**
     * Returns the extras for a content_details row. The map is empty unless the app's second host
     * equals a fixed name and the value equals the transaction id, phone or customer id; then it
     * holds copy set to true. With id 815, a row value of 815 is flagged and 816 is not.
     */
    private static HashMap buildCopyFlags(AppManager appManager, Transaction transaction, String value) {
        HashMap metadata = new HashMap();

        if (appManager.getHost2().equals("store.example")) {
            if (value.equals(String.valueOf(transaction.getId())) || value.equals(transaction.getPhone()) || value.equals(transaction.getCustomerId())) {
                metadata.put("copy", true);
            }
        }
        return metadata;
    }

    /**
     * Builds the default rows for non-shipping transactions in a fixed order: date, invoice id,
     * display name, optional customer id, phone, payment, status, an optional serial number or
     * notes row, and price.
     */
    private static ArrayList buildSummaryRows(Context context, Transaction transaction) {
        DetailRow row;
        ArrayList rows = new ArrayList();

        row = new DetailRow();
        row.setKey(context.getString(R.string.invoice_date));
        row.setValue(transaction.getDate());
        rows.add(row);

        row = new DetailRow();
        row.setKey(context.getString(R.string.invoice_id));
        row.setValue(String.valueOf(transaction.getId()));
        rows.add(row);

        row = new DetailRow();
        row.setKey(context.getString(R.string.product));
        row.setValue(buildDisplayName(transaction));
        rows.add(row);

        // The customer id row needs a catalog entry found by fromJson and a non-empty id. Its key
        // is the entry's caption rather than a string resource.
        if (transaction.getPaymentMethod() != null && !transaction.getCustomerId().isEmpty()) {
            row = new DetailRow();
            row.setKey(transaction.getPaymentMethod().getCaption());
            row.setValue(transaction.getCustomerId());
            rows.add(row);
        }

        row = new DetailRow();
        row.setKey(context.getString(R.string.phone));
        row.setValue(transaction.getPhone());
        rows.add(row);

        row = new DetailRow();
        row.setKey(context.getString(R.string.payment));
        row.setValue(transaction.getPaymentName());
        rows.add(row);

        row = new DetailRow();
        row.setKey(context.getString(R.string.status));
        row.setValue(transaction.getStatus());
        rows.add(row);

        // At most one of these rows is added. A successful transaction with a serial number shows
        // it, an unsuccessful one shows any status info, and a successful one without a serial
        // number shows neither. statusInfo is null-checked because fromJson leaves it unset when
        // none of its source keys exist.
        if (transaction.isSuccess() && !transaction.getSerialNumber().isEmpty()) {
            row = new DetailRow();
            row.setKey(context.getString(R.string.sn));
            row.setValue(transaction.getSerialNumber());
            rows.add(row);
        } else if (!transaction.isSuccess() && transaction.getStatusInfo() != null && !transaction.getStatusInfo().isEmpty()) {
            row = new DetailRow();
            row.setKey(context.getString(R.string.notes));
            row.setValue(transaction.getStatusInfo());
            rows.add(row);
        }

        row = new DetailRow();
        row.setKey(context.getString(R.string.price));
        // The value is the literal {HARGA} placeholder, not a formatted amount.
        row.setValue("{HARGA}");
        rows.add(row);

        return rows;
    }

    /**
     * Builds the default rows for shipped goods and is used when a shipping origin was parsed. The
     * price row shows the original_amount string and the total row shows price_str, both as
     * received. The product row uses the plain voucher name rather than buildDisplayName.
     */
    private static ArrayList buildCompletedRows(Context context, Transaction transaction) {
        DetailRow row;
        ArrayList rows = new ArrayList();
        row = new DetailRow();
        row.setKey(context.getString(R.string.invoice_date));
        row.setValue(transaction.getDate());
        rows.add(row);

        row = new DetailRow();
        row.setKey(context.getString(R.string.invoice_id));
        row.setValue(String.valueOf(transaction.getId()));
        rows.add(row);

        row = new DetailRow();
        row.setKey(context.getString(R.string.product));
        row.setValue(transaction.getVoucherName());
        rows.add(row);

        row = new DetailRow();
        row.setKey(context.getString(R.string.weight));
        row.setValue(transaction.getWeight());
        rows.add(row);

        row = new DetailRow();
        row.setKey(context.getString(R.string.price));
        row.setValue(transaction.getOriginalAmount());
        rows.add(row);

        row = new DetailRow();
        row.setKey(context.getString(R.string.quantity));
        row.setValue(String.valueOf(transaction.getQuantity()));
        rows.add(row);

        row = new DetailRow();
        row.setKey(context.getString(R.string.payment));
        row.setValue(transaction.getPaymentName());
        rows.add(row);

        row = new DetailRow();
        row.setKey(context.getString(R.string.total));
        row.setValue(transaction.getPriceStr());
        rows.add(row);

        return rows;
    }

    /**
     * Requires the payment, product, provider and voucher objects, because getJSONObject throws
     * JSONException when any of them is absent; most other keys default to empty, zero or false.
     * The Context supplies string resources and the AppManager instance.
     */
    public static Transaction fromJson(Context context, JSONObject transactionJson) throws JSONException {

        AppManager appManager = AppManager.getInstance(context);
        Transaction transaction = new Transaction();

        // Scratch variables shared by all sections. that and those are reassigned for each nested
        // object or array, so each use reads from the assignment just above it.
        Map metadata;
        Receipt receipt;
        Address address;
        JSONObject that;
        JSONArray those;
        Iterator iterator;
        ArrayList rows, details;

        // The help button comes from an object with text and url keys. button and image_receipt
        // below are arrays whose first element is the text and second the URL, and a shorter array
        // throws JSONException.
        if (transactionJson.has("help_button")) {
            Link link = new Link();
            link.text = transactionJson.getJSONObject("help_button").getString("text");
            link.url = transactionJson.getJSONObject("help_button").getString("url");
            transaction.setHelpButton(link);
        }

        if (transactionJson.has("button")) {
            Link link = new Link();
            link.text = transactionJson.getJSONArray("button").getString(0);
            link.url = transactionJson.getJSONArray("button").getString(1);
            transaction.setButton(link);
        }

        if (transactionJson.has("image_receipt")) {
            Link link = new Link();
            link.text = transactionJson.getJSONArray("image_receipt").getString(0);
            link.url = transactionJson.getJSONArray("image_receipt").getString(1);
            transaction.setImageReceipt(link);
        }

        that = transactionJson.getJSONObject("payment");
        transaction.setPaymentId(optString(that, "id"));
        transaction.setPaymentLogo(optString(that, "logo"));
        transaction.setPaymentName(optString(that, "name"));

        // product is kept in its own variable because the image fallback below reads its id again.
        JSONObject product = transactionJson.getJSONObject("product");
        transaction.setProductId(optString(product, "id"));
        transaction.setProductName(optString(product, "name"));

        that = transactionJson.getJSONObject("provider");
        transaction.setProviderId(optInt(that, "id"));
        transaction.setProviderName(optString(that, "name"));

        that = transactionJson.getJSONObject("voucher");
        transaction.setVoucherId(optInt(that, "id"));
        transaction.setVoucherName(optString(that, "name"));
        transaction.setVoucherCode(optString(that, "code"));

        // Numeric price and income are used only when both keys are present. Otherwise price comes
        // from price_str with every non-digit removed, so Rp 12.500 becomes 12500, and income
        // stays 0. A price_str with no digits leaves an empty string, and Long.parseLong then
        // throws NumberFormatException, which is not a JSONException.
        long income = 0;
        if (transactionJson.has("price") && transactionJson.has("income")) {
            transaction.setPrice(transactionJson.getLong("price"));
            income = transactionJson.getLong("income");
        } else {
            transaction.setPrice(transactionJson.has("price_str") ? Long.parseLong(transactionJson.getString("price_str").replaceAll("\\D", "")) : 0);
        }

        // The catalog entry is looked up by product id. The summary and receipt code below
        // null-checks it before reading its caption.
        transaction.setPaymentMethod(appManager.getProductById(transaction.getProductId()));

        transaction.setId(optInt(transactionJson, "id"));
        // re_order defaults to true when absent; only an explicit false turns it off.
        transaction.setReOrder(!transactionJson.has("re_order") || transactionJson.getBoolean("re_order"));
        transaction.setPdfUrl(optString(transactionJson, "pdf_url"));
        // Without harga_jual this is income plus price; for example, 10000 plus 500 gives 10500.
        // When price came from price_str, income is 0 and the value equals the price.
        transaction.setHargaJual(transactionJson.has("harga_jual") ? transactionJson.getLong("harga_jual") : income + transaction.getPrice());
        transaction.setHargaJualLabel(transactionJson.has("harga_jual_label") ? transactionJson.getString("harga_jual_label") : context.getString(R.string.indicator));

        // A string message is stored as is. An object becomes DetailRow entries in the order its
        // key iterator returns, and any other JSON type leaves the field null. Without the key,
        // harga_jual_helper or an empty string is stored instead.
        if (transactionJson.has("harga_jual_message")) {
            if (transactionJson.get("harga_jual_message") instanceof String) {
                transaction.setHargaJualMessage(transactionJson.getString("harga_jual_message"));
            } else if (transactionJson.get("harga_jual_message") instanceof JSONObject) {
                rows = new ArrayList();
                that = transactionJson.getJSONObject("harga_jual_message");
                iterator = that.keys();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    DetailRow detailRow = new DetailRow();
                    detailRow.setKey(key);
                    detailRow.setValue(that.getString(key));
                    rows.add(detailRow);
                }
                transaction.setHargaJualMessage(rows);
            }
        } else {
            transaction.setHargaJualMessage(optString(transactionJson, "harga_jual_helper"));
        }

        transaction.setHargaJualStatus(optString(transactionJson, "harga_jual_status"));
        transaction.setHelpUrl(optString(transactionJson, "help_url"));
        // A missing or empty image falls back to an absolute URL built from /assets/ plus the
        // product id and .png; product id 42 gives /assets/42.png, resolved by AppManager. Unlike
        // the earlier optString read, this getString throws when the product object lacks an id.
        transaction.setImage(transactionJson.has("image") && !transactionJson.getString("image").isEmpty() ? transactionJson.getString("image") : appManager.toAbsoluteUrl("/assets/" + product.getString("id") + ".png"));
        transaction.setWeight(optString(transactionJson, "weight"));

        transaction.setCustomerId(optString(transactionJson, "customer_id"));
        transaction.setPhone(optString(transactionJson, "phone"));

        transaction.setQuantity(optInt(transactionJson, "quantity"));
        transaction.setWeight(optString(transactionJson, "weight"));
        transaction.setOriginalAmount(optString(transactionJson, "original_amount"));

        transaction.setPriceStr(optString(transactionJson, "price_str"));
        transaction.setDate(optString(transactionJson, "date"));

        transaction.setStatus(optString(transactionJson, "status"));
        transaction.setSerialNumber(optString(transactionJson, "sn"));

        // An absent billing_details stores null rather than an empty array.
        transaction.setBillingDetails(transactionJson.has("billing_details") ? transactionJson.getJSONArray("billing_details") : null);

        // Status info comes from the first present key among status_info, gg and error; when none
        // is present it stays null.
        if (transactionJson.has("status_info")) {
            transaction.setStatusInfo(transactionJson.getString("status_info"));
        } else if (transactionJson.has("gg")) {
            transaction.setStatusInfo(transactionJson.getString("gg"));
        } else if (transactionJson.has("error")) {
            transaction.setStatusInfo(transactionJson.getString("error"));
        }

        transaction.setExpiredTime(optString(transactionJson, "expired_time"));

        transaction.setSuccess(optBoolean(transactionJson, "is_success"));
        transaction.setInProcess(optBoolean(transactionJson, "is_in_process"));
        transaction.setWaitingPayment(optBoolean(transactionJson, "is_waiting_payment"));
        transaction.setRefund(optBoolean(transactionJson, "is_refund"));
        transaction.setExpired(optBoolean(transactionJson, "is_expired"));

        // Once bank_account exists, both account and name are required, and the map holds exactly
        // these two keys.
        if (transactionJson.has("bank_account")) {
            HashMap<String, String> bankAccount = new HashMap<>();
            bankAccount.put("account", transactionJson.getJSONObject("bank_account").getString("account"));
            bankAccount.put("name", transactionJson.getJSONObject("bank_account").getString("name"));
            transaction.setBankAccount(bankAccount);
        }

        // Shipping is parsed only when it is a JSON object, so null or any other type skips it;
        // inside, every listed key is required. This block must run before the receipt and row
        // building, because both branch on getShippingOrigin.
        if (transactionJson.has("shipping") && transactionJson.get("shipping") instanceof JSONObject) {

            JSONObject shipping = transactionJson.getJSONObject("shipping");

            that = shipping.getJSONObject("from");
            Address2 address_1 = new Address2();
            address_1.setProvinceId(that.getInt("province_id"));
            address_1.setProvince(that.getString("province"));
            address_1.setCityId(that.getInt("city_id"));
            address_1.setCity(that.getString("city"));
            transaction.setShippingOrigin(address_1);

            that = shipping.getJSONObject("to");
            Address2 address_2 = new Address2();
            address_2.setName(that.getString("name"));
            address_2.setPhone(that.getString("phone"));
            address_2.setProvinceId(that.getInt("province_id"));
            address_2.setProvince(that.getString("province"));
            address_2.setCityId(that.getInt("city_id"));
            address_2.setCity(that.getString("city"));
            address_2.setPostalCode(that.getString("postal_code"));
            address_2.setAddress(that.getString("address"));
            transaction.setShippingDestination(address_2);

            // The courier reuses Address: id goes into street, name into city, cost into region
            // and etd into district. That is why the receipt reads getCity for the courier name
            // and getRegion for the fee.
            that = shipping.getJSONObject("courier");
            address = new Address();
            address.setStreet(that.getString("id"));
            address.setCity(that.getString("name"));
            address.setRegion(that.getString("cost"));
            address.setDistrict(that.getString("etd"));

            transaction.setCourier(address);

            transaction.setAwbNumber(shipping.getString("awb_number"));
            transaction.setDeliveryStatus(shipping.getString("delivery_status"));
        }

        // Hands the AppManager a one-entry map from the product id, as a string, to its
        // description, and only then parses the product itself.
        if (transactionJson.has("ppob_product")) {
            that = transactionJson.getJSONObject("ppob_product");
            metadata = new HashMap();
            metadata.put(String.valueOf(that.getInt("id")), that.getString("description"));
            appManager.setVoucherDescriptions(metadata);
            transaction.setPpobProduct(PpobProduct.fromJson(context, that));
        }

        // A server receipt supplies its own body as an array of two-element arrays, each turned
        // into a String pair. Extra elements are ignored and a shorter entry throws.
        if (transactionJson.has("receipt")) {
            that = transactionJson.getJSONObject("receipt");
            details = new ArrayList();
            those = that.getJSONArray("body");

            for (int position = 0; position < those.length(); position += 1) {
                JSONArray item = those.getJSONArray(position);
                details.add(new String[]{item.getString(0), item.getString(1)});
            }

            receipt = new Receipt();
            receipt.setDate(that.getString("date"));
            receipt.setTitle(that.getString("title"));
            receipt.setSubtitle(that.getString("subtitle"));
            receipt.setBody(details);

            // The sn array needs at least two entries; the first two fill sn1 and sn2. A third
            // fills sn3 only when the length is exactly three, so length four gives normal.
            // Without a usable array, sn1 is the pln_number label for product id token_pln or
            // serial_number otherwise, and sn2 is the serial number.
            if (that.has("sn") && (that.get("sn") instanceof JSONArray) && (that.getJSONArray("sn").length() >= 2)) {
                receipt.setSn1(that.getJSONArray("sn").getString(0));
                receipt.setSn2(that.getJSONArray("sn").getString(1));
                if (that.getJSONArray("sn").length() == 3) {
                    receipt.setSn3(that.getJSONArray("sn").getString(2));
                } else {
                    receipt.setSn3("normal");
                }
            } else {
                receipt.setSn1(transaction.getProductId().equals("token_pln") ? context.getString(R.string.pln_number) : context.getString(R.string.serial_number));
                receipt.setSn2(transaction.getSerialNumber());
                receipt.setSn3("normal");
            }

            receipt.setFooter(that.getString("footer"));
            transaction.setReceipt(receipt);
        } else {
            // Without a receipt object, one is built locally. Its body always starts with the
            // transaction id and voucher name, then takes the general or the physical layout
            // depending on whether a shipping origin was parsed.
            details = new ArrayList();
            details.add(new String[]{context.getString(R.string.id_trx), String.valueOf(transaction.getId())});
            details.add(new String[]{context.getString(R.string.product), String.valueOf(transaction.getVoucherName())});

            /* general section */

            if (transaction.getShippingOrigin() == null) {
                // Unlike buildSummaryRows, this customer row also requires a non-null caption.
                if (transaction.getPaymentMethod() != null && !transaction.getCustomerId().isEmpty()) {
                    if (transaction.getPaymentMethod().getCaption() != null) {
                        details.add(new String[]{transaction.getPaymentMethod().getCaption(), String.valueOf(transaction.getCustomerId())});
                    }
                }

                details.add(new String[]{context.getString(R.string.phone), transaction.getPhone()});
                details.add(new String[]{context.getString(R.string.price), "{HARGA}"});

            } else { /* physical section */
                // The shipping block sets the destination and courier together with the origin, so
                // they are non-null here.
                details.add(new String[]{context.getString(R.string.price), transaction.getOriginalAmount()});
                details.add(new String[]{context.getString(R.string.recipient), transaction.getShippingDestination().getName()});
                details.add(new String[]{context.getString(R.string.phone), transaction.getShippingDestination().getPhone()});
                details.add(new String[]{context.getString(R.string.phone), transaction.getShippingDestination().getAddress() + " " + transaction.getShippingDestination().getPostalCode() + " - " +
                        transaction.getShippingDestination().getProvince() + " " + transaction.getShippingDestination().getCity()});
                details.add(new String[]{context.getString(R.string.weight), transaction.getWeight()});
                details.add(new String[]{context.getString(R.string.quantity), String.valueOf(transaction.getQuantity())});
                details.add(new String[]{context.getString(R.string.courier), transaction.getCourier().getCity()});
                details.add(new String[]{context.getString(R.string.delivery_fee), transaction.getCourier().getRegion()});
                details.add(new String[]{"Total Pembayaran", "{HARGA}"});
            }

            receipt = new Receipt();
            receipt.setDate(transaction.getDate());
            receipt.setTitle(context.getString(R.string.kuota));
            receipt.setSubtitle("");
            receipt.setBody(details);

            // For non-shipping receipts, a successful transaction with a serial number always uses
            // the serial_number label, even for token_pln. Otherwise the label follows the product
            // id as in the server branch. Shipping receipts leave both fields blank.
            if (transaction.getShippingOrigin() == null) {
                if (transaction.isSuccess() && !transaction.getSerialNumber().isEmpty()) {
                    receipt.setSn1(context.getString(R.string.serial_number));
                } else {
                    receipt.setSn1(transaction.getProductId().equals("token_pln") ? context.getString(R.string.pln_number) : context.getString(R.string.serial_number));
                }
                receipt.setSn2(transaction.getSerialNumber());
            } else {
                receipt.setSn1("");
                receipt.setSn2("");
            }

            receipt.setSn3("normal");
            receipt.setFooter(context.getString(R.string.message));
            transaction.setReceipt(receipt);
        }

        // Each content_details entry is an array of key, value and an optional extras object.
        // Without the third element, the extras come from buildCopyFlags using the trimmed value.
        // An empty array falls through to the built rows, just like a missing key.
        if (transactionJson.has("content_details") && transactionJson.getJSONArray("content_details").length() > 0) {
            rows = new ArrayList();
            those = transactionJson.getJSONArray("content_details");

            for (int position = 0; position < those.length(); position += 1) {
                JSONArray item = those.getJSONArray(position);
                String value = item.getString(1);

                DetailRow detailRow = new DetailRow();
                detailRow.setKey(item.getString(0)).setValue(value);

                if (item.length() > 2) {
                    detailRow.readExtras(item.getJSONObject(2));
                } else {
                    detailRow.setExtras(buildCopyFlags(appManager, transaction, value.trim()));
                }

                rows.add(detailRow);
            }
            transaction.setItems(rows);
        } else {
            // The fallback rows follow the same shipping-origin split as the receipt.
            if (transaction.getShippingOrigin() != null) {
                transaction.setItems(buildCompletedRows(context, transaction));
            } else {
                transaction.setItems(buildSummaryRows(context, transaction));
            }
        }

        return transaction;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPpobProduct(PpobProduct ppobProduct) {
        this.ppobProduct = ppobProduct;
    }

    public String getPhone() {
        return phone;
    }

    public void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }

    public PpobProduct getPpobProduct() {
        return ppobProduct;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getPriceStr() {
        return priceStr;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    /**
     * Holds the numeric price key or the digits extracted from price_str.
     */
    public long getPrice() {
        return price;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setReOrder(boolean reOrder) {
        this.reOrder = reOrder;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }

    /**
     * Non-null after fromJson, which builds a receipt in either branch.
     */
    public Receipt getReceipt() {
        return receipt;
    }

    public void setRefund(boolean refund) {
        this.refund = refund;
    }

    public boolean isRefund() {
        return refund;
    }

    public long getHargaJual() {
        return hargaJual;
    }

    public void setHargaJual(long hargaJual) {
        this.hargaJual = hargaJual;
    }

    public String getHargaJualLabel() {
        return hargaJualLabel;
    }

    public void setHargaJualLabel(String hargaJualLabel) {
        this.hargaJualLabel = hargaJualLabel;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Accepts any object; fromJson passes a String, an ArrayList of DetailRow, or nothing at all.
     */
    public void setHargaJualMessage(Object hargaJualMessage) {
        this.hargaJualMessage = hargaJualMessage;
    }

    public void setHargaJualStatus(String hargaJualStatus) {
        this.hargaJualStatus = hargaJualStatus;
    }

    public Address2 getShippingOrigin() {
        return shippingOrigin;
    }

    public Address2 getShippingDestination() {
        return shippingDestination;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setShippingOrigin(Address2 shippingOrigin) {
        this.shippingOrigin = shippingOrigin;
    }

    /**
     * May be null after fromJson when no status key was present.
     */
    public String getStatusInfo() {
        return statusInfo;
    }

    public void setShippingDestination(Address2 shippingDestination) {
        this.shippingDestination = shippingDestination;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVoucherName() {
        return voucherName;
    }

    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
    }

    public int getVoucherId() {
        return voucherId;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getWeight() {
        return weight;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = voucherName;
    }

    public boolean isPrintable() {
        return printable;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setVoucherId(int voucherId) {
        this.voucherId = voucherId;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public void setWaitingPayment(boolean waitingPayment) {
        this.waitingPayment = waitingPayment;
    }

    public boolean isReOrder() {
        return reOrder;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isWaitingPayment() {
        return waitingPayment;
    }

    public void setAwbNumber(String awbNumber) {
        this.awbNumber = awbNumber;
    }

    public String getAwbNumber() {
        return awbNumber;
    }

    public void setBankAccount(HashMap<String, String> bankAccount) {
        this.bankAccount = bankAccount;
    }

    public HashMap<String, String> getBankAccount() {
        return bankAccount;
    }

    public void setBillingDetails(JSONArray billingDetails) {
        this.billingDetails = billingDetails;
    }

    /**
     * Null after deserialization because the field is transient, and also null when the JSON had
     * no billing_details.
     */
    public JSONArray getBillingDetails() {
        return billingDetails;
    }

    public void setPaymentMethod(CatalogEntry paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public CatalogEntry getPaymentMethod() {
        return paymentMethod;
    }

    public void setCourier(Address courier) {
        this.courier = courier;
    }

    /**
     * A raw ArrayList whose elements are DetailRow objects when fromJson filled it.
     */
    public ArrayList getItems() {
        return items;
    }

    public void setButton(Link button) {
        this.button = button;
    }

    /**
     * Courier data sits in Address fields: getCity holds the courier name and getRegion the cost,
     * as mapped in fromJson.
     */
    public Address getCourier() {
        return courier;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public Link getButton() {
        return button;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * An empty string rather than null after fromJson, so the isEmpty calls on it cannot hit null.
     */
    public String getCustomerId() {
        return customerId;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public String getDate() {
        return date;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setHelpButton(Link helpButton) {
        this.helpButton = helpButton;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public Link getHelpButton() {
        return helpButton;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setImageReceipt(Link imageReceipt) {
        this.imageReceipt = imageReceipt;
    }

    public int getId() {
        return id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Link getImageReceipt() {
        return imageReceipt;
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }

    /**
     * fromJson substitutes the assets URL when the JSON image is missing or empty.
     */
    public String getImage() {
        return image;
    }

    public void setOriginalAmount(String originalAmount) {
        this.originalAmount = originalAmount;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }

    public String getOriginalAmount() {
        return originalAmount;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public void setPaymentLogo(String paymentLogo) {
        this.paymentLogo = paymentLogo;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getPaymentLogo() {
        return paymentLogo;
    }

    /**
     * buildCopyFlags compares row values against this phone.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }
}
