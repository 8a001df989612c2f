/*
 * Shows the user's notifications in three tabs and offers two bulk actions from the options menu.
 * onCreate fills the pager with three NotificationsFragment pages created with 2, 0 and 1, titled
 * all, not read and already read. The "mark all as read" item calls markAllAsRead, and the delete
 * item opens showFilterDialog, which leads to deleteNotifications. Both actions show a
 * non-cancelable loading dialog, post through HttpRequester and dismiss the dialog on any
 * response. On success they toast and restart the activity with its own intent so every tab loads
 * again; on failure they show an error dialog and keep the screen.
 */
package com.w38s;

import app.ui.NotificationsFragment;
import app.ui.adapters.TabPagerAdapter;

import app.dialog.ErrorDialogs;
import app.dialog.ThemedAlertBuilder;

import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import app.loading.LoadingDialog;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends BaseActivity {
    /**
     * Delete scope chosen in the dialog, either "already_read" or "all".
     */
    String filterType;

    private void showFilterDialog(){
        // Reset each time the dialog opens so it matches the first choice, which is preselected.
        this.filterType = "already_read";

        new ThemedAlertBuilder(context)
            .setTitle(R.string.notifications_delete)
            .setSingleChoiceItems(new String[]{ getString(R.string.option_already_read), getString(R.string.option_all) }, 0, (dialog, index) -> {
                // Index 0 maps to "already_read" and index 1 to "all". The delete button reads the
                // field at the moment it is pressed.
                this.filterType = index == 0 ? "already_read" : "all";
            })
            .setCancelable(false)
            .setNegativeButton(R.string.action_cancel, (dialog, which) -> { })
            .setPositiveButton(R.string.action_delete, (dialog, which) -> deleteNotifications(filterType))
            .show();
    }

    /**
     * Sends the chosen scope as "type" along with the shared request params.
     */
    private void deleteNotifications(String type){
        LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.progress_processing)).setCancelable(false).build();
        progressDialog.show();

        String url = appManager.buildApiUrl("delete-notifications");

        Map<String, String> params = appManager.buildRequestParams();
        params.put("type", type);

        new HttpRequester(this)
            .request(url, params, new HttpRequester.ResponseCallback() {
                @Override
                public void onSuccess(String body) {
                    progressDialog.dismiss();

                    try {
                        JSONObject jsonObject = new JSONObject(body);

                        if (jsonObject.getBoolean("success")) {
                            ToastHelper.make(
                                context,
                                getString(R.string.notifications_delete_success),
                                Toast.LENGTH_SHORT,
                                ToastHelper.SUCCESS
                            ).show();

                            // Starting a new instance with the same intent, then finishing,
                            // reloads all three tabs from the server.
                            startActivity(getIntent());
                            finish();
                        } else {
                            ErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        ErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                    }
                }

                @Override
                public void onError(String error) {
                    progressDialog.dismiss();

                    ErrorDialogs.showErrorDialog(context, error, false);
                }
            });
    }

    /**
     * Sends only the shared request params; the endpoint alone names the action.
     */
    private void markAllAsRead(){
        LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.progress_processing)).setCancelable(false).build();
        progressDialog.show();

        String url = appManager.buildApiUrl("notifications-mark-as-read");

        Map<String, String> params = appManager.buildRequestParams();

        new HttpRequester(this)
            .request(url, params, new HttpRequester.ResponseCallback() {
                @Override
                public void onSuccess(String body) {
                    progressDialog.dismiss();

                    try {
                        JSONObject jsonObject = new JSONObject(body);

                        if (jsonObject.getBoolean("success")) {
                            ToastHelper.make(
                                context,
                                getString(R.string.notifications_read_success),
                                Toast.LENGTH_SHORT,
                                ToastHelper.SUCCESS
                            ).show();

                            startActivity(getIntent());
                            finish();
                        } else {
                            ErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        ErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                    }
                }

                @Override
                public void onError(String error) {
                    progressDialog.dismiss();

                    ErrorDialogs.showErrorDialog(context, error, false);
                }
            });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications);

        setSupportActionBar(findViewById(R.id.toolbar));

        if(getSupportActionBar()!= null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ViewPager2 myViewPager = findViewById(R.id.myViewPager);
        TabLayout tabLayout = findViewById(R.id.myTabLayout);

        TabPagerAdapter pagerAdapter = new TabPagerAdapter(this);
        pagerAdapter.addFragment(NotificationsFragment.newInstance(2), getString(R.string.notifications_all));
        pagerAdapter.addFragment(NotificationsFragment.newInstance(0), getString(R.string.not_read));
        pagerAdapter.addFragment(NotificationsFragment.newInstance(1), getString(R.string.already_read));

        // Keeps the neighbouring page of the current one alive.
        myViewPager.setOffscreenPageLimit(1);
        myViewPager.setAdapter(pagerAdapter);

        // Tab text is set before the custom layout replaces the default tab view.
        new TabLayoutMediator(tabLayout, myViewPager, (tab, position) -> {
            tab.setText(pagerAdapter.getTitle(position));
            tab.setCustomView(R.layout.item_text_tab_view);
        }).attach();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notifications, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles only the two menu actions here and passes any other item, such as up navigation,
        // to the base class.
        int itemId = item.getItemId();

        if (itemId == R.id.mark_all_as_read) {
            markAllAsRead();

            return true;
        } else if (itemId == R.id.delete_notifications) {
            showFilterDialog();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
