/*
 * Server stand-in (stubs/server), not part of the app: the state that the server keeps in memory.
 * Accounts (password, PIN, session tokens), balances with their ledger, transactions, deposits and
 * notifications, and the rules of ordering, paying, depositing and transferring. The seed accounts
 * come from the data file. Callers hold the store's lock (StubServer serves one request at a time).
 */
package stubserver;

import static stubserver.Catalog.o;
import static stubserver.Catalog.rupiah;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    /** An error whose message the app shows; the answer is success=false. */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    static final class Account {
        int id;
        String username, password, pin, name, email, phone, gender, address, otp = "none";
        String loginCode, pinCode;
        long balance, registered = System.currentTimeMillis();
        boolean pinRequired, loginNotify, verifyPassword, phoneVerified = true, emailVerified = true, ktpVerified;
        final Set<String> tokens = new HashSet<>();
        final Map<String, String> settings = new HashMap<>();
    }

    static final class Trx {
        int id, quantity;
        Account account;
        JSONObject voucher, payment, shipping;
        String phone, customerId, status, sn;
        long price, sellingPrice, time = System.currentTimeMillis();
    }

    static final class Deposit {
        int id;
        Account account;
        JSONObject payment;
        long amount, time = System.currentTimeMillis();
        String status = "wp";
    }

    static final class Ledger {
        int id;
        Account account;
        long debet, kredit, saldo, time = System.currentTimeMillis();
        String note;
    }

    static final class Note {
        int id;
        Account account;
        String title, message, link;
        boolean read, deleted, feedback;
        long time = System.currentTimeMillis();
    }

    static final long DUPLICATE_MILLIS = 120_000, DEPOSIT_MILLIS = 86_400_000;
    static final SecureRandom RANDOM = new SecureRandom();

    final Catalog catalog;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final List<Trx> trxs = new ArrayList<>();
    final List<Deposit> deposits = new ArrayList<>();
    final List<Ledger> ledger = new ArrayList<>();
    final List<Note> notes = new ArrayList<>();
    /** Codes sent to an e-mail or phone (pre-registration, verification) and the tokens that they give. */
    final Map<String, String> codes = new HashMap<>(), regTokens = new HashMap<>();
    /** Answers of the payment captchas that were shown, by the id that their token carries. */
    final Map<String, String> captchas = new HashMap<>();
    int nextId = 1000;

    Store(Catalog catalog) throws JSONException {
        this.catalog = catalog;
        JSONArray seed = catalog.array("accounts");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject s = seed.getJSONObject(i);
            Account a = add(s.getString("username"), s.getString("password"), s.optString("pin"),
                    s.getString("name"), s.getString("email"), s.getString("phone"));
            a.gender = s.optString("gender", "male");
            a.address = s.optString("address");
            a.balance = s.optLong("balance");
            a.pinRequired = s.optBoolean("pin_required");
        }
    }

    static String date(long time) {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(time));
    }

    static String digits(int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) {
            out.append(RANDOM.nextInt(10));
        }
        return out.toString();
    }

    /** Stands for the e-mail, SMS or WhatsApp message that a real server would send. */
    static void send(String to, String text) {
        System.out.println("[stub-server] message to " + to + ": " + text);
    }

    static String required(Map<String, String> p, String key, String label) {
        String value = p.get(key);
        if (value == null || value.trim().isEmpty()) {
            throw new Fail(label + " harus diisi");
        }
        return value.trim();
    }

    static long number(String value, String label) {
        try {
            return Long.parseLong(value.replaceAll("\\D", ""));
        } catch (NumberFormatException | NullPointerException e) {
            throw new Fail(label + " tidak valid");
        }
    }

    int id() {
        return ++nextId;
    }

    Account add(String username, String password, String pin, String name, String email, String phone) {
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.username = username;
        a.password = password;
        a.pin = pin;
        a.name = name;
        a.email = email;
        a.phone = phone;
        a.gender = "male";
        a.address = "";
        accounts.put(username.toLowerCase(), a);
        return a;
    }

    /** The account that a username, e-mail or phone number names, or null. */
    Account find(String who) {
        if (who == null || who.trim().isEmpty()) {
            return null;
        }
        String key = who.trim().toLowerCase();
        Account a = accounts.get(key);
        for (Account b : accounts.values()) {
            if (a == null && (b.email.equalsIgnoreCase(key) || b.phone.equals(key))) {
                a = b;
            }
        }
        return a;
    }

    static String randomToken() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    String issueToken(Account a) {
        String token = randomToken();
        a.tokens.add(token);
        return token;
    }

    /** The account that auth_username and auth_token name, or null. */
    Account session(Map<String, String> p) {
        Account a = find(p.get("auth_username"));
        String token = p.get("auth_token");
        return a == null || token == null || !a.tokens.contains(token) ? null : a;
    }

    /** The account that a web session's token belongs to, or null. */
    Account byToken(String token) {
        for (Account a : accounts.values()) {
            if (a.tokens.contains(token)) {
                return a;
            }
        }
        return null;
    }

    void checkPin(Account a, String pin) {
        if (pin == null || pin.isEmpty()) {
            throw new Fail("PIN harus diisi");
        }
        if (!pin.equals(a.pin)) {
            throw new Fail("PIN salah");
        }
    }

    /** Moves money in or out of a balance and writes the ledger line. */
    void move(Account a, long amount, String note) {
        if (amount < 0 && a.balance < -amount) {
            throw new Fail("Saldo tidak mencukupi. Saldo kamu " + rupiah(a.balance) + ", dibutuhkan "
                    + rupiah(-amount));
        }
        a.balance += amount;
        Ledger line = new Ledger();
        line.id = id();
        line.account = a;
        line.debet = amount < 0 ? -amount : 0;
        line.kredit = Math.max(amount, 0);
        line.saldo = a.balance;
        line.note = note;
        ledger.add(line);
    }

    Note notify(Account a, String title, String message, String link) {
        Note n = new Note();
        n.id = id();
        n.account = a;
        n.title = title;
        n.message = message;
        n.link = link;
        notes.add(n);
        return n;
    }

    /** The price of sending a physical voucher to a city with a courier. */
    long shippingCost(JSONObject voucher, JSONObject courier, String provinceId, int quantity) throws JSONException {
        long grams = Math.max(1, voucher.getLong("weight") * quantity);
        long cost = courier.getLong("per_kg") * ((grams + 999) / 1000);
        boolean local = catalog.object("shipping_from").optString("province_id").equals(provinceId);
        return local ? cost : cost * 2;
    }

    long discount(String code, long total) throws JSONException {
        if (code == null || code.isEmpty()) {
            return 0;
        }
        JSONObject coupon = catalog.find("coupons", "code", code.toUpperCase());
        if (coupon == null) {
            throw new Fail("Kupon " + code + " tidak ditemukan");
        }
        if (total < coupon.getLong("min")) {
            throw new Fail("Kupon " + code + " berlaku untuk pembelian minimal " + rupiah(coupon.getLong("min")));
        }
        return total * coupon.getLong("percent") / 100;
    }

    Trx order(Account a, Map<String, String> p) throws JSONException {
        JSONObject voucher = catalog.voucher((int) number(required(p, "voucher_id", "Produk"), "Produk"));
        if (voucher == null || voucher.getInt("status") != 1) {
            throw new Fail("Produk tidak ditemukan atau sedang gangguan");
        }
        JSONObject product = catalog.product(voucher.getString("product_id"));
        int quantity = p.containsKey("quantity") && !p.get("quantity").isEmpty() ? (int) number(p.get("quantity"), "Jumlah") : 1;
        if (quantity < voucher.getInt("min_quantity") || quantity > voucher.getInt("max_quantity")) {
            throw new Fail("Jumlah harus antara " + voucher.getInt("min_quantity") + " dan " + voucher.getInt("max_quantity"));
        }
        String phone = p.getOrDefault("phone", "").trim(), customerId = p.getOrDefault("id_plgn", "").trim();
        JSONObject labels = product.getJSONObject("labels");
        if (product.optBoolean("use_phone_number", true) && phone.isEmpty()) {
            throw new Fail(labels.optString("phone_number", "Nomor HP") + " harus diisi");
        }
        if (labels.has("customer_id") && customerId.isEmpty()) {
            throw new Fail(labels.getString("customer_id") + " harus diisi");
        }
        if (a.pinRequired) {
            checkPin(a, p.get("pin"));
        }
        if (!"1".equals(p.get("confirm"))) {
            for (Trx t : trxs) {
                if (t.account == a && t.voucher.getInt("id") == voucher.getInt("id") && t.phone.equals(phone)
                        && t.customerId.equals(customerId) && System.currentTimeMillis() - t.time < DUPLICATE_MILLIS) {
                    throw new Fail("Transaksi " + voucher.getString("name") + " ke " + (customerId.isEmpty() ? phone : customerId)
                            + " sudah pernah dilakukan pada " + date(t.time) + ". Ulangi transaksi?");
                }
            }
        }
        String paymentId = p.getOrDefault("payment", "").isEmpty() ? "balance" : p.get("payment");
        JSONObject payment = catalog.find("payments", "id", paymentId);
        JSONArray allowed = product.optJSONArray("payments");
        if (payment == null || (allowed != null && !allowed.toString().contains("\"" + paymentId + "\""))) {
            throw new Fail("Metode pembayaran tidak tersedia untuk produk ini");
        }
        Trx t = new Trx();
        t.price = voucher.getLong("price") * quantity;
        if (voucher.getInt("type") != 0) {
            String courierId = required(p, "shipping[courier_id]", "Kurir");
            JSONObject courier = catalog.find("couriers", "id", courierId);
            if (courier == null) {
                throw new Fail("Kurir tidak ditemukan");
            }
            String provinceId = required(p, "shipping[province_id]", "Provinsi"), cityId = required(p, "shipping[city_id]", "Kota");
            JSONObject province = catalog.find("regional", "id", provinceId);
            JSONObject city = province == null ? null : Catalog.find(province.getJSONArray("cities"), "id", cityId);
            if (city == null) {
                throw new Fail("Kota tujuan tidak ditemukan");
            }
            long cost = shippingCost(voucher, courier, provinceId, quantity);
            t.shipping = o("from", catalog.object("shipping_from"), "awb_number", "", "delivery_status", "Dikemas",
                    "to", o("name", required(p, "shipping[name]", "Nama penerima"), "phone", required(p, "shipping[phone]", "Nomor HP penerima"),
                            "province_id", provinceId, "province", province.getString("name"), "city_id", cityId, "city", city.getString("name"),
                            "postal_code", p.getOrDefault("shipping[postal_code]", city.getString("postal_code")), "address", required(p, "shipping[address]", "Alamat")),
                    "courier", o("id", courierId, "name", courier.getString("name"), "cost", cost, "etd", courier.getString("etd")));
            t.price += cost;
        }
        t.price -= discount(p.get("coupon_code"), voucher.getLong("price") * quantity);
        t.id = id();
        t.account = a;
        t.voucher = voucher;
        t.payment = payment;
        t.quantity = quantity;
        t.phone = phone;
        t.customerId = customerId;
        t.sn = "";
        if (paymentId.equals("balance")) {
            move(a, -t.price, "Pembelian " + voucher.getString("name") + " #" + t.id);
            t.status = voucher.getInt("type") == 0 ? "ok" : "ip";
            if (t.status.equals("ok")) {
                t.sn = digits(voucher.getString("product_id").equals("pln") ? 20 : 16);
            }
        } else {
            t.status = "wp";
        }
        trxs.add(t);
        notify(a, t.status.equals("ok") ? "Transaksi Sukses" : "Transaksi Diterima",
                voucher.getString("name") + " ke " + (customerId.isEmpty() ? phone : customerId) + " seharga "
                        + rupiah(t.price) + (t.sn.isEmpty() ? "" : ". SN: " + t.sn), "/akun/riwayat-transaksi");
        return t;
    }

    Deposit deposit(Account a, Map<String, String> p) throws JSONException {
        JSONObject terms = catalog.object("deposit");
        long amount = number(required(p, "amount", "Jumlah deposit"), "Jumlah deposit");
        String paymentId = required(p, "payment", "Metode pembayaran");
        JSONObject payment = null;
        JSONArray payments = terms.getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            if (payments.getJSONObject(i).getString("id").equals(paymentId)) {
                payment = payments.getJSONObject(i);
            }
        }
        if (!terms.getBoolean("allow_deposit") || payment == null) {
            throw new Fail("Metode pembayaran tidak tersedia");
        }
        long min = Math.max(terms.getLong("min"), payment.getLong("min"));
        long max = payment.getLong("max") == 0 ? terms.getLong("max") : Math.min(terms.getLong("max"), payment.getLong("max"));
        if (amount < min || amount > max) {
            throw new Fail("Jumlah deposit harus antara " + rupiah(min) + " dan " + rupiah(max));
        }
        if (amount % terms.getLong("multiple") != 0) {
            throw new Fail("Jumlah deposit harus kelipatan " + rupiah(terms.getLong("multiple")));
        }
        Deposit d = new Deposit();
        d.id = id();
        d.account = a;
        d.amount = amount;
        d.payment = payment;
        deposits.add(d);
        notify(a, "Tagihan Deposit", "Deposit " + rupiah(amount) + " lewat " + payment.getString("name")
                + " menunggu pembayaran", "/akun/deposit");
        return d;
    }

    /** The caller's deposit; an unpaid one turns cancelled once its day has run out. */
    Deposit deposit(Account a, String id) {
        for (Deposit d : deposits) {
            if (d.account == a && String.valueOf(d.id).equals(id)) {
                if (d.status.equals("wp") && System.currentTimeMillis() - d.time > DEPOSIT_MILLIS) {
                    d.status = "cl";
                }
                return d;
            }
        }
        throw new Fail("ID deposit tidak valid");
    }

    void pay(Deposit d) throws JSONException {
        if (!d.status.equals("wp")) {
            throw new Fail("Deposit ini tidak menunggu pembayaran");
        }
        d.status = "ok";
        move(d.account, d.amount, "Deposit #" + d.id);
        notify(d.account, "Deposit Berhasil", "Saldo bertambah " + rupiah(d.amount), "/akun/riwayat-saldo");
    }

    void transfer(Account from, Map<String, String> p) {
        Account to = find(required(p, "receiver", "Penerima"));
        if (to == null) {
            throw new Fail("Akun penerima tidak ditemukan");
        }
        if (to == from) {
            throw new Fail("Tidak bisa mengirim saldo ke akun sendiri");
        }
        long amount = number(required(p, "amount", "Jumlah"), "Jumlah");
        if (amount < 1000) {
            throw new Fail("Jumlah minimal " + rupiah(1000));
        }
        if (from.pinRequired) {
            checkPin(from, p.get("pin"));
        } else if (!from.password.equals(p.get("user_password"))) {
            throw new Fail("Password salah");
        }
        String note = p.getOrDefault("note", "").trim();
        move(from, -amount, "Kirim saldo ke " + to.username + (note.isEmpty() ? "" : ": " + note));
        move(to, amount, "Terima saldo dari " + from.username + (note.isEmpty() ? "" : ": " + note));
        notify(from, "Saldo Terkirim", rupiah(amount) + " terkirim ke " + to.name, "/akun/riwayat-saldo");
        notify(to, "Saldo Masuk", rupiah(amount) + " dari " + from.name, "/akun/riwayat-saldo");
    }
}
