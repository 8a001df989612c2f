/*
 * Builds the profile screen: a collapsing toolbar, an optional background image, a bottom menu
 * driven by stored config, and a ViewPager2 with a balance tab and a menu tab. onCreate ends by
 * sending one batched API request. AccountLoadCallback handles the response by writing account and
 * accountState on this activity and then calling refreshAccountHeader and refreshNavigation. Those
 * refresh methods push data only once both the fragment reference and the loaded data exist, so
 * the data lands whichever of the two arrives first. The options menu adds edit-profile, settings
 * and logout actions.
 */
package com.w38s;

import account.AccountHeader;
import account.AccountNavigation;

import app.config.UserAccount;

import app.dialog.LogoutHelper;

import app.navigation.BottomMenuBuilder;
import app.navigation.BottomMenuNavigator;
import app.navigation.HttpRequester;

import app.ui.adapters.TabPagerAdapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends BaseActivity {

    /**
     * The account and accountState fields are filled by AccountLoadCallback. They stay null until
     * a successful response, which keeps both refresh methods as no-ops until then.
     */
    HttpRequester requestClient;
    UserAccount account;
    AccountHeader.HeaderState accountState;
    AccountNavigation navigation;

    /**
     * This field is set only through setAccountHeader. The local of the same name in onCreate only
     * feeds the tab adapter.
     */
    AccountHeader accountHeader;

    CollapsingToolbarLayout collapsingToolbar;
    TextView nameView, emailView;
    BottomNavigationView bottomMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_new);

        // Back closes the screen with no exit animation, matching the zero transition set on
        // entry.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        collapsingToolbar = findViewById(R.id.toolbar_layout);
        collapsingToolbar.setTitle(getString(R.string.nav_profile));
        collapsingToolbar.setCollapsedTitleTypeface(getBoldTypeface());
        collapsingToolbar.setExpandedTitleTypeface(getBoldTypeface());
        // The expanded title is transparent, so the title text only shows once the toolbar has
        // collapsed.
        collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);

        overridePendingTransition(0, 0);

        requestClient = new HttpRequester(this);

        // The default is an empty string, which means no background is configured and no image is
        // loaded.
        String profileBg = (String) prefs.getConfigValue("profile_bg_image", "");

        if (!profileBg.isEmpty()) {
            RelativeLayout background = findViewById(R.id.profBackground);

            // On success the bitmap becomes the layout's background. Failures are ignored, so the
            // layout keeps its existing background.
            Picasso.get().load(profileBg).into(new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) { }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) { }

                @Override
                public void onBitmapLoaded(Bitmap r, Picasso.LoadedFrom from) {
                    background.setBackground(new BitmapDrawable(getResources(), r));
                }
            });
        }

        bottomMenu = findViewById(R.id.bottom_menu);

        // When the bottom menu is hidden, the layout's padding is also cleared to zero.
        if ((boolean) prefs.getConfigValue("hide_bottom_menu", false)) {
            findViewById(R.id.account_layout).setPadding(0, 0, 0, 0);
            bottomMenu.setVisibility(View.GONE);
        } else {
            Menu menu = bottomMenu.getMenu();
            menu.findItem(R.id.ibtnNavMore).setChecked(true);

            // A menu cached in preferences by an earlier AccountLoadCallback response is applied
            // right away. A malformed cached value is ignored and the default menu stays.
            if (prefs.getPrefs().getString("custom_bottom_menu", null) != null) {
                try {
                    BottomMenuBuilder.apply(context, bottomMenu, new JSONObject(prefs.getPrefs().getString("custom_bottom_menu", "{}")));
                } catch (JSONException ignored) { }
            }

            // This runs after the custom menu is applied, so every item present at that point gets
            // a bold title.
            for (int i = 0; i < menu.size(); i++) {
                applyBoldTitle(menu.getItem(i));
            }
        }

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        TabLayout tabLayout = findViewById(R.id.tabs);

        AccountHeader accountHeader = loadCurrentAccount();

        nameView = findViewById(R.id.nav_name);
        emailView = findViewById(R.id.nav_email);

        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(this);

        // The balance tab exists only when a header instance is available. Otherwise the menu tab
        // is the only page and the tab strip is hidden below.
        if (accountHeader != null)
            tabPagerAdapter.addFragmentWithKey(accountHeader, null, getResources().getString(R.string.nav_balance));

        tabPagerAdapter.addFragmentWithKey(AccountNavigation.newInstance(), null, getResources().getString(R.string.nav_menu));

        // With just two pages, a limit of one keeps both fragments created while either one is
        // shown.
        viewPager.setOffscreenPageLimit(1);

        viewPager.setAdapter(tabPagerAdapter);

        // Each tab gets its title from the adapter and a custom view. attach must come after
        // setAdapter.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setText(tabPagerAdapter.getTitle(position));
            tab.setCustomView(R.layout.accounts_tab_view);
        }).attach();

        if (accountHeader == null)
            tabLayout.setVisibility(View.GONE);

        // This is started last, after the views the callback writes to (nameView, emailView,
        // bottomMenu, collapsingToolbar) have been looked up.
        loadAccountData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Edit profile and settings attach the loaded account only when one exists, so both
        // screens can be opened before the data arrives.
        MenuItem editProfile = menu.add(getString(R.string.edit_prof));
        editProfile.setIcon(R.drawable.ic_baseline_edit_24);
        editProfile.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        editProfile.setOnMenuItemClickListener(item -> {
            Intent editProfileActivity = new Intent(context, EditProfileActivity.class);

            if (account != null)
                editProfileActivity.putExtra("account", account);

            startActivity(editProfileActivity);
            return true;
        });

        MenuItem settings = menu.add(getString(R.string.settings));
        settings.setIcon(R.drawable.ic_baseline_settings_24);
        settings.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        settings.setOnMenuItemClickListener(item -> {
            Intent settingsActivity = new Intent(context, SettingsActivity.class);

            if (account != null)
                settingsActivity.putExtra("account", account);

            startActivity(settingsActivity);
            return true;
        });

        MenuItem logout = menu.add(getString(R.string.logout));
        logout.setIcon(R.drawable.ic_baseline_logout_24);
        logout.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        logout.setOnMenuItemClickListener(item -> {
            // Logout only opens a confirmation here; the logout itself is left to LogoutHelper.
            LogoutHelper.showLogoutConfirm(context);
            return true;
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void loadAccountData() {
        // Five named sub-requests are batched into a single call to the get endpoint. Their names
        // must match the keys AccountLoadCallback reads from the response.
        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[0]", "account_details");
        params.put("requests[1]", "account_menu");
        params.put("requests[2]", "unread_notification_count");
        params.put("requests[3]", "bottom_menu");
        params.put("requests[4]", "settings");

        requestClient.request(prefs.buildApiUrl("get"), params, new AccountLoadCallback(this));
    }

    /**
     * onCreate treats a null result by dropping the balance tab and hiding the tabs.
     */
    private AccountHeader loadCurrentAccount() {
        return AccountHeader.getInstance();
    }

    public void menuClickListener(MenuItem item) {
        BottomMenuNavigator.navigateByMenuItem(this, item);
    }

    /**
     * The header is stored and then refreshed, so a header registered after the data has loaded is
     * filled at once. Before the data arrives, the refresh does nothing.
     */
    public void setAccountHeader(AccountHeader accountHeader) {
        this.accountHeader = accountHeader;
        refreshAccountHeader();
    }

    public void setNavigation(AccountNavigation navigation) {
        this.navigation = navigation;
        refreshNavigation();
    }

    /**
     * Pushes every accountState value plus the activity's account into the header. Each call
     * resends all values, so it can run more than once.
     */
    public void refreshAccountHeader() {
        if (accountHeader != null && accountState != null) {
            accountHeader.setAccount(account);
            accountHeader.setSettings(accountState.settings);
            accountHeader.setTotalTrx(accountState.totalTrx);
            accountHeader.setBalanceStr(accountState.balanceStr);
            accountHeader.setUnreadCount(accountState.unreadCount);
            accountHeader.setMenu(accountState.menuItems);
        }
    }

    /**
     * The navigation gets the account only once both have been set, whichever of the two comes
     * first.
     */
    public void refreshNavigation() {
        if (navigation != null && account != null) {
            navigation.setAccount(account);
        }
    }
}
