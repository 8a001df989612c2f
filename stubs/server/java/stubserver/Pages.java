/*
 * Server stand-in (stubs/server), not part of the app: the web pages that the app opens in its web
 * view through autologin, which sets the web session's cookie: the ID card verification, a deposit
 * and its help, and converting phone credit to balance. Plain HTML computed from the store for the
 * account of that session.
 */
package stubserver;

import static stubserver.Catalog.rupiah;
import static stubserver.Store.date;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Store.Account;
import stubserver.Store.Deposit;
import stubserver.Store.Fail;

final class Pages {
    static final Map<String, String> TITLES = Map.of("/help/deposit", "Bantuan Deposit",
            "/akun/verifikasi-ktp", "Verifikasi KTP", "/convert-pulsa", "Tukar Pulsa");

    final Store store;

    Pages(Store store) {
        this.store = store;
    }

    /** The page at the path for the session's account (null without one), or null where no page is. */
    String page(String path, Map<String, String> p, Account a, boolean post) throws JSONException {
        Matcher view = Pattern.compile("/akun/deposit/view/(\\d+)").matcher(path);
        String title = view.matches() ? "Deposit" : TITLES.get(path);
        if (title == null) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        try {
            if (a == null) {
                throw new Fail("Silakan masuk lewat aplikasi terlebih dahulu");
            }
            if (path.equals("/akun/verifikasi-ktp")) {
                body.append("<p>Status: ").append(a.ktpVerified ? "KTP sudah diterima" : "KTP belum dikirim").append("</p>")
                        .append("<p>1. Foto KTP kamu.</p><p><button onclick=\"w38s.takePhotoKTP()\">Foto KTP</button></p>")
                        .append("<p>2. Foto selfie sambil memegang KTP.</p><p><button onclick=\"w38s.takePhotoSelfie()\">Foto Selfie</button></p>");
            } else if (path.equals("/convert-pulsa")) {
                convert(body, a, p, post);
            } else {
                deposit(body, store.deposit(a, view.matches() ? view.group(1) : p.get("id")), !view.matches());
            }
        } catch (Fail f) {
            body.append("<p><b>").append(esc(f.getMessage())).append("</b></p>");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>"
                + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    /** A deposit's figures; its help page tells first what to do next. */
    void deposit(StringBuilder out, Deposit d, boolean help) throws JSONException {
        JSONObject pay = d.payment, bank = pay.optJSONObject("bank_account");
        String expires = date(d.time + Store.DEPOSIT_MILLIS);
        if (help) {
            out.append("<p>").append(d.status.equals("ok") ? "Deposit ini sudah masuk ke saldo kamu."
                    : d.status.equals("cl") ? "Deposit ini dibatalkan. Buat deposit baru bila masih ingin mengisi saldo."
                    : "Bayar tepat " + rupiah(d.amount) + " sebelum " + expires + ", lalu tekan Konfirmasi Pembayaran. "
                    + "Bila saldo belum bertambah setelah membayar, kirim komplain dari halaman deposit.").append("</p>");
        }
        out.append("<table>");
        row(out, "Kode pembayaran", "DEP" + d.id);
        row(out, "Jumlah", rupiah(d.amount));
        row(out, "Metode", pay.getString("name"));
        row(out, "Status", Batch.DEPOSIT_STATUS.get(d.status));
        row(out, "Tanggal", date(d.time));
        row(out, "Batas bayar", expires);
        if (bank != null) {
            row(out, "Rekening", bank.getString("account") + " a.n. " + bank.getString("name"));
        }
        row(out, "Cara bayar", pay.getString("template"));
        out.append("</table>");
    }

    /** The form that turns phone credit into balance; a post credits its amount at the catalogue's rate. */
    void convert(StringBuilder out, Account a, Map<String, String> p, boolean post) throws JSONException {
        int rate = store.catalog.object("convert_pulsa").getInt("rate_percent");
        if (post) {
            try {
                String phone = Store.required(p, "phone", "Nomor HP");
                JSONObject provider = store.catalog.provider((int) Store.number(Store.required(p, "provider", "Operator"), "Operator"));
                long amount = Store.number(Store.required(p, "amount", "Nominal"), "Nominal");
                if (provider == null || !provider.getString("product").equals("pulsa")) {
                    throw new Fail("Operator tidak valid");
                }
                if (amount <= 0) {
                    throw new Fail("Nominal tidak valid");
                }
                store.move(a, amount * rate / 100, "Tukar pulsa " + provider.getString("name") + " " + rupiah(amount) + " dari " + phone);
                out.append("<p><b>Saldo bertambah ").append(rupiah(amount * rate / 100)).append("</b></p>");
            } catch (Fail f) {
                out.append("<p><b>").append(esc(f.getMessage())).append("</b></p>");
            }
        }
        out.append("<p>Saldo yang diterima ").append(rate).append("% dari nominal pulsa. Saldo kamu ").append(rupiah(a.balance)).append(".</p>")
                .append("<form method=\"post\" action=\"/convert-pulsa\"><p>Nomor HP<br><input name=\"phone\" type=\"tel\" value=\"")
                .append(esc(a.phone)).append("\"></p><p>Operator<br><select name=\"provider\">");
        JSONArray providers = store.catalog.array("providers");
        for (int i = 0; i < providers.length(); i++) {
            JSONObject provider = providers.getJSONObject(i);
            if (provider.getString("product").equals("pulsa")) {
                out.append("<option value=\"").append(provider.getInt("id")).append("\">").append(esc(provider.getString("name"))).append("</option>");
            }
        }
        out.append("</select></p><p>Nominal pulsa<br><input name=\"amount\" type=\"number\"></p><p><button type=\"submit\">Tukar</button></p></form>");
    }

    static void row(StringBuilder out, String key, String value) {
        out.append("<tr><td>").append(key).append("</td><td><b>").append(esc(value)).append("</b></td></tr>");
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
