/*
 * Builds a menu page from server data: it asks the "get" API for the page named by the "id" extra
 * and fills the title, header, optional action buttons, a card list, the back button and the
 * bottom bar from the returned JSON. onCreate requires a stored username and token, otherwise it
 * goes to login; loadPage's callback either passes the results to populatePage or closes the
 * screen with a message. Every link in the data, from buttons, menu entries or cards, is opened
 * through prefs.handleUrl.
 */
package com.w38s;

import app.ui.adapters.CardListAdapter;

import app.dialog.ErrorDialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ToolbarAction;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;

import app.navigation.BottomMenuBuilder;
import app.navigation.BottomMenuNavigator;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuListPageActivity extends BaseActivity {

    Toolbar toolbar;

    /**
     * Expects title, header (icon, text with at least two strings, optional button [label, url],
     * optional menu with two [label, url] pairs), items (icon, label, summary, url) and options
     * (show_back_btn, show_bottom_nav). A missing required key throws JSONException to loadPage's
     * catch, which toasts and finishes; by then the shimmer has already been hidden.
     */
    private void populatePage(JSONObject data) throws JSONException {
        ShimmerFrameLayout shimmer = findViewById(R.id.shimmer_view_container);
        shimmer.stopShimmer();
        shimmer.setVisibility(View.GONE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(data.getString("title"));
        }

        JSONObject header = data.getJSONObject("header");
        final ImageView icon = findViewById(R.id.icon_status);
        // An empty icon string leaves the icon view in its layout state; a failed load shows
        // ic_no_data.
        if (!header.getString("icon").isEmpty()) {
            Picasso.get().load(header.getString("icon")).error(R.drawable.ic_no_data).into(icon);
            icon.setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.status_header)).setText(header.getJSONArray("text").getString(0));
        ((TextView) findViewById(R.id.status_message)).setText(header.getJSONArray("text").getString(1));

        // The button label is header.button[0] and its target is header.button[1]; that link is
        // read again at click time, and a JSON error there is ignored, so the click does nothing.
        if (header.has("button")) {
            final MaterialButton button = findViewById(R.id.slb_btn_ok);
            button.setText(header.getJSONArray("button").getString(0));
            button.setOnClickListener(
                    (view) -> {
                        try {
                            prefs.handleUrl(header.getJSONArray("button").getString(1));
                        } catch (JSONException ignore) {
                        }
                    });
            button.setVisibility(View.VISIBLE);
        }
        // Only the first two entries of menu are used, for the left and right buttons; the row and
        // top card are hidden when menu is absent.
        if (header.has("menu")) {
            final JSONArray menu = header.getJSONArray("menu");
            final MaterialButton leftMenu = findViewById(R.id.slb_btn_left);
            leftMenu.setText(menu.getJSONArray(0).getString(0));
            leftMenu.setEnabled(true);
            leftMenu.setOnClickListener(
                    (view) -> {
                        try {
                            prefs.handleUrl(menu.getJSONArray(0).getString(1));
                        } catch (JSONException ignore) {
                        }
                    });

            final MaterialButton rightMenu = findViewById(R.id.slb_btn_right);
            rightMenu.setText(menu.getJSONArray(1).getString(0));
            rightMenu.setEnabled(true);
            rightMenu.setOnClickListener(
                    (view) -> {
                        try {
                            prefs.handleUrl(menu.getJSONArray(1).getString(1));
                        } catch (JSONException ignore) {
                        }
                    });
            findViewById(R.id.llMenu).setVisibility(View.VISIBLE);
            findViewById(R.id.cardTop).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.llMenu).setVisibility(View.GONE);
            findViewById(R.id.cardTop).setVisibility(View.GONE);
        }

        final RecyclerView recyclerView = findViewById(R.id.cardsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        CardListAdapter adapter = new CardListAdapter(this);
        // Each card's description holds the item's url, so a click opens that url.
        adapter.setOnCardClickListener(
                position -> prefs.handleUrl(adapter.getItem(position).getDescription()));
        recyclerView.setAdapter(adapter);
        JSONArray itemsArray = data.getJSONArray("items");
        for (int i = 0; i < itemsArray.length(); i++) {
            JSONObject itemObj = itemsArray.getJSONObject(i);
            // The JSON fields map onto ToolbarAction as icon to text, label to tag, summary to
            // hint and url to description, which is what the adapter and click listener read.
            ToolbarAction item = new ToolbarAction();
            item.setText(itemObj.getString("icon"));
            item.setTag(itemObj.getString("label"));
            item.setHint(itemObj.getString("summary"));
            item.setDescription(itemObj.getString("url"));
            adapter.addItem(item);
        }
        JSONObject options = data.getJSONObject("options");
        // Without show_back_btn the toolbar has no up arrow and no navigation listener.
        if (options.getBoolean("show_back_btn")) {
            toolbar.setNavigationOnClickListener(v -> MenuListPageActivity.this.finish());
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_nav);
        // The page container's padding is cleared whenever the bottom bar stays hidden, either
        // because the page asks for no bar or because the hide_bottom_menu config is true.
        if (!options.getBoolean("show_bottom_nav")) {
            findViewById(R.id.pageContainer).setPadding(0, 0, 0, 0);
        } else {
            boolean hide = (boolean) prefs.getConfigValue("hide_bottom_menu", false);
            if (!hide) {
                Menu menu = bottomNavigation.getMenu();
                MenuItem menuItem = menu.findItem(R.id.ibtnNavHome);
                menuItem.setChecked(true);
                // A stored custom_bottom_menu replaces the default bar contents; if it is not
                // valid JSON the error is ignored and the default items stay.
                if (prefs.getPrefs().getString("custom_bottom_menu", null) != null) {
                    try {
                        BottomMenuBuilder.apply(context,
                                bottomNavigation, new JSONObject(prefs.getPrefs()
                                .getString("custom_bottom_menu", "{}")));
                    } catch (JSONException ignored) {
                    }
                }
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    applyBoldTitle(item);
                }
                bottomNavigation.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.pageContainer).setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Asks for one page through the nested key requests[menu_list_page][id]; the response holds
     * its own success flag plus a "menu_list_page" object with a second success flag and the
     * results.
     */
    private void loadPage(String id) {
        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[menu_list_page][id]", id);
        new HttpRequester(this)
                .request(
                        prefs.buildApiUrl("get"),
                        params,
                        new HttpRequester.ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    JSONObject resp = new JSONObject(response);
                                    // An outer failure shows an error dialog and leaves the
                                    // activity open; a missing page object finishes silently; an
                                    // inner failure toasts its message and finishes.
                                    if (resp.getBoolean("success")) {
                                        if (resp.has("menu_list_page")) {
                                            JSONObject pageRespObj =
                                                    resp.getJSONObject("menu_list_page");
                                            if (pageRespObj.getBoolean("success")) {
                                                populatePage(resp.getJSONObject("menu_list_page").getJSONObject("results"));
                                            } else {
                                                ToastHelper.make(context, pageRespObj.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR)
                                                        .show();
                                                finish();
                                            }
                                        } else {
                                            finish();
                                        }
                                    } else {
                                        ErrorDialogs.showErrorDialog(context, resp.getString("message"), false);
                                    }
                                } catch (JSONException ex) {
                                    ToastHelper.make(context, ex.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR)
                                            .show();
                                    finish();
                                }
                            }

                            // Network errors toast and close the page, since it has nothing to
                            // show without data.
                            @Override
                            public void onError(String error) {
                                ToastHelper.make(context, error, Toast.LENGTH_SHORT, ToastHelper.ERROR)
                                        .show();
                                finish();
                            }
                        });
    }

    /**
     * Every bottom-bar item navigates, including home, because this page is not one of the bar's
     * destinations.
     */
    public void menuClickListener(MenuItem item) {
        BottomMenuNavigator.navigateByMenuItem(MenuListPageActivity.this, item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_list_page);

        toolbar = findViewById(R.id.topBar);
        setSupportActionBar(toolbar);
        // Without stored credentials the page cannot be requested, so it finishes, opens login and
        // returns before reading the id.
        if (prefs.getUsername().isEmpty()
                || prefs.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(MenuListPageActivity.this, LoginActivity.class));
            return;
        }

        // A missing "id" extra closes the activity without making a request.
        String id = getIntent().getStringExtra("id");
        if (id != null) {
            loadPage(id);
        } else {
            finish();
        }
    }
}
