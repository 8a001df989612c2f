/*
 * Robolectric tests for home, its bottom menu, the menu list and tab pages, the account menu and
 * the web view, all signed in as budi against the server. Before each test signIn stores budi's
 * token and returns the AppManager whose preferences the tests read, and a new application is
 * created afterwards. Screens are opened through AccountTest.open or followed with follow, and
 * waitFor polls until the server's data shows up.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.AppManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ServerTest {
    /**
     * Preferences holder of the signed-in user, read by the tests for the cached bottom menu, the
     * list mode and the current token.
     */
    AppManager prefs;

    @Before
    public void signInAsBudi() throws Exception {
        prefs = signIn("budi", AccountTest.token("budi", "budi1234"));
        // as in the app, the first screen's context becomes the one that AppManager starts screens from
        newApplication();
    }

    /**
     * All text in the screen's window, collected from its decor view by ScreenTest.text.
     */
    static String texts(Activity screen) {
        return ScreenTest.text(screen.getWindow().getDecorView());
    }

    @Test
    public void homeShowsTheBalanceAndTheMenusOfTheServer() {
        HomeActivity home = AccountTest.open(HomeActivity.class);
        waitFor(() -> texts(home).contains("Saldo Rp 250.000"));
        BottomNavigationView menu = home.findViewById(R.id.btm_nav);
        // Items 1 and 4 carry the server's menu titles, so these assertions also pin the order in
        // which the bottom menu is built.
        assertEquals("Transaksi", menu.getMenu().getItem(1).getTitle().toString());
        assertEquals("Lainnya", menu.getMenu().getItem(4).getTitle().toString());
    }

    @Test
    public void bottomMenuOpensItsScreensAndTheMenuListPageShowsTheServersItems() {
        HomeActivity home = AccountTest.open(HomeActivity.class);
        // The wait is on the custom_bottom_menu preference rather than on a view, so the clicks
        // below happen only after the server's menu has been saved.
        waitFor(() -> prefs.getPrefs().contains("custom_bottom_menu"));
        home.findViewById(R.id.ibtnNavTransactions).performClick();
        follow(TransactionsActivity.class);
        home.findViewById(R.id.ibtnNavMore).performClick();
        MenuListPageActivity page = follow(MenuListPageActivity.class);
        RecyclerView list = page.findViewById(R.id.cardsList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(texts(page).contains("Menu tambahan"));
    }

    @Test
    public void menuTabPageShowsTheServersTabs() {
        // The id extra names the page to load; the server answers with two tabs, one of them
        // titled Barang.
        MenuTabPageActivity page = AccountTest.open(MenuTabPageActivity.class, "id", "produk");
        TabLayout tabs = page.findViewById(R.id.myTabLayout);
        waitFor(() -> tabs.getTabCount() == 2);
        assertTrue(texts(page).contains("Barang"));
        // the page allows only the grid
        assertEquals("grid", prefs.getPrefs().getString("list_mode", ""));
    }

    @Test
    public void accountMenuOpensTheConvertPulsaPageOfTheServerSignedIn() {
        OrderTest.tap(AccountTest.open(AccountActivity.class), "Tukar Pulsa");
        follow(ConvertPulsaActivity.class);
        String url = shadowOf((WebView) follow(WebViewActivity.class).findViewById(R.id.webview)).getLastLoadedUrl();
        // The page is not loaded directly but through the autologin endpoint with the user's name
        // and current token, while the real target travels Base64 encoded in the redirect
        // parameter.
        assertTrue(url, url.startsWith(server.url() + "/api/v2/autologin?auth_username=budi&auth_token=" + prefs.getToken()));
        // Everything after redirect= is decoded with the MIME decoder and must give the
        // convert-pulsa page on the same server.
        assertEquals(server.url() + "/convert-pulsa", new String(Base64.getMimeDecoder().decode(url.replaceAll(".*redirect=", ""))));
    }

    @Test
    public void webViewOpensAPageOfTheServerSignedIn() throws Exception {
        WebViewActivity web = AccountTest.open(WebViewActivity.class, "url", server.url() + "/tos");
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "/api/v2/autologin?auth_username=budi&auth_token=" + prefs.getToken()));
        // Fetching the autologin URL for real must return the terms page, so the redirect is
        // checked on the server and not only in the URL's shape.
        assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("Syarat dan Ketentuan"));
    }
}
