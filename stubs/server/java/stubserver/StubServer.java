/*
 * Server stand-in (stubs/server), not part of the app: a small working replacement for the app's
 * own server, which can't be had. It answers <base>/api/v2/<name> as the app's callers expect:
 * parameters from a form body, a multipart body or the query string, on GET or POST; always
 * status 200 with a JSON object (success, message, results; new_token after a password change).
 * The web pages that the app opens through autologin come from Pages. The state lives in Store and
 * the catalogue in stubs/server/catalog.json.
 *
 * Start: StubServer.start(port) (0 = a free port), then url(); or main(), which takes the port from
 * the system property "w38s.server" (default http://127.0.0.1:8080), the address that the app's
 * SecureStrings stand-in returns. Google sign-in is not checked: sign-with-google trusts the e-mail.
 */
package stubserver;

import static stubserver.Catalog.o;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import stubserver.Store.Account;
import stubserver.Store.Deposit;
import stubserver.Store.Fail;
import stubserver.Store.Note;

public final class StubServer {
    public static final String SERVER_PROPERTY = "w38s.server";
    static final String API = "/api/v2/";
    final HttpServer server;
    final ExecutorService pool;
    final Store store;
    final Batch batch;
    final Pages pages;

    private StubServer(int port) throws Exception {
        store = new Store(Catalog.load());
        batch = new Batch(store);
        pages = new Pages(store);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a loopback port; 0 takes a free one. */
    public static StubServer start(int port) throws Exception {
        return new StubServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = URI.create(System.getProperty(SERVER_PROPERTY, "http://127.0.0.1:8080")).getPort();
        StubServer stub = start(port < 0 ? 80 : port);
        System.out.println("[stub-server] serving " + stub.url() + API + "; seed accounts from stubs/server/catalog.json");
        Thread.currentThread().join();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null ? url() : "http://" + host;
            Map<String, String> p = params(ex);
            if (path.equals(API + "autologin")) {
                autologin(ex, p, base);
            } else if (path.startsWith("/assets/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", solidPng(path));
            } else if (path.equals("/tos") || path.equals("/privacy-policy")) {
                String html = store.catalog.data.getString(path.equals("/tos") ? "tos" : "privacy_policy");
                send(ex, 200, "text/html; charset=utf-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                Matcher cookie = Pattern.compile("w38s_session=([^;\\s]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
                String page;
                JSONObject answer;
                synchronized (store) {
                    page = pages.page(path, p, store.byToken(cookie.find() ? cookie.group(1) : null), ex.getRequestMethod().equals("POST"));
                    answer = page == null ? answer(path, p) : null;
                }
                send(ex, 200, page == null ? "application/json; charset=utf-8" : "text/html; charset=utf-8",
                        (page == null ? answer.toString() : page).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            String message = JSONObject.quote("Kesalahan server: " + e);
            send(ex, 200, "application/json; charset=utf-8", ("{\"success\":false,\"message\":" + message + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query string, then a form or multipart body over it. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
                if (name.find()) {
                    String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                    p.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            decode(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    static void decode(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Sets a web session cookie for a valid token and redirects to the Base64 URL in redirect. */
    void autologin(HttpExchange ex, Map<String, String> p, String base) throws IOException {
        String target;
        try {
            target = new String(Base64.getMimeDecoder().decode(p.getOrDefault("redirect", "").replace(' ', '+')), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            target = "";
        }
        if (!target.startsWith("http")) {
            target = base + (target.startsWith("/") ? target : "/" + target);
        }
        synchronized (store) {
            Account a = store.session(p);
            if (a != null) {
                ex.getResponseHeaders().add("Set-Cookie", "w38s_session=" + p.get("auth_token") + "; Path=/; HttpOnly");
            }
        }
        ex.getResponseHeaders().set("Location", target);
        send(ex, 302, "text/plain", new byte[0]);
    }

    JSONObject answer(String path, Map<String, String> p) throws Exception {
        try {
            return route(path, p, store.session(p));
        } catch (Fail f) {
            return o("success", false, "message", f.getMessage());
        }
    }

    static JSONObject done(String message) throws Exception {
        return o("success", true, "message", message);
    }

    JSONObject route(String path, Map<String, String> p, Account a) throws Exception {
        Matcher payment = Pattern.compile("/payment/([^/]+)/deposit/(\\d+)").matcher(path);
        if (!payment.matches() && !path.startsWith(API)) {
            throw new Fail("Alamat " + path + " tidak dikenal");
        }
        String name = payment.matches() ? "/payment" : path.substring(API.length());
        switch (name) {
            case "get":
                return batch.answer(p, a);
            case "login":
                return login(p);
            case "sign-with-google":
                return signWithGoogle(p);
            case "register-terms":
                return done("").put("results", o("content", store.catalog.data.getString("tos")));
            case "register":
                return register(p);
            case "pre-register":
                return preRegister(p);
            case "forgot-password": {
                Account who = store.find(Store.required(p, "user", "Username"));
                if (who == null) {
                    throw new Fail("Akun tidak ditemukan");
                }
                who.loginCode = Store.digits(8);
                Store.send(who.email, "kode masuk sekali pakai " + who.loginCode);
                return done("Kode masuk sekali pakai telah dikirim ke " + Batch.mask(who.email));
            }
            default:
        }
        if (a == null) {
            throw new Fail("Sesi login kamu telah berakhir, silakan login kembali");
        }
        switch (name) {
            case "order": {
                Store.Trx t = store.order(a, p);
                String message = t.status.equals("ok") ? "Transaksi sukses" : t.status.equals("ip") ? "Pesanan diproses" : "Silakan selesaikan pembayaran";
                return done(message).put("status", true).put("results", o("id", t.id));
            }
            case "send-balance":
                store.transfer(a, p);
                return done("Saldo berhasil dikirim");
            case "deposit":
                return done("Deposit dibuat, silakan lakukan pembayaran").put("status", true)
                        .put("results", o("id", store.deposit(a, p).id));
            case "cancel_deposit": {
                Deposit d = store.deposit(a, p.get("id"));
                if (!d.status.equals("wp")) {
                    throw new Fail("Deposit ini tidak bisa dibatalkan");
                }
                d.status = "cl";
                return done("Deposit dibatalkan");
            }
            case "/payment": {
                Deposit d = store.deposit(a, payment.group(2));
                if (!d.payment.getString("id").equals(payment.group(1))) {
                    throw new Fail("Metode pembayaran tidak cocok");
                }
                if (d.payment.optBoolean("captcha") && !p.getOrDefault("captcha", "").equals(store.captchas.remove(p.getOrDefault("captcha_id", "")))) {
                    throw new Fail("Kode captcha salah");
                }
                store.pay(d);
                return done("Pembayaran diterima, saldo sudah ditambahkan");
            }
            case "update-payment-status": {
                for (Store.Trx t : store.trxs) {
                    if (t.account == a && String.valueOf(t.id).equals(p.get("id"))) {
                        t.sellingPrice = Store.number(Store.required(p, "amount", "Jumlah bayar"), "Jumlah bayar");
                        return done("Pembayaran " + Catalog.rupiah(t.sellingPrice) + " dicatat");
                    }
                }
                throw new Fail("ID transaksi tidak valid");
            }
            case "send-feedback": {
                String invoice = p.getOrDefault("invoice_id", "");
                Note n = store.notify(a, invoice.isEmpty() ? "Pesan ke admin" : "Komplain deposit " + invoice,
                        Store.required(p, "message", "Pesan"), "");
                n.feedback = true;
                n.read = true;
                return done("Pesan terkirim");
            }
            case "update-profile": {
                String phone = p.getOrDefault("nomor_hp", "").trim();
                Account other = store.find(phone);
                if (other != null && other != a) {
                    throw new Fail("Nomor HP sudah dipakai akun lain");
                }
                a.name = Store.required(p, "nama", "Nama");
                a.gender = p.getOrDefault("jenis_kelamin", a.gender).matches("male|female") ? p.get("jenis_kelamin") : a.gender;
                a.address = p.getOrDefault("alamat", a.address);
                a.phone = phone.isEmpty() ? a.phone : phone;
                return done("Profil disimpan");
            }
            case "update-security": {
                String otp = Store.required(p, "otp", "OTP");
                if (!otp.matches("email|sms|none")) {
                    throw new Fail("Pilihan OTP tidak valid");
                }
                a.otp = otp;
                a.loginNotify = "1".equals(p.get("login_notify"));
                a.verifyPassword = "yes".equals(p.get("password_verify"));
                return done("Pengaturan keamanan disimpan");
            }
            case "change-password": {
                String current = Store.required(p, "current_password", "Password lama");
                String next = Store.required(p, "new_password", "Password baru");
                if (!a.password.equals(current)) {
                    throw new Fail("Password lama salah");
                }
                if (next.length() < 6) {
                    throw new Fail("Password minimal 6 karakter");
                }
                a.password = next;
                a.tokens.clear();
                return done("Password berhasil diubah").put("new_token", store.issueToken(a));
            }
            case "change-pin": {
                if (p.containsKey("pin_sms")) {
                    a.pin = Batch.newPin(p.get("pin_sms"));
                    return done("PIN berhasil diubah");
                }
                String pin = Batch.newPin(Store.required(p, "new_pin", "PIN baru"));
                String old = p.getOrDefault("old_pin", ""), code = p.getOrDefault("otp_code", "");
                if (!a.pin.isEmpty() && !(a.pin.equals(old) || a.pin.equals(code) || code.equals(a.pinCode) && !code.isEmpty())) {
                    throw new Fail("PIN lama atau kode OTP salah");
                }
                a.pin = pin;
                a.pinCode = null;
                return done("PIN berhasil diubah");
            }
            case "verify-phone": case "verify-email": {
                String to = name.equals("verify-phone") ? a.phone : a.email, code = p.getOrDefault("code", "");
                if (code.isEmpty()) {
                    store.codes.put(to, Store.digits(5));
                    Store.send(to, "kode verifikasi " + store.codes.get(to));
                    return done("Kode verifikasi telah dikirim ke " + Batch.mask(to));
                }
                if (!code.equals(store.codes.get(to))) {
                    throw new Fail("Kode verifikasi salah");
                }
                store.codes.remove(to);
                a.phoneVerified |= to.equals(a.phone);
                a.emailVerified |= to.equals(a.email);
                return done("Verifikasi berhasil");
            }
            case "my_verification":
                return done("").put("results", o("required", o("phone", true, "email", true, "ktp", false),
                        "verifications", o("phone", o("data", a.phone, "verified", a.phoneVerified),
                                "email", o("data", a.email, "verified", a.emailVerified), "ktp", o("verified", a.ktpVerified))));
            case "verification/send/ktp": case "verification/send/selfie":
                if (p.getOrDefault("image", "").isEmpty()) {
                    throw new Fail("Foto harus diunggah");
                }
                a.ktpVerified |= name.endsWith("ktp");
                return done("Foto diterima");
            case "notifications-mark-as-read": {
                String id = p.getOrDefault("id", "");
                boolean found = false;
                for (Note n : store.notes) {
                    if (n.account == a && !n.deleted && (id.isEmpty() || String.valueOf(n.id).equals(id))) {
                        n.read = found = true;
                    }
                }
                if (!found && !id.isEmpty()) {
                    throw new Fail("Notifikasi tidak ditemukan");
                }
                return done("Notifikasi ditandai sudah dibaca");
            }
            case "delete-notifications": {
                String type = Store.required(p, "type", "Jenis");
                if (!type.matches("all|already_read")) {
                    throw new Fail("Jenis tidak valid");
                }
                for (Note n : store.notes) {
                    n.deleted |= n.account == a && (type.equals("all") || n.read);
                }
                return done("Notifikasi dihapus");
            }
            default:
                throw new Fail("Alamat " + path + " tidak dikenal");
        }
    }

    JSONObject login(Map<String, String> p) throws Exception {
        String password = Store.required(p, "password", "Password");
        Account a = store.find(Store.required(p, "username", "Username"));
        if (a == null) {
            throw new Fail("Akun tidak ditemukan");
        }
        if (a.loginCode != null && a.loginCode.equals(password)) {
            a.loginCode = null;
        } else if (!a.password.equals(password)) {
            throw new Fail(a.loginCode != null && password.matches("\\d{5}") ? "Kode OTP salah" : "Password salah");
        } else if (!a.otp.equals("none")) {
            a.loginCode = Store.digits(5);
            String to = a.otp.equals("email") ? a.email : a.phone;
            Store.send(to, "kode OTP login " + a.loginCode);
            return done("Kode OTP telah dikirim").put("results", o("otp", a.otp, "otp_value", Batch.mask(to)));
        }
        if (a.loginNotify) {
            store.notify(a, "Login Baru", "Akun kamu baru saja masuk di perangkat lain", "");
        }
        return done("Login berhasil").put("results", o("otp", "", "token", store.issueToken(a)));
    }

    JSONObject signWithGoogle(Map<String, String> p) throws Exception {
        Store.required(p, "token", "Token Google");
        String email = Store.required(p, "email", "Email");
        Account a = store.find(email);
        String token = a != null ? store.issueToken(a) : Store.randomToken();
        if (a == null) {
            store.regTokens.put(token, email.toLowerCase());
        }
        return done(a == null ? "Akun belum terdaftar" : "Login berhasil").put("results", o("username", a == null ? "" : a.username, "email", email, "token", token));
    }

    JSONObject register(Map<String, String> p) throws Exception {
        String username = Store.required(p, "username", "Username"), email = Store.required(p, "email", "Email");
        String phone = Store.required(p, "phone", "Nomor HP"), password = Store.required(p, "password", "Password");
        String pin = p.getOrDefault("pin", ""), ref = p.getOrDefault("ref", "").trim();
        String etoken = p.getOrDefault("etoken", p.getOrDefault("email_token", "")), ptoken = p.getOrDefault("ptoken", p.getOrDefault("phone_token", ""));
        if (!username.matches("[A-Za-z0-9_]{4,20}")) {
            throw new Fail("Username harus 4 sampai 20 huruf atau angka");
        }
        if (!email.contains("@")) {
            throw new Fail("Email tidak valid");
        }
        if (password.length() < 6) {
            throw new Fail("Password minimal 6 karakter");
        }
        if (!pin.isEmpty()) {
            Batch.newPin(pin);
        }
        if (store.find(username) != null || store.find(email) != null || store.find(phone) != null) {
            throw new Fail("Username, email atau nomor HP sudah terdaftar");
        }
        if (!ref.isEmpty() && store.find(ref) == null) {
            throw new Fail("Kode referral " + ref + " tidak ditemukan");
        }
        if (!etoken.isEmpty() && !email.equalsIgnoreCase(store.regTokens.get(etoken))
                || !ptoken.isEmpty() && !phone.equals(store.regTokens.get(ptoken))) {
            throw new Fail("Verifikasi email atau nomor HP tidak valid");
        }
        Account a = store.add(username, password, pin, username, email, phone);
        a.address = p.getOrDefault("address", "");
        a.emailVerified = !etoken.isEmpty();
        a.phoneVerified = !ptoken.isEmpty();
        store.notify(a, "Selamat Datang", "Akun " + username + " sudah aktif", "");
        return done("Pendaftaran berhasil, silakan login");
    }

    /** Without a code it sends one to the phone or e-mail; with the right code it gives a token. */
    JSONObject preRegister(Map<String, String> p) throws Exception {
        String kind = p.getOrDefault("phone", "").isEmpty() ? "email" : "phone";
        String value = Store.required(p, kind, kind.equals("phone") ? "Nomor HP" : "Email").toLowerCase();
        String code = p.getOrDefault("code", ""), token = "";
        if (code.isEmpty()) {
            store.codes.put(value, Store.digits(5));
            Store.send(value, "kode verifikasi " + store.codes.get(value));
        } else if (code.equals(store.codes.get(value))) {
            store.codes.remove(value);
            token = Store.randomToken();
            store.regTokens.put(token, value);
        } else {
            throw new Fail("Kode verifikasi salah");
        }
        return done(token.isEmpty() ? "Kode verifikasi telah dikirim ke " + value : "Terverifikasi")
                .put("results", o("token", token, kind, value));
    }

    /** A plain square whose colour follows from the asset's name. */
    static byte[] solidPng(String name) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
        for (int i = 0; i < 48 * 48; i++) {
            image.setRGB(i % 48, i / 48, rgb);
        }
        return png(image);
    }

    /** The text in black on white, as a captcha shows it. */
    static byte[] textPng(String text) {
        BufferedImage image = new BufferedImage(24 * text.length(), 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), 48);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 32));
        g.drawString(text, 4, 36);
        g.dispose();
        return png(image);
    }

    static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
