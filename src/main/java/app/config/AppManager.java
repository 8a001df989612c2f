/*
 * Keeps one shared instance that stores the app's settings, session data and server-provided
 * catalogue in the default SharedPreferences, mostly as JSON strings that setters write and
 * getters parse again on each read. Network code gets its pieces from here: the base URL, API URLs
 * and a common parameter map with credentials, app version, location and UI mode. The username,
 * token and PIN load lazily from preferences, and their setters keep field and preference in step.
 * Links go through handleUrl, which sends base-host or trusted-host URLs to resolveIntent for a
 * native screen, falls back to an autologin WebView, and opens other hosts externally. It also
 * sets up WebViews with the JavaScript bridge and dark mode, and offers helpers for text
 * hit-testing, currency, hashing and phone numbers.
 */
package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.BlogActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.ContactUsActivity;
import com.w38s.ConvertPulsaActivity;
import com.w38s.DepositActivity;
import com.w38s.EditProfileActivity;
import com.w38s.FaqActivity;
import com.w38s.FavoritesActivity;
import com.w38s.ForgotPassActivity;
import com.w38s.HomeActivity;
import com.w38s.LoginActivity;
import com.w38s.MenuListPageActivity;
import com.w38s.MenuTabPageActivity;
import com.w38s.NotificationActivity;
import com.w38s.OrderActivityV2;
import com.w38s.ProductDetailsActivity;
import com.w38s.R;
import com.w38s.SettingsActivity;
import com.w38s.ShareActivity;
import com.w38s.ShippingAddressActivity;
import com.w38s.TestimonialActivity;
import com.w38s.TransactionsActivity;
import com.w38s.VerificationsActivity;
import com.w38s.WebViewActivity;
import com.w38s.settings.PasswordActivity;

import app.navigation.AddressDatabaseHelper;
import app.navigation.HttpRequester;
import app.navigation.ReceiptImageUtils;
import app.navigation.SecureStrings;
import app.navigation.WebBridge;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManager {
    // Ensure single instance of AppManager (singleton pattern) to handle global app state
    private static final Object lock = new Object();
    private static AppManager instance;

    // SharedPreferences instance for persistent app configuration and user data storage
    private final SharedPreferences prefs;

    // Application context used for resources, preferences, and intents
    private final Context context;

    // Cache for validation rules from server configuration
    private JSONArray validators;

    // Cached customer info checker rows
    private ArrayList checkers;

    // Cached permission settings built from the custom messages
    private AppSession permissionChecker;

    // User session details loaded from preferences
    private String username;  // Currently logged-in user's username
    private String token;     // Auth token for API calls
    private String pinApp;    // PIN for app-level security (if enabled)

    // Cached host name of the base URL
    private String cachedHost;

    // Default theme ID if no preference is set (e.g., 1 or 2 for light/dark)
    public static int defaultThemeId = 1;

    // Cache of products by their ID
    private final HashMap productCache;

    // Private constructor to prevent external instantiation and ensure singleton
    private AppManager(Context context) {
        // The Context given by the first caller is kept and used for every intent, resource lookup
        // and database helper created later.
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Filled only by getProductById; nothing in this class removes entries, so they last as
        // long as the instance.
        productCache = new HashMap();
    }

    // Ensures single instance of AppManager is created and returned safely in multi-threaded environments
    public static AppManager getInstance(Context ctx) {
        // Holding the lock across the null check and the creation makes two threads racing on
        // first use get the same object; once it exists, ctx is ignored.
        synchronized (lock) {
            if (instance == null) {
                instance = new AppManager(ctx);
            }
            return instance;
        }
    }

    // Converts a Y-coordinate on a TextView to its corresponding line number in the layout
    private int getLineForY(TextView widget, float y) {
        // Removes the top padding and floors at 0, so touches above the text map to the first
        // line, then caps at the last content pixel and adds the vertical scroll. E.g. y=5 with
        // top padding 10 clamps to 0, and with scrollY 40 the layout is asked for the line at 40.
        float clampedY = Math.max(0.0f, y - widget.getTotalPaddingTop());
        float vCoord = (float) Math.min(widget.getHeight() - widget.getTotalPaddingBottom() - 1, clampedY) + widget.getScrollY();
        return widget.getLayout().getLineForVertical((int) vCoord);
    }

    // Gets the character offset for a given X-coordinate on a given line in the TextView
    private int getOffsetForX(TextView widget, int line, float x) {
        // x goes through toScrollX first, so padding and horizontal scroll are applied before the
        // layout finds the nearest character on that line.
        return widget.getLayout().getOffsetForHorizontal(line, toScrollX(widget, x));
    }

    // Parses a query string from a URL into a map of key-value pairs with UTF-8 decoding
    public static Map parseQuery(URL url) throws UnsupportedEncodingException {
        // LinkedHashMap keeps parameters in URL order. A query string is required: URL.getQuery()
        // returns null when there is none and split then throws NullPointerException, which
        // resolveIntent's catch turns into a null result.
        Map query_pairs = new LinkedHashMap();
        String query = url.getQuery();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // Only a key written as name=... is decoded; a pair with no '=' or starting with '='
            // becomes the key as written, e.g. 'c' or '=x'.
            String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            // First occurrence wins: for a=1&a=2 the map holds a mapped to 1.
            if (!query_pairs.containsKey(key)) {
                // ++idx steps past the '=' and the value is decoded only when something follows
                // it, so both 'b=' and 'c' map to an empty string.
                String value = idx > 0 && pair.length() > ++idx ? URLDecoder.decode(pair.substring(idx), "UTF-8") : "";
                query_pairs.put(key, value);
            }
        }
        return query_pairs;
    }

    // Converts a horizontal touch position to a TextView's scrolled content coordinate
    private float toScrollX(TextView widget, float x) {
        // Same clamping as getLineForY on the horizontal axis: left padding removed, floored at 0,
        // capped at the last content column, then the horizontal scroll added.
        float hCoord = Math.max(0.0f, x - widget.getTotalPaddingLeft());
        return (float) Math.min(widget.getWidth() - widget.getTotalPaddingRight() - 1, hCoord) + widget.getScrollX();
    }

    // Scales a bitmap to a width of 252 pixels (e.g., for printing) while maintaining aspect ratio
    private Bitmap scaleForPrint(Bitmap source) {
        int targetWidth = 252;
        // The height keeps the aspect ratio: a 504x300 bitmap has ratio 1.68, and 252 / 1.68 gives
        // 150. Narrower sources are scaled up to 252.
        int scaledHeight = Math.round(targetWidth / ((float) source.getWidth() / source.getHeight()));
        return Bitmap.createScaledBitmap(source, targetWidth, scaledHeight, false);
    }

    // Returns the base URL of the app (decrypted from an encrypted constant)
    private String getBaseUrl() {
        // Every base-derived value (API URLs, absolute links, host checks) comes from this call.
        // The string is rebuilt on each call, and only the host derived from it is cached, in
        // getHost2.
        return SecureStrings.get("c9dd3c3b39f024fb", "M2M1ZoC2HebfHNNvN2N5KqSc0cn3n9j7dQdo4lFPdwtUQmih9X26FfPzxz0S/gqU").toString();
    }

    // Opens the given URL in a WebViewActivity with autologin parameter set to true by default
    private void openWebView(String url) {
        // handleUrl uses this for same-site links with no native screen, so those pages open with
        // autologin on.
        openWebViewWithAutologin(url, true);
    }

    // Launches WebViewActivity with specified URL and autologin flag
    private void openWebViewWithAutologin(String url, boolean autologin) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("autologin", autologin);
        context.startActivity(intent);
    }

    // Saves the timestamp of the last payment confirmation to preferences
    public void setLastConfirmPayment(long value) {
        // Stored as a string rather than a long; getLastConfirmPayment parses it back, and an
        // unset key reads as 0.
        prefs.edit().putString("last_confirm_payment", String.valueOf(value)).apply();
    }

    // Resolves an internal app link path to the appropriate activity Intent
    public Intent resolveIntent(String url, String path) {
        // Returns null when no screen matches, which handleUrl takes as the cue to open the page
        // in a WebView. url is the full link and is used only for query parameters; path is
        // matched mostly by prefix, so the order of the checks decides which screen wins.
        if (path == null) {
            return null;
        }

        // Paths under /in-app/ are app-only routes; one that matches none of them returns null
        // without trying the site routes further down.
        if (path.startsWith("/in-app/")) {
            // Simple path-to-activity mappings
            if (path.startsWith("/in-app/edit-profile")) {
                return new Intent(context, EditProfileActivity.class);
            }

            if (path.startsWith("/in-app/convert-pulsa")) {
                return new Intent(context, ConvertPulsaActivity.class);
            }

            // Handle order page deep link with parameters
            if (path.startsWith("/in-app/order-page")) {
                try {
                    // Relative links are made absolute first, because java.net.URL needs a scheme
                    // and host.
                    URL urlObj = new URL(ensureAbsoluteUrl(url));
                    Map params = parseQuery(urlObj);
                    // Without a product parameter no order screen opens, and the method falls
                    // through to the null return.
                    if (params.containsKey("product")) {
                        Intent intent = createOrderIntent();
                        intent.putExtra("product_id", (String) params.get("product"));
                        // Handle provider selection (single or multiple)
                        if (params.containsKey("provider_id")) {
                            // provider_id takes precedence over provider_ids when both are
                            // present, and it is passed on as an int.
                            intent.putExtra("provider_id", Integer.parseInt(Objects.requireNonNull((String) params.get("provider_id"))));
                        } else if (params.containsKey("provider_ids")) {
                            try {
                                // parseQuery has already decoded the value once and this decodes
                                // it again, so a query value %252C reaches the order screen as
                                // ','.
                                intent.putExtra("provider_ids", URLDecoder.decode(Objects.requireNonNull((String) params.get("provider_ids")), StandardCharsets.UTF_8.name()));
                            } catch (UnsupportedEncodingException e) {
                                intent.putExtra("provider_ids", Objects.requireNonNull((String) params.get("provider_ids")));
                            }
                        }
                        // Add optional parameters
                        if (params.containsKey("phone")) {
                            intent.putExtra("phone", (String) params.get("phone"));
                        }
                        if (params.containsKey("customer_id")) {
                            intent.putExtra("customer_id", (String) params.get("customer_id"));
                        }
                        if (params.containsKey("voucher_id")) {
                            intent.putExtra("voucher_id", (String) params.get("voucher_id"));
                        }
                        // Handle custom UI attributes
                        if (params.containsKey("background_color")) {
                            intent.putExtra("attr_background_color", (String) params.get("background_color"));
                        }
                        if (params.containsKey("icon")) {
                            intent.putExtra("attr_icon", (String) params.get("icon"));
                        }
                        if (params.containsKey("circle_icon")) {
                            // Any value other than '0' or 'false' counts as true, including the
                            // empty value from a bare circle_icon with no '='.
                            boolean isCircleIcon = !Objects.equals(params.get("circle_icon"), "0") &&
                                    !Objects.equals(params.get("circle_icon"), "false");
                            intent.putExtra("attr_circle_icon", isCircleIcon);
                        }
                        if (params.containsKey("show_icon")) {
                            boolean showIcon = !Objects.equals(params.get("show_icon"), "0") &&
                                    !Objects.equals(params.get("show_icon"), "false");
                            intent.putExtra("attr_show_icon", showIcon);
                        }
                        if (params.containsKey("title")) {
                            intent.putExtra("attr_title", (String) params.get("title"));
                        }
                        return intent;
                    }
                } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException e) {
                    // Graceful fallback
                }
                // Reached after a caught failure (bad URL, no query string, a null value) or when
                // the product parameter is absent.
                return null;
            }

            // Handle share deep link
            if (path.startsWith("/in-app/share")) {
                try {
                    URL urlObj = new URL(ensureAbsoluteUrl(url));
                    Map params = parseQuery(urlObj);

                    // An image share takes precedence over text and opens the app's own
                    // ShareActivity rather than a system chooser.
                    if (params.containsKey("base64img")) {
                        Intent intent = new Intent(context, ShareActivity.class);
                        intent.putExtra("base64img", (String) params.get("base64img"));
                        intent.setType("text/plain");
                        return intent;
                    }

                    // Handle text share variants
                    Intent intent = null;
                    // text is preferred over message when both are present; either one becomes
                    // EXTRA_TEXT.
                    if (params.containsKey("text")) {
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, (String) params.get("text"));
                        intent.setType("text/plain");
                    } else if (params.containsKey("message")) {
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, (String) params.get("message"));
                        intent.setType("text/plain");
                    }

                    if (intent != null) {
                        // Wrapped in a system chooser whose heading is the title parameter, or
                        // none if it is absent.
                        intent = Intent.createChooser(intent,
                                params.containsKey("title") ? (CharSequence) params.get("title") : null);
                        return intent;
                    }
                } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException e) {
                    // Graceful fallback
                }
                return null;
            }

            // Simple activity mappings for common in-app paths
            if (path.startsWith("/in-app/favorites")) {
                return new Intent(context, FavoritesActivity.class);
            }
            if (path.startsWith("/in-app/shipping-address")) {
                return new Intent(context, ShippingAddressActivity.class);
            }
            // The three specific settings routes must stay above the plain /in-app/settings
            // prefix, which would otherwise match them first.
            if (path.startsWith("/in-app/settings/change-password")) {
                return new Intent(context, PasswordActivity.class);
            }
            if (path.startsWith("/in-app/settings/pin-app")) {
                return new Intent(context, SettingsActivity.class).putExtra("action", "pin-app");
            }
            if (path.startsWith("/in-app/settings/pin-trx")) {
                return new Intent(context, SettingsActivity.class).putExtra("action", "pin-trx");
            }
            if (path.startsWith("/in-app/settings/edit-pin")) {
                return new Intent(context, SettingsActivity.class).putExtra("action", "edit-pin");
            }
            if (path.startsWith("/in-app/settings")) {
                return new Intent(context, SettingsActivity.class);
            }

            // Dynamic menu pages with IDs
            Matcher m = Pattern.compile("^/in-app/menu-list-page/([-a-z0-9]+)?$").matcher(path);
            if (m.matches()) {
                return new Intent(context, MenuListPageActivity.class).putExtra("id", m.group(1));
            }

            m = Pattern.compile("^/in-app/menu-tab-page/([-a-z0-9]+)?$").matcher(path);
            if (m.matches()) {
                return new Intent(context, MenuTabPageActivity.class).putExtra("id", m.group(1));
            }

            // Fallback for unmatched in-app paths
            return null;
        }

        // Handles fallback paths (not in /in-app/)
        // Matches specific paths to appropriate activities or config-based URLs
        if (path.startsWith("/user/login")) {
            return new Intent(context, LoginActivity.class);
        }
        if (path.startsWith("/user/forgot-password")) {
            return createForgotPassIntent();
        }
        if (path.startsWith("/faq")) {
            return new Intent(context, FaqActivity.class);
        }
        // An exact match rather than a prefix: /akun/verifikasi-ktp, the default from
        // getKtpVerificationUrl, does not open this screen, matches nothing else below and so ends
        // in the WebView.
        if (path.equals("/akun/verifikasi")) {
            return new Intent(context, VerificationsActivity.class);
        }
        // Logout links are routed to the account screen as well.
        if (path.startsWith("/akun/profil") || path.startsWith("/user/logout")) {
            return new Intent(context, AccountActivity.class);
        }
        if (path.startsWith("/akun/riwayat-saldo")) {
            return new Intent(context, BalanceActivity.class);
        }
        if (path.startsWith("/akun/notifikasi")) {
            return new Intent(context, NotificationActivity.class);
        }
        if (path.startsWith("/akun/transfer-saldo")) {
            return new Intent(context, BalanceActivity.class).putExtra("transfer", true);
        }
        if (path.equals("/akun/deposit")) {
            // If custom deposit WebView URL config is set, use it
            if (!getConfigValue("deposit_url", "").toString().isEmpty()) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", getConfigValue("deposit_url", "").toString());
                return intent;
            }
            return createDepositIntent();
        }
        if (path.equals("/akun/riwayat-transaksi")) {
            return new Intent(context, TransactionsActivity.class).putExtra("transfer", true);
        }
        if (path.startsWith("/akun/pengaturan")) {
            return new Intent(context, SettingsActivity.class);
        }
        if (path.startsWith("/akun/contact-us")) {
            return new Intent(context, ContactUsActivity.class);
        }
        if (path.startsWith("/testimonial")) {
            return new Intent(context, TestimonialActivity.class);
        }
        if (path.startsWith("/blog")) {
            // Handle blog post detail vs. list
            Matcher m = Pattern.compile("^/blog/([-a-z0-9]+)?$").matcher(path);
            if (m.matches()) {
                return new Intent(context, BlogSinglePostActivity.class)
                        .putExtra("slug", m.group(1));
            }
            return new Intent(context, BlogActivity.class);
        }
        if (path.equals("/")) {
            return new Intent(context, HomeActivity.class);
        }
        // Handle product detail pages (/produk/category/service/id)
        if (path.matches("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)/([-a-z0-9#]+)?$")) {
            String[] segments = path.split("-");
            Intent intent = new Intent(context, ProductDetailsActivity.class);
            intent.putExtra("id", Integer.valueOf(segments[segments.length - 1]));
            return intent;
        }

        // No resolution found
        return null;
    }

    // Updates the timestamp of the last user feedback sent
    public void setLastSendFeedback(long value) {
        // Same string storage as setLastConfirmPayment; getLastSendFeedback reads it back with 0
        // as the default.
        prefs.edit().putString("last_send_feedback", String.valueOf(value)).apply();
    }

    // Saves the timestamp of the last payment recorded from the receipt printer
    public void setLastPrintTime(long value) {
        prefs.edit().putString("last_print_time", String.valueOf(value)).apply();
    }

    // Adds a number to the recent/favorite list for a given service/type (max 10 items)
    public void addRecentNumber(String serviceType, String phone) {
        // The list is rebuilt with the new number first, then the older entries in order without
        // any copy of it, capped at 10 in total. E.g. stored [A, B, C] plus B gives [B, A, C].
        String lastNumbersJson = prefs.getString("last_numbers", "{}");
        try {
            JSONObject data = new JSONObject(lastNumbersJson);
            JSONArray numbers = new JSONArray();
            numbers.put(phone);  // New number first
            if (data.has(serviceType)) {
                JSONArray lastNumbers = data.getJSONArray(serviceType);
                // Keep up to 10 most recent, no duplicates
                for (int i = 0; i < lastNumbers.length(); i++) {
                    if (numbers.length() < 10 && !lastNumbers.getString(i).equals(phone)) {
                        numbers.put(lastNumbers.getString(i));
                    }
                }
            }
            // Only this service's list is replaced; other service keys in the stored object stay
            // as they were.
            data.put(serviceType, numbers);
            prefs.edit().putString("last_numbers", data.toString()).apply();
        } catch (JSONException ignored) {
            // Fail silently on parse error
        }
    }

    // Returns the KTP verification URL from config or default relative path
    public String getKtpVerificationUrl() {
        // The cast assumes that the config stores a string under this key.
        String configured = (String) getConfigValue("ktp_verification_url", "");
        return !configured.isEmpty() ? configured : "akun/verifikasi-ktp";
    }

    // Sets a list of recent numbers for a specific service type (overwrites existing)
    public void setRecentNumbers(String serviceType, ArrayList<String> numbers) {
        // Replaces this service's list exactly as given, without the de-duplication or 10-item cap
        // of addRecentNumber. If the stored JSON cannot be parsed, the write is dropped.
        String lastNumbersJson = prefs.getString("last_numbers", "{}");
        try {
            JSONObject data = new JSONObject(lastNumbersJson);
            JSONArray jsonNumbers = new JSONArray();
            for (String num : numbers) {
                jsonNumbers.put(num);
            }
            data.put(serviceType, jsonNumbers);
            prefs.edit().putString("last_numbers", data.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    // Retrieves the timestamp of the last payment confirmation
    public long getLastConfirmPayment() {
        return Long.parseLong(prefs.getString("last_confirm_payment", "0"));
    }

    // Retrieves the timestamp of the last feedback sent
    public long getLastSendFeedback() {
        return Long.parseLong(prefs.getString("last_send_feedback", "0"));
    }

    // Retrieves the list of recent numbers for a specific service, or null if none
    public ArrayList<String> getRecentNumbers(String serviceType) {
        // Returns null, not an empty list, when nothing is stored, the service has no entry or the
        // JSON fails to parse, so callers must check.
        String lastNumbersJson = prefs.getString("last_numbers", null);
        if (lastNumbersJson != null) {
            try {
                JSONObject data = new JSONObject(lastNumbersJson);
                if (data.has(serviceType)) {
                    ArrayList<String> numbers = new ArrayList<>();
                    JSONArray jsonNumbers = data.getJSONArray(serviceType);
                    for (int i = 0; i < jsonNumbers.length(); i++) {
                        numbers.add(jsonNumbers.getString(i));
                    }
                    return numbers;
                }
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    // Sets or removes the background color for the main page (null to remove)
    public void setMainPageBgColor(String value) {
        // Removing the key rather than storing an empty string makes getMainPageBgColor return
        // null; saveConfig calls this with null when the server colour is missing or empty.
        if (value == null) {
            prefs.edit().remove("main_page_bgcolor").apply();
        } else {
            prefs.edit().putString("main_page_bgcolor", value).apply();
        }
    }

    // Saves the main/product page configuration from server as JSON string
    public void setMainPage(JSONArray jsonArray) {
        prefs.edit().putString("main_page", jsonArray.toString()).apply();
    }

    // Saves payment group data (e.g., available payment methods grouped)
    public void setPaymentGroup(JSONObject jsonObject) {
        prefs.edit().putString("payment_group", jsonObject.toString()).apply();
    }

    // Retrieves the business logo bitmap, with optional print scaling
    // Prefers custom "logo" over "print_logo" setting
    public Bitmap getLogo(int scale) {
        // Only scale 1 triggers print scaling, and only for the logo key; print_logo is returned
        // at its stored size whatever scale is passed.
        String logo = prefs.getString("logo", null);
        if (logo != null) {
            if (scale == 1) {  // Scale for printing
                return scaleForPrint(ReceiptImageUtils.decodeBase64Bitmap(logo));
            }
            return ReceiptImageUtils.decodeBase64Bitmap(logo);
        }
        // Fallback to print logo
        String printLogo = prefs.getString("print_logo", null);
        return printLogo != null ? ReceiptImageUtils.decodeBase64Bitmap(printLogo) : null;
    }

    // Saves server-provided payment methods list as JSON
    public void setPayments(JSONArray jsonArray) {
        prefs.edit().putString("payments", jsonArray.toString()).apply();
    }

    // Gets the saved background color for the main page (null if unset)
    public String getMainPageBgColor() {
        return prefs.getString("main_page_bgcolor", null);
    }

    // Sets the app-level PIN entry (also caches it immediately)
    public void setPinApp(String value) {
        // The field and the preference are updated together, so getPinApp returns the new value
        // without rereading preferences.
        this.pinApp = value;
        prefs.edit().putString("pin_app", value).apply();
    }

    // Retrieves the raw main page JSON configuration as string
    public String getMainPage() {
        // An unset key yields an empty JSON array string, so callers can parse it without a null
        // check.
        return prefs.getString("main_page", "[]");
    }

    // Stores vouchers/products for a specific menu/category key
    // Merges with existing vouchers structure (top-level keys are category names)
    public void setVouchers(String menuId, JSONArray jsonArray) {
        // Each menuId owns one key in the stored object and its array is replaced whole, while
        // other menus' arrays stay. If the stored JSON cannot be parsed, the new data is dropped
        // without notice.
        String registrationsJson = prefs.getString("vouchers", null);
        try {
            JSONObject registrations;
            if (registrationsJson == null) {
                registrations = new JSONObject();
            } else {
                registrations = new JSONObject(registrationsJson);
            }
            registrations.put(menuId, jsonArray);
            prefs.edit().putString("vouchers", registrations.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    // Sets detailed product information (e.g., colors, messages) for each key
    // Stores as JSON map: key -> info object
    public void setProductInfo(HashMap<String, ProductInfo> productInfo) throws JSONException {
        // The stored object is rebuilt from the map alone, so keys missing from productInfo
        // disappear. getProductInfo reads it back through ProductInfo.fromJson.
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, ProductInfo> entry : productInfo.entrySet()) {
            JSONObject jsonPI = new JSONObject();
            jsonPI.put("background_color", entry.getValue().backgroundColor);
            jsonPI.put("border_color", entry.getValue().borderColor);
            jsonPI.put("text_color", entry.getValue().textColor);
            jsonPI.put("message", entry.getValue().message);
            jsonObject.put(entry.getKey(), jsonPI);
        }
        prefs.edit().putString("product_info", jsonObject.toString()).apply();
    }

    // Gets the character offset in a TextView for a given (x, y) touch coordinate
    public int getOffsetForPoint(TextView widget, float x, float y) {
        // Returns -1 before the TextView has been laid out and has no Layout yet.
        return widget.getLayout() == null ? -1 : getOffsetForX(widget, getLineForY(widget, y), x);
    }

    // Stores the preferred product layout type ("list" or "grid", defaults to "list")
    public void setProductLayout(String value) {
        prefs.edit().putString("product_layout", value).apply();
    }

    // Creates a new Intent for the order/purchase activity
    public Intent createOrderIntent() {
        // resolveIntent builds its order-page links from this intent as well.
        return new Intent(context, com.w38s.OrderActivityV3.class);
    }

    // Saves regional data (provinces/cities list) as JSON
    public void setRegional(JSONArray jsonArray) {
        // Read back and parsed by getRegional.
        getPrefs().edit().putString("regional", jsonArray.toString()).apply();
    }

    // Returns maximum allowed PIN length (hardcoded 6 for specific host, else config or 4)
    public int getMaxPinLength() {
        // One hard-coded host always allows 6 digits; other hosts use max_pin_length from server
        // config, or 4. The config value must be an integer for the cast to succeed.
        return getHost2().equals("store-two.example") ? 6 : (Integer) getConfigValue("max_pin_length", 4);
    }

    // Toggles display of product images in lists
    public void setShowProductImage(boolean value) {
        getPrefs().edit().putBoolean("show_product_image", value).apply();
    }

    // Whether the product screen's menu offers switching between its full and light version
    public boolean isVersionSwitchAvailable() {
        // Absent from config means true; a non-boolean value would fail the cast.
        return (Boolean) getConfigValue("version_switch", true);
    }

    // The full version of the product screen shows the product's images, the light one does not
    public boolean isFullVersion() {
        return getPrefs().getBoolean("full_version", true);
    }

    public void setFullVersion(boolean value) {
        getPrefs().edit().putBoolean("full_version", value).apply();
    }

    // Loads available payment methods from preferences into model objects
    public ArrayList<PaymentMethod> getPayments() {
        // Parsing stops at the first entry missing a required field (id, name, template, rate,
        // round or disabled); the entries read before it are still returned.
        ArrayList<PaymentMethod> payments = new ArrayList<>();
        String jsonString = getPrefs().getString("payments", "[]");
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                PaymentMethod payment = new PaymentMethod();
                payment.setId(jsonObject.getString("id"));
                payment.setName(jsonObject.getString("name"));
                payment.setTemplate(jsonObject.getString("template"));
                payment.setRate(jsonObject.getInt("rate"));
                payment.setRound(jsonObject.getInt("round"));
                // confirm_button defaults to true when absent, while disabled has no default and
                // is inverted into enabled.
                payment.setConfirmButton(!jsonObject.has("confirm_button") || jsonObject.getBoolean("confirm_button"));
                payment.setEnabled(!jsonObject.getBoolean("disabled"));  // Note: 'disabled' field
                payments.add(payment);
            }
        } catch (JSONException ignored) {
        }
        return payments;
    }


    /**
     * Merges into the stored map from voucher id to description: the given keys overwrite and all
     * others stay. getVoucherDescriptionById reads this map.
     */
    public void setVoucherDescriptions(Map<String, String> vouchers) {
        String registrationsJson = getPrefs().getString("vouchers_description", "{}");
        try {
            JSONObject registrations = new JSONObject(registrationsJson);
            for (Map.Entry<String, String> vi : vouchers.entrySet()) {
                System.out.println(vi.getKey() + " = " + vi.getValue());
                if (registrations.has(vi.getKey())) {
                    registrations.remove(vi.getKey());
                }
                registrations.put(vi.getKey(), vi.getValue());
            }
            getPrefs().edit().putString("vouchers_description", registrations.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    public AppSession getPermissionChecker() {
        // Built once from the permissions entry of the custom messages and then reused, so this
        // instance does not pick up later changes to app_config.
        if (permissionChecker == null) {
            this.permissionChecker = new AppSession(context, (JSONObject) getInstance(context)
                    .getCustomMessage("permissions", new JSONObject()));
        }
        return permissionChecker;
    }

    public void setSort(boolean value) {
        prefs.edit().putBoolean("sort", value).apply();
    }

    public String getPinApp() {
        // Lazy cache: the first call reads pin_app, an empty string if unset, and later calls
        // return the field.
        if (pinApp != null) {
            return pinApp;
        }
        this.pinApp = prefs.getString("pin_app", "");
        return pinApp;
    }

    public void setToken(String value) {
        // Kept in the field and in preferences together; buildRequestParams, buildAutologinUrl and
        // answerHttpAuth all read it through getToken.
        this.token = value;
        prefs.edit().putString("token", value).apply();
    }

    public String[] getPaperSizes() {
        return new String[]{"58mm"};
    }

    public void setUsername(String value) {
        this.username = value;
        prefs.edit().putString("username", value).apply();
    }

    /**
     * First looks for a description on the voucher with this id inside the stored vouchers for
     * menuId, then falls back to the separate vouchers_description map, which may return null.
     */
    public String getVoucherDescription(String menuId, int voucherId) {
        String registrationsJson = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject registrations = new JSONObject(registrationsJson);
            if (registrations.has(menuId)) {
                JSONArray vouchers = registrations.getJSONArray(menuId);
                for (int i = 0; i < vouchers.length(); i++) {
                    JSONObject voucher = vouchers.getJSONObject(i);
                    // An entry without an integer id raises JSONException, which ends the scan and
                    // goes straight to the fallback lookup.
                    if (voucher.getInt("id") == voucherId && voucher.has("description")) {
                        return voucher.getString("description");
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        return getVoucherDescriptionById(voucherId);
    }

    public void setValidators(JSONArray validators) {
        // Cached in memory and persisted; getValidators returns the field when it is set.
        this.validators = validators;
        getPrefs().edit().putString("validators", validators.toString()).apply();
    }

    public HashMap<String, ProductInfo> getProductInfo() {
        HashMap<String, ProductInfo> productInfo = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(prefs.getString("product_info", new JSONObject().toString()));
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                String key = iter.next();
                productInfo.put(key, ProductInfo.fromJson(jsonObject.getJSONObject(key)));
            }
        } catch (JSONException ignored) {
        }
        return productInfo;
    }

    public String getProductLayout() {
        return prefs.getString("product_layout", "list");
    }

    public void loadHtml(Activity current, WebView webView, String html, WebBridge bridge) {
        // The WebView is configured with the bridge before loading, so the injected page can call
        // it straight away.
        configureWebView(current, webView, bridge);
        webView.loadDataWithBaseURL("file:///android_asset/", "<!DOCTYPE html><html lang=\"en\">" +
                "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">" +
                "<link rel=\"stylesheet\" href=\"file:///android_asset/css/bootstrap.min.css\">" +
                "<style type=\"text/css\">@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/" + current.getString(R.string.font_file) + "');}*{font-family: 'OpenSans-Regular';}</style></head>" +
                "<body><div class=\"container\" style=\"padding-right:2px;padding-left:2px;\">" + html + "</div></body></html>", "text/html", "UTF-8", null);
    }

    public GridLayoutManager createGridLayoutManager(boolean twoColumns) {
        // Two columns only when the stored layout is grid and the caller asks for two; the list
        // layout always gets one column.
        return getProductLayout().equals("grid") ? (twoColumns ? new GridLayoutManager(context, 2) : new GridLayoutManager(context, 1))
                : new GridLayoutManager(context, 1);
    }

    public void configureWebView(Activity current, WebView webView, WebBridge bridge) {
        WebSettings settings = webView.getSettings();
        // The user agent is replaced entirely by the literal string WebView.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setUserAgentString("WebView");
        if (bridge != null) {
            // The bridge is exposed to page scripts under the name w38s. When no bridge is
            // supplied, a new WebBridge for the current activity is created with false as its
            // second argument.
            webView.addJavascriptInterface(bridge.setWebView(webView), "w38s");
        } else {
            webView.addJavascriptInterface(new WebBridge(current, false).setWebView(webView), "w38s");
        }
        // Any download link is handed to an external app through ACTION_VIEW rather than being
        // saved by the WebView.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            current.startActivity(intent);
        });
        // For enable dark mode on android
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // Only the night bits of uiMode are compared, so other configuration flags do not
            // affect the choice.
            int nightModeFlags =
                    current.getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    // Below API 29 the compat force-dark setting is used, and from API 33
                    // algorithmic darkening; on API 29 to 32 nothing is changed here.
                    if (Build.VERSION.SDK_INT < 29) {
                        WebSettingsCompat.setForceDark(settings, settings.FORCE_DARK_ON);
                    } else if (Build.VERSION.SDK_INT >= 33) {
                        settings.setAlgorithmicDarkeningAllowed(true);
                    }
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                case Configuration.UI_MODE_NIGHT_NO:
                    if (Build.VERSION.SDK_INT < 29) {
                        WebSettingsCompat.setForceDark(settings, settings.FORCE_DARK_OFF);
                    } else if (Build.VERSION.SDK_INT >= 33) {
                        settings.setAlgorithmicDarkeningAllowed(false);
                    }
                    break;
            }
        }
    }

    /**
     * A null groupId returns every group's products in key order; a groupId that is not stored
     * yields an empty list. A malformed entry stops parsing and returns the products read so far.
     */
    public ArrayList<PpobProduct> getVouchers(String groupId) {
        ArrayList<PpobProduct> vouchers = new ArrayList<PpobProduct>();
        String registrationsJson = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject registrations = new JSONObject(registrationsJson);
            if (groupId == null || registrations.has(groupId)) {
                for (Iterator<String> iter = registrations.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    if (groupId == null || groupId.equals(key)) {
                        JSONArray products = registrations.getJSONArray(key);
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject product = products.getJSONObject(i);
                            vouchers.add(PpobProduct.fromJson(context, product));
                        }
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        return vouchers;
    }

    /**
     * filteredIds is matched on its keys, which must be provider ids as strings: a product with
     * provider 7 is kept only if the key '7' exists. A null map returns the list unfiltered.
     */
    public ArrayList<PpobProduct> getFilteredVouchers(String groupId, LinkedHashMap filteredIds) {
        ArrayList<PpobProduct> vouchers = getVouchers(groupId);
        if (filteredIds == null) {
            return vouchers;
        }
        ArrayList<PpobProduct> registrations = new ArrayList<>();
        for (int i = 0; i < vouchers.size(); i++) {
            if (filteredIds.containsKey(String.valueOf(vouchers.get(i).getProviderId()))) {
                registrations.add(vouchers.get(i));
            }
        }
        return registrations;
    }

    /**
     * Cities reuse PageInfo: page holds the city id, cursor its name and total its postal code. A
     * province missing its cities array or any field ends the parse.
     */
    public ArrayList<Province> getRegional() {
        ArrayList<Province> province = new ArrayList<>();
        String jsonString = getPrefs().getString("regional", "[]");
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONArray jsonArray1 = jsonObject.getJSONArray("cities");
                ArrayList<PageInfo> city = new ArrayList<>();
                for (int j = 0; j < jsonArray1.length(); j++) {
                    JSONObject jsonObject1 = jsonArray1.getJSONObject(j);
                    PageInfo regions = new PageInfo();
                    regions.setPage(jsonObject1.getInt("id"));
                    regions.setCursor(jsonObject1.getString("name"));
                    regions.setTotal(jsonObject1.getInt("postal_code"));
                    city.add(regions);
                }

                Province p = new Province();
                p.setId(jsonObject.getInt("id"));
                p.setName(jsonObject.getString("name"));
                p.setCities(city);
                province.add(p);
            }
        } catch (JSONException ignored) {
        }
        return province;
    }

    /**
     * Keys are voucher ids written as strings; returns null when the id is absent or the stored
     * JSON cannot be parsed.
     */
    public String getVoucherDescriptionById(int voucherId) {
        String registrationsJson = getPrefs().getString("vouchers_description", "{}");
        try {
            String key = String.valueOf(voucherId);
            JSONObject registrations = new JSONObject(registrationsJson);
            if (registrations.has(key)) {
                return registrations.getString(key);
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Prefixes the base URL and adds a slash only when it is missing, so 'akun/x' and '/akun/x'
     * both become base + '/akun/x', and null gives the bare base URL. It does not check for an
     * already absolute URL; ensureAbsoluteUrl does that first.
     */
    public String toAbsoluteUrl(String url) {
        if (url != null) {
            if (url.startsWith("/")) {
                url = getBaseUrl() + url;
            } else {
                url = getBaseUrl() + "/" + url;
            }
            return url;
        }
        return getBaseUrl();
    }

    public String appendThemeParam(String url) {
        // If the exact ui_mode pair for the current theme is already present, the URL comes back
        // unchanged. Otherwise, e.g., 'p?a=1' in dark mode becomes 'p?a=1&ui_mode=dark' and 'p'
        // becomes 'p?ui_mode=dark'.
        String params = "ui_mode=" + (isDarkMode() ? "dark" : "light");
        if (url.contains(params)) {
            return url;
        }
        if (url.contains("?")) {
            return url + "&" + params;
        } else {
            return url + "?" + params;
        }
    }

    public String[] getLabels() {
        return new String[]{
                context.getString(R.string.price),
                context.getString(R.string.sale),
                context.getString(R.string.commission)};
    }

    public void clearProducts() {
        getPrefs().edit().remove("products").apply();
    }

    public String getToken() {
        if (token != null) {
            return token;
        }
        this.token = prefs.getString("token", "");
        return token;
    }

    public void clearVouchers() {
        getPrefs().edit().remove("vouchers").apply();
    }

    public void fetchTransactionDetails(HttpRequester h, int transactionId, HttpRequester.ResponseCallback cb) {
        // Starts from the common parameters and adds an indexed list of simple requests plus keyed
        // requests that carry the transaction id. All of it goes to the get API endpoint through
        // the caller's HttpRequester, and the response reaches cb.
        Map params = buildRequestParams();
        params.put("requests[0]", "recaptcha_key");
        params.put("requests[1]", "account");
        params.put("requests[2]", "print_logo");
        params.put("requests[3]", "payments");
        params.put("requests[testimonial][transaction_id]", String.valueOf(transactionId));
        params.put("requests[transaction_details][id]", String.valueOf(transactionId));
        params.put("requests[transaction_details][product_choices_support]", "1");
        h.request(buildApiUrl("get"), params, cb);
    }

    public void clearVoucherDescriptions() {
        getPrefs().edit().remove("vouchers_description").apply();
    }

    public String getUsername() {
        if (username != null) {
            return username;
        }
        this.username = prefs.getString("username", "");
        return username;
    }

    public void clearValidators() {
        // Clears both the memory cache and the stored copy, so the next getValidators call returns
        // an empty array.
        validators = null;
        getPrefs().edit().remove("validators").apply();
    }

    public JSONArray getValidators() {
        // Lazy: parses the stored array once. Stored text that fails to parse becomes an empty
        // array, which is then cached too.
        if (validators != null) {
            return validators;
        }
        String jsonString = getPrefs().getString("validators", "[]");
        try {
            validators = new JSONArray(jsonString);
        } catch (JSONException e) {
            validators = new JSONArray();
        }
        return validators;
    }

    public boolean hasPermissions(String... permissions) {
        // Returns true when there is nothing to check (null context, or a null or empty list);
        // otherwise every permission must be granted.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isDarkMode() {
        return isDarkTheme(context);
    }

    public String formatCurrency(double number) {
        // Uses the Indonesian locale; stripping ',00' removes a zero fraction, so 15000 loses its
        // trailing ',00' while a non-zero fraction such as ',50' stays.
        NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));
        return nf.format(number).replace(",00", "");
    }

    public boolean isDarkTheme(Context context) {
        // Theme 1 is light and 2 is dark; any other stored id follows the ui_mode string resource.
        int themeId = prefs.getInt("app_theme_id", defaultThemeId);
        if (themeId == 1) {
            return false;
        } else if (themeId == 2) {
            return true;
        } else {
            // App Theme auto
            return context.getResources().getString(R.string.ui_mode).equals("dark");
        }
    }

    public String buildApiUrl(String serviceName) {
        // 'get' and '/get' both give base + '/api/v2/get', and null gives base + '/api/v2'.
        return serviceName != null ? (serviceName.startsWith("/") ? getBaseUrl() + "/api/v2" + serviceName : getBaseUrl() + "/api/v2/" + serviceName) : getBaseUrl() + "/api/v2";
    }

    public boolean shouldShowProductImageButton() {
        return (Boolean) getConfigValue("show_hide_product_image_button", true);
    }

    /**
     * Reads the app_config object, which is separate from the config object that saveConfig
     * writes; the JSON is parsed again on every call.
     */
    public Object getAppConfigValue(String key, Object defaultValue) {
        try {
            String jsonString = prefs.getString("app_config", new JSONObject().toString());
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has(key)) {
                return jsonObject.get(key);
            }
        } catch (JSONException ignored) {
        }
        return defaultValue;
    }

    public boolean isFavorite(int id) {
        // try-with-resources closes the helper when done. Because id is an int, the concatenated
        // where clause is simply, e.g., voucher_id=42.
        try (
                SQLiteOpenHelper openHelper = new AddressDatabaseHelper(context)
        ) {
            SQLiteDatabase db = openHelper.getReadableDatabase();
            long count = DatabaseUtils.queryNumEntries(db, "favorites", "voucher_id=" + id, null);
            return count != 0;
        }
    }

    public String buildAutologinUrl(String uri) {
        // The target is made absolute and Base64-encoded into redirect, and the username and token
        // are appended as query parameters of the autologin endpoint.
        String url = buildApiUrl("autologin?auth_username=" + getUsername() + "&auth_token=" + getToken()
                + "&redirect=" + Base64.encodeToString(ensureAbsoluteUrl(uri).getBytes(), Base64.DEFAULT));
        return url;
    }

    public boolean shouldShowProductImage() {
        // Server config can switch product images off for everyone; only when it allows them does
        // the user's own toggle from setShowProductImage apply.
        if ((Boolean) getConfigValue("show_product_image", true)) {
            return prefs.getBoolean("show_product_image", true);
        }
        return false;
    }

    public ArrayList<CatalogEntry> getProducts() {
        // Returns an empty list if no products are stored. Fields land in CatalogEntry setters
        // with unrelated names: the provider label goes to url, the voucher label to subtitle, the
        // input types to footer and tag, and the payment ids to popupMenu. Readers of CatalogEntry
        // must use the same mapping.
        ArrayList<CatalogEntry> products = new ArrayList<CatalogEntry>();
        String jsonString = getPrefs().getString("products", null);
        if (jsonString != null) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    JSONObject labels = jsonObject.getJSONObject("labels");
                    CatalogEntry product = new CatalogEntry();
                    product.setId(jsonObject.getString("id"));
                    product.setTitle(jsonObject.getString("name"));
                    product.setIcon(jsonObject.getString("image"));
                    product.setUrl(labels.getString("provider"));
                    product.setSubtitle(labels.getString("voucher"));
                    if (jsonObject.has("payments")) {
                        ArrayList<String> paymentIds = new ArrayList<>();
                        JSONArray payments = jsonObject.getJSONArray("payments");
                        for (int j = 0; j < payments.length(); j++) {
                            paymentIds.add(payments.getString(j));
                        }
                        product.setPopupMenu(paymentIds);
                    }
                    // Each optional boolean flag here and below defaults to true when absent.
                    product.setBold(!jsonObject.has("use_phone_number") || jsonObject.getBoolean("use_phone_number"));
                    if (labels.has("phone_number")) {
                        product.setSubtext(labels.getString("phone_number"));
                    }
                    if (labels.has("customer_id")) {
                        product.setCaption(labels.getString("customer_id"));
                    }
                    if (jsonObject.has("input_types")) {
                        if (jsonObject.getJSONObject("input_types").has("phone_number")) {
                            product.setFooter(jsonObject.getJSONObject("input_types").getString("phone_number"));
                        }
                        if (jsonObject.getJSONObject("input_types").has("customer_id")) {
                            product.setTag(jsonObject.getJSONObject("input_types").getString("customer_id"));
                        }
                    }

                    product.setExpanded(!jsonObject.has("replace628") || jsonObject.getBoolean("replace628"));

                    product.setVisible(!jsonObject.has("show_customer_id_buttons") || jsonObject.getBoolean("show_customer_id_buttons"));
                    product.setEnabled(!jsonObject.has("show_phone_number_buttons") || jsonObject.getBoolean("show_phone_number_buttons"));
                    products.add(product);
                }
            } catch (JSONException ignored) {
            }
        }
        return products;
    }

    public boolean isSortEnabled() {
        return prefs.getBoolean("sort", true);
    }

    public CatalogEntry getProductById(String id) {
        // On a miss every stored product is parsed and cached, so one miss fills the cache. An id
        // still missing afterwards returns null, and the full parse runs again on the next call.
        if (productCache.containsKey(id)) {
            return (CatalogEntry) productCache.get(id);
        }
        ArrayList<CatalogEntry> products = getProducts();
        for (int i = 0; i < products.size(); i++) {
            CatalogEntry product = products.get(i);
            // Refresh the product cache
            productCache.put(product.getId(), product);
        }
        if (productCache.containsKey(id)) {
            return (CatalogEntry) productCache.get(id);
        }
        return null;
    }

    public boolean isSpecialHost() {
        // Compared against the cached base host from getHost2.
        return getHost2().equals("store-three.example") || getHost2().equals("store-four.example")
                || getHost2().equals("store-five.example") || getHost2().equals("app.store-five.example");
    }

    public ListRow findChecker(int menuId, int position) {
        // Checkers are built on first use and reused after that.
        if (checkers == null) {
            checkers = buildCheckers();
        }
        for (ListRow checker : (ArrayList<ListRow>) checkers) {
            if (menuId == checker.getCount() || position == checker.getPosition()) {
                return checker;
            }
        }
        return null;
    }

    public boolean isPinAppEnabled() {
        return getPrefs().getBoolean("pref_use_pin_app", false);
    }

    public ArrayList buildCheckers() {
        String subtitle = (String) getConfigValue("checker_request_name", "customer_info");
        JSONArray checkerRows = new JSONArray();
        ArrayList<ListRow> checkers0 = new ArrayList<>();
        for (int i = 0; i < checkerRows.length(); i++) {
            ListRow checker = null;
            try {
                JSONArray checkerRow = checkerRows.getJSONArray(i);
                // A row is read as [subtitle, count, position, optional tag]; a row that fails to
                // parse is skipped rather than ending the loop.
                checker = new ListRow().setTitle(subtitle)
                        .setSubtitle(checkerRow.getString(0))
                        .setCount(checkerRow.getInt(1))
                        .setPosition(checkerRow.getInt(2))
                        .setTag(checkerRow.length() > 3 ? checkerRow.getString(3) : null);
            } catch (JSONException ignore) {
                // Skip invalid checker row
                continue;
            }
            checkers0.add(checker);
        }
        // Assigns the cache as well as returning it, so findChecker reuses this list.
        return checkers = checkers0;
    }

    public boolean isPinTrxEnabled() {
        return getPrefs().getBoolean("pref_use_pin_trx", false);
    }

    /**
     * Parses the stored config string on every call and returns the raw JSON value. Callers cast
     * it, so a value of the wrong type from the server makes the cast throw ClassCastException.
     */
    public Object getConfigValue(String key, Object defaultValue) {
        try {
            String jsonString = prefs.getString("config", new JSONObject().toString());
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has(key)) {
                return jsonObject.get(key);
            }
        } catch (JSONException ignored) {
        }
        return defaultValue;
    }

    public String md5(String s) {
        // An empty input returns null instead of a digest.
        if (s.isEmpty()) {
            return null;
        }
        String MD5 = "MD5";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            // getBytes uses the platform default charset.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Two lowercase hex digits per byte
                hexString.append(Integer.toHexString(aMessageDigest & 0xff | 0x100).substring(1, 3));
            }
            return hexString.toString();
        } catch (
                NoSuchAlgorithmException e) {
            return null;
        }
    }

    public Object getCustomMessage(String key, Object defaultValue) {
        // Looks the key up inside the custom_messages object of app_config; the cast assumes that
        // entry is a JSON object.
        JSONObject map = (JSONObject) getAppConfigValue("custom_messages", new JSONObject());
        if (map.has(key)) {
            try {
                return map.get(key);
            } catch (JSONException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public void handleUrl(String urlString) {
        urlString = ensureAbsoluteUrl(urlString);
        try {
            // Only the copy used for parsing is lowercased; the original casing is kept for
            // resolveIntent's query parameters and for the WebView or external URL.
            URI uri = new URI(urlString.toLowerCase());
            String host = uri.getHost();
            if (host != null
                    && (
                    host.replaceFirst("^www\\.", "").equals(getHost2())
                            || Arrays.asList(trustedHosts).contains(host.replaceFirst("^www\\.", ""))
            )) {
                if (uri.getPath() != null) {
                    Intent intent = resolveIntent(urlString, uri.getPath().toLowerCase());
                    if (intent != null) {
                        context.startActivity(intent);
                    } else {
                        // Same-site pages with no native screen open in the app's WebView with
                        // autologin.
                        openWebView(urlString);
                    }
                } else {
                    openWebView(urlString);
                }
            } else {
                // External links
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                // Links to any other host open in an external app chosen by the system.
                context.startActivity(intent);
            }
        } catch (URISyntaxException e) {
            // A URL that java.net.URI cannot parse is handed to the system as it is.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            context.startActivity(intent);
        }
    }

    public Map buildRequestParams() {
        // The version fields stay empty strings if the package lookup fails.
        String versionName = "", versionCode = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = String.valueOf(packageInfo.versionCode);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // A new mutable map is built on each call, so callers such as fetchTransactionDetails can
        // add entries without affecting one another.
        Map params = new HashMap();
        params.put("auth_username", getUsername());
        params.put("auth_token", getToken());
        params.put("app_version_code", versionCode);
        params.put("app_version_name", versionName);
        params.put("app_reg_id", getFcmToken());
        params.put("longitude", prefs.getString("longitude", ""));
        params.put("latitude", prefs.getString("latitude", ""));
        params.put("location_updated", String.valueOf(prefs.getLong("location_updated", 0)));
        params.put("ui_mode", isDarkMode() ? "dark" : "light");
        params.put("c_rswa", "0");
        params.put("c_rswe", "0");
        params.put("c_rswa_e", "0");
        params.put("c_gg", "1");
        params.put("c_rc", "1");
        params.put("c_pn", "1");
        params.put("c_h2w", "1");
        params.put("vss", "1");

        return params;
    }

    public Intent createDepositIntent() {
        return new Intent(context, DepositActivity.class);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public String getHost2() {
        // Cached after the first successful parse; if parsing fails the field stays null and the
        // next call tries again.
        if (cachedHost != null) {
            return cachedHost;
        }
        try {
            cachedHost = new URI(getBaseUrl()).getHost().toLowerCase().replaceFirst("www.", "");
        } catch (URISyntaxException ignored) {
        }
        return cachedHost;
    }

    public String ensureAbsoluteUrl(String url) {
        // A string containing an http or https scheme is treated as absolute; anything else gets
        // the base URL prefixed by toAbsoluteUrl.
        return url.contains("http://") || url.contains("https://") ? url : toAbsoluteUrl(url);
    }

    /**
     * Answers an HTTP auth challenge with the username and token only when it comes from the host
     * of the page that was opened; any other host is cancelled.
     */
    public void answerHttpAuth(HttpAuthHandler handler, String pageUrl, String host) {
        // pageUrl may be relative; it is resolved against the base URL before its host is compared
        // without regard to case, and a null host always cancels.
        if (host != null && host.equalsIgnoreCase(Uri.parse(ensureAbsoluteUrl(pageUrl)).getHost())) {
            handler.proceed(getUsername(), getToken());
        } else {
            handler.cancel();
        }
    }

    public static final String[] trustedHosts = new String[]{"t.me", "telegram.org", "store-one.example"};

    public JSONArray getDefaultCategories() throws JSONException {

        return new JSONArray("[{\"title\":\"Kategori Produk\",\"contents\":[{\"id\":\"pulsa\",\"title\":\"Telkomsel\",\"background_color\":\"#fe0022\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/telkomsel.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Indosat\",\"background_color\":\"#fed500\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/indosat.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"XL Axiata\",\"background_color\":\"#1c3771\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/xl.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"AXIS\",\"background_color\":\"#712c92\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/axis.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Three\",\"background_color\":\"#b02e7f\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/three.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Smartfren\",\"background_color\":\"#ff0f57\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/smartfren.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Token PLN\",\"background_color\":\"#006492\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/pln.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Gojek\",\"background_color\":\"#00ac0b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/gojek.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"OVO\",\"background_color\":\"#4d2ca1\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/ovo.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"DANA\",\"background_color\":\"#339fed\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/dana.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"ShopeePay\",\"background_color\":\"#ee4b2b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/shopeepay.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Maxim\",\"background_color\":\"#ffcd00\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/maxim.png\",\"link\":\"\"}]}]");
    }

    public String normalizePhone(String phone) {
        // Only the 628 prefix is rewritten: '6281234' becomes '081234', while '+628...' or '08...'
        // come back unchanged.
        if (phone.startsWith("628")) {
            return "08" + phone.substring(3);
        }
        return phone;
    }

    public Intent createForgotPassIntent() {
        return new Intent(context, ForgotPassActivity.class);
    }

    public String getFcmToken() {
        return prefs.getString("fcm_token", "");
    }

    public void setProducts(JSONArray jsonArray) {
        // Overwrites the whole product list that getProducts reads; productCache is left as it is.
        getPrefs().edit().putString("products", jsonArray.toString()).apply();
    }

    public void saveConfig(JSONObject result) throws JSONException {
        // With a config section, its results object is stored after adding a false
        // custom_contact_list when missing, and the main page colour and the transaction-PIN
        // preference are derived from it. Without one, a minimal config replaces the old one and
        // the colour is cleared, while pref_use_pin_trx keeps its earlier value.
        if (result.has("config")) {
            JSONObject config = result.getJSONObject("config").getJSONObject("results");
            if (!config.has("custom_contact_list")) {
                config.put("custom_contact_list", false);
            }
            getPrefs().edit().putString("config", config.toString()).apply();
            if (config.has("main_page_bgcolor") && !config.getString("main_page_bgcolor").isEmpty()) {
                setMainPageBgColor(config.getString("main_page_bgcolor"));
            } else {
                setMainPageBgColor(null);
            }
            if (config.has("pin_required")) {
                // isPinTrxEnabled reads this flag; a config without pin_required turns it off.
                getPrefs().edit().putBoolean("pref_use_pin_trx", config.getBoolean("pin_required")).apply();
            } else {
                getPrefs().edit().putBoolean("pref_use_pin_trx", false).apply();
            }
        } else {
            JSONObject config = new JSONObject().put("custom_contact_list", false);
            getPrefs().edit().putString("config", config.toString()).apply();
            setMainPageBgColor(null);
        }
    }

    public String getHttpFailureMessage(String name, String defaultValue) {
        // Messages come from the http_failure_messages object in app_config, keyed by name;
        // defaultValue is returned when the name is missing or the lookup fails.
        JSONObject jsonObject = (JSONObject) getAppConfigValue("http_failure_messages", new JSONObject());
        try {
            if (jsonObject.has(name)) {
                return jsonObject.getString(name);
            }
        } catch (JSONException ignore) {
            // Intentionally ignored
        }
        return defaultValue;
    }

    public void setFcmToken(String token) {
        // Read by getFcmToken and sent as app_reg_id in every buildRequestParams map.
        prefs.edit().putString("fcm_token", token).apply();
    }
}
