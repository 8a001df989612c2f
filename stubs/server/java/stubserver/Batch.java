/*
 * Server stand-in (stubs/server), not part of the app: the batch endpoint "get". Each request name
 * (requests[<n>]=<name> or requests[<name>][<param>]=<value>) gets its own {success, results, ...}
 * under its name, computed from the store and the catalogue.
 */
package stubserver;

import static stubserver.Catalog.a;
import static stubserver.Catalog.o;
import static stubserver.Catalog.rupiah;
import static stubserver.Store.date;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Store.Account;
import stubserver.Store.Deposit;
import stubserver.Store.Fail;
import stubserver.Store.Ledger;
import stubserver.Store.Note;
import stubserver.Store.Trx;

final class Batch {
    static final int PAGE_SIZE = 10;
    /** Names that answer only with a valid session; without one the whole batch fails. */
    static final List<String> PRIVATE = Arrays.asList("account", "account_details", "balance", "settings",
            "transactions", "transaction_details", "balance_history", "notifications", "unread_notification_count",
            "deposit_terms", "deposit_history", "deposit_details", "toolbar_button");
    static final Map<String, String> TRX_STATUS = Map.of("ok", "Sukses", "ip", "Proses", "wp", "Menunggu Pembayaran");
    static final Map<String, String> DEPOSIT_STATUS = Map.of("ok", "SUKSES", "wp", "TAGIHAN", "cl", "BATAL");

    final Store store;
    final Catalog catalog;
    Account user;

    Batch(Store store) {
        this.store = store;
        this.catalog = store.catalog;
    }

    JSONObject answer(Map<String, String> p, Account user) throws JSONException {
        this.user = user;
        Map<String, Map<String, String>> names = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            String key = e.getKey();
            int close = key.indexOf(']');
            if (!key.startsWith("requests[") || close < 0) {
                continue;
            }
            String first = key.substring(9, close);
            if (close == key.length() - 1) {
                names.computeIfAbsent(first.matches("\\d+") ? e.getValue() : first, k -> new HashMap<>());
            } else if (key.startsWith("[", close + 1) && key.endsWith("]")) {
                names.computeIfAbsent(first, k -> new HashMap<>()).put(key.substring(close + 2, key.length() - 1), e.getValue());
            }
        }
        if (names.isEmpty()) {
            throw new Fail("Permintaan kosong");
        }
        if (user == null && !Collections.disjoint(names.keySet(), PRIVATE)) {
            throw new Fail("Sesi login kamu telah berakhir, silakan login kembali");
        }
        JSONObject root = o("success", true);
        for (Map.Entry<String, Map<String, String>> e : names.entrySet()) {
            try {
                root.put(e.getKey(), one(e.getKey(), e.getValue()));
            } catch (Fail f) {
                root.put(e.getKey(), o("success", false, "message", f.getMessage()));
            }
        }
        return root;
    }

    static JSONObject ok(Object results) throws JSONException {
        return o("success", true, "message", "", "results", results);
    }

    static JSONObject page(List<JSONObject> items, String page) throws JSONException {
        int index = page == null || !page.matches("\\d+") ? 1 : Math.max(1, Integer.parseInt(page));
        JSONArray results = new JSONArray();
        for (int i = (index - 1) * PAGE_SIZE; i < Math.min(items.size(), index * PAGE_SIZE); i++) {
            results.put(items.get(i));
        }
        return ok(results).put("pages", Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE));
    }

    static String mask(String text) {
        return text.length() <= 4 ? text : text.substring(0, 4) + "****" + text.substring(Math.max(4, text.length() - 2));
    }

    /** Whether a time lies in dari_tanggal..ke_tanggal (dd-MM-yyyy, whole days; each may be absent). */
    static boolean inRange(long time, Map<String, String> q) {
        try {
            SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
            String from = q.getOrDefault("dari_tanggal", ""), to = q.getOrDefault("ke_tanggal", "");
            return (from.isEmpty() || time >= day.parse(from).getTime()) && (to.isEmpty() || time < day.parse(to).getTime() + 86_400_000L);
        } catch (ParseException e) {
            throw new Fail("Tanggal tidak valid");
        }
    }

    JSONObject one(String name, Map<String, String> q) throws JSONException {
        String page = q.get("page");
        switch (name) {
            case "products": case "faqs": case "account_menu": case "payments": case "regional":
                return ok(catalog.array(name));
            case "app_config": case "bottom_menu": case "deposit_terms":
                return ok(catalog.object(name.equals("deposit_terms") ? "deposit" : name));
            case "navigation_menu":
                return ok(catalog.array(name)).put("override", false);
            case "main_page":
                return ok(mainPage());
            case "top_menu": case "top_menu_v2":
                return ok(o("icon", "{base}/assets/wallet.png", "menu", catalog.array("top_menu"),
                        "text", user == null ? a("Selamat datang", "Masuk untuk mulai belanja") : a("Hai, " + user.name, "Saldo " + rupiah(user.balance)),
                        "button", user == null ? o("text", "Masuk", "url", "/user/login") : o("text", "Isi Saldo", "url", "/akun/deposit")));
            case "config":
                return ok(new JSONObject(catalog.object("config").toString()).put("pin_required", user != null && user.pinRequired)
                        .put("create_pin_dialog", user != null && user.pin.isEmpty()));
            case "popup":
                throw new Fail("Tidak ada pengumuman");
            case "tos": case "privacy_policy":
                return o("success", true, "content", catalog.data.getString(name));
            case "recaptcha_key": case "print_logo":
                return ok("");
            case "account": case "balance":
                return ok(o("name", user.name, "phone", user.phone, "email", user.email, "balance", user.balance,
                        "balance_str", rupiah(user.balance)));
            case "account_details":
                return ok(accountDetails());
            case "unread_notification_count":
                return o("success", true, "result", notes("0").size());
            case "toolbar_button":
                return ok(o("label", rupiah(user.balance), "icon", "{base}/assets/wallet.png", "icon_position", "end",
                        "url", "/akun/deposit", "show_indicator", !notes("0").isEmpty()));
            case "settings":
                return settings(q);
            case "validators":
                return ok(validators());
            case "vouchers":
                return ok(catalog.vouchers(q.getOrDefault("product", "")));
            case "vouchers_by_id":
                return ok(vouchersById(q.getOrDefault("id", "")));
            case "product_info":
                return productInfo(q.getOrDefault("category", ""));
            case "product_details":
                return ok(productDetails(voucher(q.get("id"))));
            case "voucher_transactions":
                return page(voucherTransactions(voucher(q.get("id")).getInt("id")), page);
            case "voucher_reviews":
                return page(reviews(voucher(q.get("id")).getInt("id")), page);
            case "testimonial":
                return page(reviews(0), page);
            case "coupon":
                return ok(coupons(q));
            case "shipping_costs":
                return ok(shippingCosts(q));
            case "transactions":
                return page(transactions(q), page);
            case "transaction_details":
                for (Trx t : store.trxs) {
                    if (t.account == user && String.valueOf(t.id).equals(q.get("id"))) {
                        return ok(transaction(t));
                    }
                }
                throw new Fail("Transaksi tidak ditemukan");
            case "balance_history":
                return page(balanceHistory(q), page);
            case "notifications":
                return page(notes(q.getOrDefault("status", "2")), page);
            case "deposit_history":
                List<JSONObject> invoices = new ArrayList<>();
                for (Deposit d : store.deposits) {
                    if (d.account == user) {
                        // the history shows "payment" as the method's name; the details take it as its code
                        invoices.add(0, invoice(d).put("payment", d.payment.getString("name")));
                    }
                }
                return page(invoices, page);
            case "deposit_details":
                return ok(invoice(store.deposit(user, q.get("id"))));
            case "payment_captcha":
                return ok(captcha(q.getOrDefault("payment", "")));
            case "blog_category":
                return ok(blogCategories());
            case "blog":
                return blog(q);
            case "menu_list_page": case "menu_tab_page":
                JSONObject content = catalog.object(name + "s").optJSONObject(q.getOrDefault("id", ""));
                if (content == null) {
                    throw new Fail("Halaman tidak ditemukan");
                }
                return ok(content);
            default:
                throw new Fail("Permintaan " + name + " tidak dikenal");
        }
    }

    JSONArray mainPage() throws JSONException {
        JSONArray sections = new JSONArray(catalog.array("main_page").toString()), products = catalog.array("products");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            if (section.getString("id").equals("category") && !section.has("contents")) {
                JSONArray items = new JSONArray();
                for (int j = 0; j < products.length(); j++) {
                    JSONObject product = products.getJSONObject(j);
                    items.put(o("id", product.getString("id"), "title", product.getString("name"), "icon", product.getString("image"),
                            "link", "/in-app/order-page?product=" + product.getString("id")));
                }
                section.put("contents", items);
            }
        }
        return sections;
    }

    JSONObject accountDetails() throws JSONException {
        int total = 0;
        for (Trx t : store.trxs) {
            total += t.account == user ? 1 : 0;
        }
        return o("id", user.id, "username", user.username, "name", user.name, "email", user.email, "gender", user.gender.equals("male") ? "Laki-laki" : "Perempuan",
                "phone", user.phone, "address", user.address, "balance", user.balance, "balance_str", rupiah(user.balance),
                "status", "Aktif", "type", "Member", "total_trx", total, "reg_date", date(user.registered),
                "data", o("phone_verified", user.phoneVerified, "email_verified", user.emailVerified, "ktp_verified", user.ktpVerified,
                        "otp", user.otp, "login_notify", user.loginNotify, "order_verify_password", user.verifyPassword));
    }

    /** The settings list with the account's saved values as defaults; with action=set it saves one first. */
    JSONObject settings(Map<String, String> q) throws JSONException {
        String message = "";
        if ("set".equals(q.get("action"))) {
            String key = q.getOrDefault("key", ""), value = q.getOrDefault("value", ""), pin = q.getOrDefault("pin", "");
            if (!pin.isEmpty()) {
                store.checkPin(user, pin);
            }
            String[] pins = key.equals("create_pin") || key.equals("change_pin") ? pins(value) : null;
            switch (key) {
                case "pref_use_pin_trx":
                    if (user.pin.isEmpty()) {
                        throw new Fail("Buat PIN terlebih dahulu");
                    }
                    store.checkPin(user, pin);
                    user.pinRequired = value.equals("1");
                    break;
                case "create_pin":
                    if (!user.pin.isEmpty()) {
                        throw new Fail("PIN sudah dibuat");
                    }
                    user.pin = newPin(pins[1]);
                    break;
                case "change_pin":
                    if (!user.pin.isEmpty() && !pins[0].equals(user.pin) && !pins[0].equals(user.pinCode)) {
                        throw new Fail("PIN lama salah");
                    }
                    user.pin = newPin(pins[1]);
                    user.pinCode = null;
                    break;
                case "request_pin_verification_code":
                    user.pinCode = Store.digits(5);
                    Store.send(user.email, "kode pemulihan PIN " + user.pinCode);
                    message = "Kode verifikasi telah dikirim ke " + mask(user.email);
                    break;
                default:
                    if (!key.equals("pref_use_pin_app") && !catalog.array("settings").toString().contains("\"key\":\"" + key + "\"")) {
                        throw new Fail("Pengaturan " + key + " tidak dikenal");
                    }
                    user.settings.put(key, value);
            }
            message = message.isEmpty() ? "Pengaturan disimpan" : message;
        }
        JSONArray list = new JSONArray(catalog.array("settings").toString());
        for (int i = 0; i < list.length(); i++) {
            JSONArray items = list.optJSONObject(i) == null ? null : list.getJSONObject(i).optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                String saved = user.settings.get(item.getString("key"));
                if (saved != null) {
                    item.put("defaultValue", item.getString("type").matches("switch|checkbox") ? (Object) Boolean.valueOf(saved) : saved);
                }
            }
        }
        return ok(list).put("message", message);
    }

    /** Base64 of "old:new" as the PIN dialogs send it. */
    static String[] pins(String value) {
        try {
            String[] pins = new String(Base64.getMimeDecoder().decode(value)).split(":", -1);
            if (pins.length == 2) {
                return pins;
            }
        } catch (IllegalArgumentException e) {
            // falls through to the error
        }
        throw new Fail("Data PIN tidak valid");
    }

    static String newPin(String pin) {
        if (!pin.matches("\\d{4,6}")) {
            throw new Fail("PIN harus 4 sampai 6 angka");
        }
        return pin;
    }

    JSONArray validators() throws JSONException {
        JSONArray result = new JSONArray(), providers = catalog.array("providers");
        for (int i = 0; i < providers.length(); i++) {
            JSONObject provider = providers.getJSONObject(i);
            if (provider.has("regex")) {
                result.put(o("regex", provider.getString("regex"), "providers", a(provider.getInt("id"))));
            }
        }
        return result;
    }

    JSONObject voucher(String id) throws JSONException {
        JSONObject voucher = id == null || !id.matches("\\d+") ? null : catalog.voucher(Integer.parseInt(id));
        if (voucher == null) {
            throw new Fail("Produk tidak ditemukan");
        }
        return voucher;
    }

    JSONArray vouchersById(String ids) throws JSONException {
        JSONArray result = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject voucher = id.trim().matches("\\d+") ? catalog.voucher(Integer.parseInt(id.trim())) : null;
            if (voucher != null) {
                result.put(voucher);
            }
        }
        return result;
    }

    JSONObject productInfo(String category) throws JSONException {
        JSONObject product = catalog.product(category);
        if (product == null || !product.has("info")) {
            throw new Fail("Tidak ada info produk");
        }
        JSONArray ids = new JSONArray(), providers = catalog.array("providers");
        for (int i = 0; i < providers.length(); i++) {
            if (providers.getJSONObject(i).getString("product").equals(category)) {
                ids.put(providers.getJSONObject(i).getString("id"));
            }
        }
        return ok(new JSONObject(product.getJSONObject("info").toString()).put("providers", ids));
    }

    JSONObject productDetails(JSONObject voucher) throws JSONException {
        int id = voucher.getInt("id"), sold = 0;
        for (Trx t : store.trxs) {
            sold += t.voucher.getInt("id") == id && t.status.equals("ok") ? 1 : 0;
        }
        JSONArray images = catalog.find("vouchers", "id", id).optJSONArray("images");
        return voucher.put("shipping_from", catalog.object("shipping_from").optString("city"))
                .put("images", images == null ? a(voucher.getString("image")) : images)
                .put("total_transactions", sold).put("total_reviews", reviews(id).size());
    }

    List<JSONObject> voucherTransactions(int id) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (Trx t : store.trxs) {
            if (t.voucher.getInt("id") == id) {
                items.add(0, o("is_user", t.account == user, "name", mask(t.account.name), "phone", mask(t.phone),
                        "customer_id", mask(t.customerId), "date", date(t.time)));
            }
        }
        return items;
    }

    /** Reviews of a voucher, or the shop's testimonials for 0. */
    List<JSONObject> reviews(int voucherId) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        JSONArray all = catalog.array(voucherId == 0 ? "testimonials" : "reviews");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (voucherId == 0 || r.getInt("voucher_id") == voucherId) {
                items.add(o("is_user", user != null && user.name.equals(r.getString("name")), "name", r.getString("name"),
                        "phone", mask(r.getString("phone")), "message", r.getString("message"), "date", r.getString("date")));
            }
        }
        return items;
    }

    JSONArray coupons(Map<String, String> q) throws JSONException {
        long total = voucher(q.get("voucher_id")).getLong("price") * Math.max(1, Store.number(q.getOrDefault("quantity", "1"), "Jumlah"));
        JSONArray result = new JSONArray(), all = catalog.array("coupons");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            result.put(o("code", c.getString("code"), "ref_id", c.getString("code"), "name", c.getString("name"),
                    "description", c.getString("description"), "enabled", total >= c.getLong("min")));
        }
        return result;
    }

    JSONArray shippingCosts(Map<String, String> q) throws JSONException {
        JSONObject voucher = voucher(q.get("voucher_id"));
        int quantity = (int) Math.max(1, Store.number(q.getOrDefault("quantity", "1"), "Jumlah"));
        String province = Store.required(q, "province_id", "Provinsi");
        Store.required(q, "city_id", "Kota");
        JSONArray result = new JSONArray(), couriers = catalog.array("couriers");
        for (int i = 0; i < couriers.length(); i++) {
            JSONObject c = couriers.getJSONObject(i);
            long cost = store.shippingCost(voucher, c, province, quantity), total = voucher.getLong("price") * quantity + cost;
            result.put(o("id", c.getString("id"), "name", c.getString("name"), "cost", cost, "cost_str", rupiah(cost),
                    "etd", c.getString("etd"), "payment_amount", total, "payment_amount_str", rupiah(total)));
        }
        return result;
    }

    /** A transaction as the app's Transaction.fromJson reads it. */
    JSONObject transaction(Trx t) throws JSONException {
        JSONObject v = t.voucher, product = catalog.product(v.getString("product_id")), pay = t.payment;
        JSONObject json = o("id", t.id, "date", date(t.time), "status", TRX_STATUS.get(t.status), "sn", t.sn, "phone", t.phone,
                "customer_id", t.customerId, "quantity", t.quantity, "price", t.price, "income", 0, "price_str", rupiah(t.price),
                "payment", o("id", pay.getString("id"), "name", pay.getString("name")),
                "product", o("id", product.getString("id"), "name", product.getString("name")),
                "provider", o("id", v.getInt("provider_id"), "name", v.getString("provider")),
                "voucher", o("id", v.getInt("id"), "name", v.getString("name"), "code", v.getString("code")),
                "is_success", t.status.equals("ok"), "is_in_process", t.status.equals("ip"),
                "is_waiting_payment", t.status.equals("wp"), "is_refund", false, "is_expired", false,
                "status_info", t.status.equals("wp") ? pay.getString("template") : t.status.equals("ip") ? "Pesanan sedang dikemas" : "Transaksi sukses",
                "shipping", t.shipping == null ? (Object) false : t.shipping);
        if (t.sellingPrice > 0) {
            json.put("harga_jual", t.sellingPrice);
        }
        return t.status.equals("wp") && pay.has("bank_account") ? json.put("bank_account", pay.getJSONObject("bank_account")) : json;
    }

    List<JSONObject> transactions(Map<String, String> q) throws JSONException {
        String status = q.getOrDefault("status", ""), product = q.getOrDefault("produk", ""), sid = q.getOrDefault("sid", "");
        List<JSONObject> items = new ArrayList<>();
        for (Trx t : store.trxs) {
            if (t.account == user && (status.isEmpty() || t.status.equals(status)) && inRange(t.time, q)
                    && (product.isEmpty() || t.voucher.getString("product_id").equals(product))
                    && (sid.isEmpty() || String.valueOf(t.id).equals(sid) || t.phone.contains(sid) || t.customerId.contains(sid))) {
                items.add(0, transaction(t));
            }
        }
        return items;
    }

    List<JSONObject> balanceHistory(Map<String, String> q) throws JSONException {
        String kind = q.getOrDefault("jenis", "");
        List<JSONObject> items = new ArrayList<>();
        for (Ledger l : store.ledger) {
            if (l.account == user && inRange(l.time, q) && (kind.isEmpty() || (kind.equals("debet") ? l.debet > 0 : l.kredit > 0))) {
                items.add(0, o("id", l.id, "debet", l.debet == 0 ? "0" : rupiah(l.debet), "kredit", l.kredit == 0 ? "0" : rupiah(l.kredit), "saldo_akhir", rupiah(l.saldo),
                        "keterangan", l.note, "tanggal", date(l.time)));
            }
        }
        return items;
    }

    /** The account's notifications, newest first: status 0 unread, 1 read, 2 all. */
    List<JSONObject> notes(String status) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (Note n : store.notes) {
            if (n.account == user && !n.deleted && (status.equals("2") || n.read == status.equals("1"))) {
                items.add(0, o("id", n.id, "title", n.title, "message", n.message, "link", n.link, "is_already_read", n.read,
                        "is_feedback", n.feedback, "is_for_admin", n.feedback, "date", date(n.time)));
            }
        }
        return items;
    }

    /** A deposit as the app's Invoice.parse reads it. */
    JSONObject invoice(Deposit d) throws JSONException {
        String status = store.deposit(user, String.valueOf(d.id)).status;
        JSONObject pay = d.payment;
        return o("id", d.id, "invoice_id", "DEP" + d.id, "amount", d.amount, "amount_str", rupiah(d.amount),
                "payment_id", pay.getString("id"), "payment", pay.getString("id"), "payment_logo", "{base}/assets/" + pay.getString("id") + ".png",
                "date", date(d.time), "expired_time", date(d.time + Store.DEPOSIT_MILLIS), "status", DEPOSIT_STATUS.get(status),
                "is_success", status.equals("ok"), "is_in_process", false, "is_waiting_payment", status.equals("wp"), "is_refund", false,
                "is_expired", status.equals("cl") && System.currentTimeMillis() - d.time > Store.DEPOSIT_MILLIS,
                "bank_account", pay.optJSONObject("bank_account"),
                "content_details", a(a("Metode", pay.getString("name")), a("Cara bayar", pay.getString("template"))));
    }

    /** A captcha image for confirming a deposit's payment; its token names the field that carries its id. */
    JSONObject captcha(String payment) throws JSONException {
        if (Catalog.find(catalog.object("deposit").getJSONArray("payments"), "id", payment) == null) {
            throw new Fail("Metode pembayaran tidak dikenal");
        }
        String id = Store.randomToken(), answer = Store.digits(5);
        store.captchas.put(id, answer);
        return o("captcha", "data:image/png;base64," + Base64.getEncoder().encodeToString(StubServer.textPng(answer)),
                "token", Base64.getEncoder().encodeToString(("captcha_id:" + id).getBytes(StandardCharsets.UTF_8)));
    }

    JSONArray blogCategories() throws JSONException {
        JSONArray result = new JSONArray(), all = catalog.array("blog_categories"), posts = catalog.array("blog");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = new JSONObject(all.getJSONObject(i).toString());
            int count = 0;
            for (int j = 0; j < posts.length(); j++) {
                count += posts.getJSONObject(j).getJSONArray("category").toString().contains("\"" + c.getInt("id") + "\"") ? 1 : 0;
            }
            result.put(c.put("total_posts", count));
        }
        return result;
    }

    /** A page of posts, newest first, or the one post that slug or id names (none if unknown). */
    JSONObject blog(Map<String, String> q) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        JSONArray posts = catalog.array("blog");
        for (int i = posts.length() - 1; i >= 0; i--) {
            JSONObject post = new JSONObject(posts.getJSONObject(i).toString());
            if (post.getString("slug").equals(q.getOrDefault("slug", post.getString("slug")))
                    && post.getString("id").equals(q.getOrDefault("id", post.getString("id")))) {
                items.add(post.put("thumbnail", "{base}/assets/blog-" + post.getInt("id") + ".png").put("total_comments", 0));
            }
        }
        return page(items, q.get("page"));
    }
}
