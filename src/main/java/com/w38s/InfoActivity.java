/*
 * Shows notifications in two tabs of a ViewPager2 and adds overflow actions that mark all
 * notifications read or delete them through the API. Both actions show a blocking loading dialog,
 * post the shared request params to their endpoint, and on success call refreshInfoFragment, which
 * reloads the fragment stored by setInfoFragment if one was set. The two overflow items are
 * created in onCreateOptionsMenu and shown or hidden by the tab listener depending on the selected
 * tab. The "animation" extra picks a slide transition on entry and the mirrored slide when
 * leaving.
 */
package com.w38s;

import app.ui.adapters.TabPagerAdapter;

import app.dialog.ThemedAlertBuilder;

import app.dialog.ErrorDialogs;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import app.loading.LoadingDialog;

import app.notifications.NotificationsFragment;
import app.notifications.LatestInfoFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.navigation.BottomMenuNavigator;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends BaseActivity {

    /**
     * Null until setInfoFragment is called, in which case refreshes after marking or deleting are
     * skipped.
     */
    NotificationsFragment infoFragment;
    /**
     * Both menu items stay null until onCreateOptionsMenu has run; the tab listener reads them.
     */
    MenuItem markAsReadItem;
    MenuItem deleteMenuItem;

    /**
     * Builds a confirmation dialog that cannot be cancelled, using the inflated layout as its
     * whole view. The radio group's choice becomes the "type" sent by deleteNotifications: "all"
     * when rb_read is checked, and "already_read" otherwise, including when nothing is checked.
     * Cancel has an empty listener and only closes the dialog.
     */
    private void showDeleteDialog() {
        View customTitle = View.inflate(context, R.layout.act_mainpage_clear_notifications, null);
        RadioGroup radios = customTitle.findViewById(R.id.rg_refs);
        new ThemedAlertBuilder(context)
            .setView(customTitle)
            .setCancelable(false)
            .setNegativeButton(R.string.btn_cancel, (dialogInterface, i) -> {})
            .setPositiveButton(
                R.string.btn_delete,
                (dialogInterface, i) ->
                    deleteNotifications(
                        radios.getCheckedRadioButtonId() == R.id.rb_read ? "all" : "already_read"))
            .show();
    }

    /**
     * Sends "delete-notifications" with the session params plus "type" set to readParam. A server
     * error message or JSON parse error goes to an error dialog; success shows a toast and
     * refreshes the list.
     */
    private void deleteNotifications(String readParam) {
        LoadingDialog.LoadingDialogBuilder loadingBuilder = new LoadingDialog.LoadingDialogBuilder(context);
        final LoadingDialog loadingDialog = loadingBuilder
            .setMessage(getString(R.string.picah))
            .setCancelable(false)
            .build();
        loadingDialog.show();
        // buildRequestParams keeps the auth entries here, unlike the logged-out reset request.
        Map<String, String> params = prefs.buildRequestParams();
        params.put("type", readParam);
        new HttpRequester(this)
            .request(
                prefs.buildApiUrl("delete-notifications"),
                params,
                new HttpRequester.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        loadingDialog.dismiss();
                        try {
                            JSONObject resp = new JSONObject(response);
                            if (resp.getBoolean("success")) {
                                ToastHelper.make(
                                    context,
                                    getString(R.string.delete_success),
                                    Toast.LENGTH_SHORT,
                                    ToastHelper.SUCCESS
                                ).show();
                                refreshInfoFragment();
                            } else {
                                String msg = resp.getString("message");
                                ErrorDialogs.showErrorDialog(context, msg, false);
                            }
                        } catch (JSONException e) {
                            ErrorDialogs.showErrorDialog(context, e.getMessage(), false);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        loadingDialog.dismiss();
                        ErrorDialogs.showErrorDialog(context, error, false);
                    }
                }
            );
    }

    /**
     * Same flow as deleteNotifications but calls "notifications-mark-as-read" with only the base
     * params, so it always applies to every notification.
     */
    private void markAllAsRead() {
        LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(context);
        final LoadingDialog loadingDialog = builder
            .setMessage(getString(R.string.picah))
            .setCancelable(false)
            .build();
        loadingDialog.show();
        Map<String, String> paramsMap = prefs.buildRequestParams();
        new HttpRequester(this)
            .request(
                prefs.buildApiUrl("notifications-mark-as-read"),
                paramsMap,
                new HttpRequester.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        loadingDialog.dismiss();
                        try {
                            JSONObject resp = new JSONObject(response);
                            if (resp.getBoolean("success")) {
                                ToastHelper.make(
                                    context,
                                    getString(R.string.mark_as_read_success),
                                    Toast.LENGTH_SHORT,
                                    ToastHelper.SUCCESS
                                ).show();
                                refreshInfoFragment();
                            } else {
                                String msg = resp.getString("message");
                                ErrorDialogs.showErrorDialog(context, msg, false);
                            }
                        } catch (JSONException e) {
                            ErrorDialogs.showErrorDialog(context, e.getMessage(), false);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        loadingDialog.dismiss();
                        ErrorDialogs.showErrorDialog(context, error, false);
                    }
                }
            );
    }

    /**
     * The null check lets both API actions succeed even when no fragment has registered.
     */
    private void refreshInfoFragment() {
        if (infoFragment != null) {
            infoFragment.refreshNotifications();
        }
    }

    public void setInfoFragment(NotificationsFragment fragment) {
        infoFragment = fragment;
    }

    /**
     * The info item is ignored because this screen already is that destination; any other
     * bottom-menu item is handed to BottomMenuNavigator.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() != R.id.nav_info) {
            BottomMenuNavigator.navigateByMenuItem(InfoActivity.this, item);
        }
    }

    /**
     * Set in onCreate and defaulted to "none"; the back callback reads it, which is only possible
     * after onCreate has assigned it.
     */
    String animationType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving uses the mirror of the entry slide: entering with "right" slides right, so
        // leaving slides left, and "none" finishes with the default transition.
        getOnBackPressedDispatcher().addCallback(
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (animationType.equals("right")) {
                            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        } else if (animationType.equals("left")) {
                            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                        }
                        finish();
                    }
                });
        setContentView(R.layout.act_info);
        Toolbar toolbar = findViewById(R.id.topBar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Routes the toolbar arrow through the dispatcher so it gets the same animated exit as
            // system back.
            toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
        }
        // A missing extra becomes "none", which keeps the equals calls below and in the back
        // callback from failing on null.
        animationType = getIntent().getStringExtra("animation");
        if (animationType == null) {
            animationType = "none";
        }
        if (animationType.equals("right")) {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        } else if (animationType.equals("left")) {
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }

        ViewPager2 viewPager = findViewById(R.id.viewPager);
        TabLayout tabs = findViewById(R.id.tab_layout);
        final TabPagerAdapter adapter = new TabPagerAdapter(this);
        // Tab order matters to the tab listener: position 0 is this notifications list and
        // position 1 is the latest-info list.
        adapter.addFragment(NotificationsFragment.newInstance(2), "Info Umum");
        adapter.addFragment(LatestInfoFragment.newInstance(), "Info Terkini");
        viewPager.setAdapter(adapter);
        // Each tab gets the custom tab layout and the title registered with the adapter at the
        // same position.
        new TabLayoutMediator(tabs, viewPager, (tab, position) -> {
            tab.setCustomView(R.layout.slb_tabs_layout);
            tab.setText(adapter.getTitle(position));
        }).attach();
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {}

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {}

                // Hides both overflow actions on position 1 and shows them on every other
                // position.
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // The second tab has no actions for the options menu
                    if (tab.getPosition() == 1) {
                        markAsReadItem.setVisible(false);
                        deleteMenuItem.setVisible(false);
                    } else {
                        markAsReadItem.setVisible(true);
                        deleteMenuItem.setVisible(true);
                    }
                }
            }
        );

        final BottomNavigationView bottomNavigation = findViewById(R.id.bottom_nav);
        final Menu menuNav = bottomNavigation.getMenu();
        // Unchecked so the info item is not highlighted when the bar is built.
        menuNav.findItem(R.id.nav_info).setChecked(false);
        // Applies bold titles to each top-level item and to every item in any non-empty submenu.
        for (int i = 0; i < menuNav.size(); i++) {
            MenuItem item = menuNav.getItem(i);
            Menu subMenu = item.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subItem = subMenu.getItem(j);
                    applyBoldTitle(subItem);
                }
            }
            applyBoldTitle(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added in code and never shown as actions, so both appear in the overflow; each
        // click listener returns true to consume the click.
        markAsReadItem = menu.add(getString(R.string.slb_mark_all_as_read));
        markAsReadItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        markAsReadItem.setOnMenuItemClickListener(menuItem -> {
            markAllAsRead();
            return true;
        });
        deleteMenuItem = menu.add(getString(R.string.delete_));
        deleteMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        deleteMenuItem.setOnMenuItemClickListener(menuItem -> {
            showDeleteDialog();
            return true;
        });
        return true;
    }
}
