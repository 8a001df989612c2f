/*
 * Shows the user's saved favorite products as a paged list with swipe-to-delete. Voucher ids come
 * from the local "favorites" SQLite table, and loadVouchers fetches their product details from the
 * API ten at a time, adding them to OrderAdapter each time the nested scroll view reaches its
 * bottom. The scroll listener and the request callbacks share currentPage, pageCount, isLoading
 * and loadedIds, and together these decide whether another page is requested. A swiped item leaves
 * the adapter at once, but its database row is deleted only after the undo snackbar closes.
 * Clearing all favorites or pulling to refresh restarts the activity.
 */
package com.w38s;

import res.ChangeListener;

import app.ui.adapters.OrderAdapter;

import app.dialog.ErrorDialogs;
import app.dialog.ThemedAlertBuilder;

import androidx.core.content.ContextCompat;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.PpobProduct;

import app.navigation.ActionItemDecoration;
import app.navigation.AddressDatabaseHelper;
import app.navigation.BottomMenuBuilder;
import app.navigation.BottomMenuNavigator;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The package-private fields are read by ItemActionListener, which takes the adapter and context
 * from this activity.
 */
public class FavoritesActivity extends ContactPickerActivity {
    
    HttpRequester apiClient;
    /**
     * voucherIds holds every favorite id in database order. loadedIds holds only the ids requested
     * for the latest page, and its last element marks where the next page starts.
     */
    ArrayList<Integer> voucherIds = new ArrayList<>(), loadedIds = new ArrayList<>();
    int pageSize = 10;
    int currentPage = 1;
    /**
     * Set once in onCreate from the row count, so rows deleted later do not lower it.
     */
    int pageCount = 0;
    /**
     * Set before each loadVouchers call and cleared in both request callbacks, so the scroll
     * listener cannot start a second page while one is in flight.
     */
    boolean isLoading = false;
    /**
     * Slack used in the scroll check: the next page loads when the item count is at most the last
     * visible position plus this value.
     */
    int prefetchDistance = 1;
    int firstVisible = 0;
    int lastVisible = 0;
    GridLayoutManager gridManager;
    RecyclerView recyclerView;
    OrderAdapter adapter;
    BottomNavigationView bottomNav;
    /**
     * Voucher id waiting to be deleted while the undo snackbar is up; zero means nothing is
     * pending.
     */
    int pendingDeleteId;
    ProgressBar progressBar;

    public void menuClickListener(MenuItem item) {
        BottomMenuNavigator.navigateByMenuItem(this, item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        // Without a stored username or token, the activity closes and opens the login screen
        // instead; the return skips all view setup.
        if (appManager.getUsername().isEmpty() || appManager.getToken().isEmpty()){
            finish();
            startActivity(new Intent(FavoritesActivity.this, LoginActivity.class));
            return;
        }
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                overridePendingTransition(0, 0);
                finish();
            }
        });
        apiClient = new HttpRequester(this);
        overridePendingTransition(0, 0);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        long length;
        try (SQLiteOpenHelper helper = new AddressDatabaseHelper(context)) {
            length = DatabaseUtils.queryNumEntries(helper.getReadableDatabase(),
                    "favorites");
        }
        // Example: 23 rows give ceil(23 / 10.0) = 3 pages. Zero rows give 0 pages, so the scroll
        // listener never asks for more.
        pageCount = (int) Math.ceil((double) length / pageSize);
        if (length == 0) {
            findViewById(R.id.notfound_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.main_layout).setVisibility(View.GONE);
        }
        bottomNav = findViewById(R.id.bottom_navigation);
        // When the config hides the bottom menu, the toolbar's up arrow takes over as the way
        // back.
        if (!(boolean) appManager.getConfigValue("hide_bottom_menu", false)) {
            Menu menu = bottomNav.getMenu();
            menu.findItem(R.id.ibtnNavFavorites).setChecked(true);
            // A menu layout cached from an earlier response is applied at once; if its JSON is
            // malformed it is ignored and the default menu stays.
            if (appManager.getPrefs().getString("custom_bottom_menu", null) != null) try {
                BottomMenuBuilder.apply(context, bottomNav, new JSONObject(appManager.getPrefs().getString("custom_bottom_menu", "{}")));
            } catch (JSONException e) {}
            for (int i = 0; i < menu.size(); i++) applyBoldTitle(menu.getItem(i));
        } else {
            toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            bottomNav.setVisibility(View.GONE);
        }
        progressBar = findViewById(R.id.progress_bar);
        SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        // Refreshing restarts the activity with its own intent, so the database is read again and
        // paging starts over from page one.
        swipeRefresh.setOnRefreshListener(() -> {
            startActivity(getIntent().putExtra("animation", ""));
            finish();
        });
        NestedScrollView scrollView = findViewById(R.id.main_layout);
        recyclerView = findViewById(R.id.card_recycler_view);
        // The grid shape depends on whether product images are shown. gridManager is kept in a
        // field because the scroll listener and the image toggle both use it.
        gridManager = appManager.createGridLayoutManager(appManager.shouldShowProductImage());
        recyclerView.setLayoutManager(gridManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        adapter = new OrderAdapter(this);
        adapter.setEnabled(true);
        adapter.setChangeListener(new ChangeListener(this));
        adapter.setClickListener(new ItemActionListener(this));
        recyclerView.setAdapter(adapter);
        setupSwipeToDelete();
        // Loads the next page once the list is scrolled to the bottom
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)(v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // True only at the very bottom: content height minus viewport height is the largest
            // scrollY the view can reach.
            if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                // firstVisible holds the adapter's total item count here, not a position.
                firstVisible = gridManager.getItemCount();
                lastVisible = gridManager.findLastVisibleItemPosition();
                // Example: page 1 of 3 is loaded with 10 items and the last visible position is 9.
                // Since 10 <= 9 + 1, page 2 is requested.
                if (currentPage < pageCount && !isLoading && firstVisible <= (lastVisible + prefetchDistance)) {
                    isLoading = true;
                    currentPage++;
                    loadVouchers();
                    progressBar.setVisibility(View.VISIBLE);
                    // Slides the bottom navigation off screen while the page loads; both request
                    // callbacks slide it back.
                    bottomNav.animate().translationY(bottomNav.getHeight()).alpha(1.0f).setListener(null);
                }
            }
        });
        // The ids must be read before loadVouchers runs, because it returns early on an empty
        // list.
        loadFavoriteIds();
        // Marks page one as in flight, so a scroll during the first request cannot start another.
        isLoading = true;
        loadVouchers();
        // A separate request refreshes the bottom menu layout. A successful bottom_menu part
        // replaces the cached copy and is applied; a failed part removes the cache. Response
        // errors and JSON errors are ignored.
        Map params = appManager.buildRequestParams();
        params.put("requests[1]", "bottom_menu");
        apiClient.request(appManager.buildApiUrl("get"), params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        if (json.has("bottom_menu") && json.getJSONObject("bottom_menu").getBoolean("success")) {
                            JSONObject results = json.getJSONObject("bottom_menu").getJSONObject("results");
                            appManager.getPrefs().edit().putString("custom_bottom_menu", results.toString()).apply();
                            BottomMenuBuilder.apply(context, bottomNav, results);
                        } else appManager.getPrefs().edit().remove("custom_bottom_menu").apply();
                    }
                } catch (JSONException e) {}
            }
            @Override
            public void onError(String response) {}
        });
    }
    
    /**
     * Reads every row's voucher_id into voucherIds, ordered by last_order and then by id
     * descending. It runs only once, so rows deleted later stay in this list.
     */
    private void loadFavoriteIds() {
        try (SQLiteOpenHelper helper = new AddressDatabaseHelper(context)) {
            Cursor cursor = helper.getWritableDatabase().rawQuery(
                    "select * from favorites order by last_order, id desc", null);
            // The loop runs count times with moveToNext, so an empty table adds nothing.
            int count = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                voucherIds.add(cursor.getInt(cursor.getColumnIndex("voucher_id")));
                cursor.moveToNext();
            }
            cursor.close();
        }
    }
    
    /**
     * Requests product details for the next page of ids. The page starts just after the previous
     * page's last id in voucherIds and takes up to pageSize ids. Example: voucherIds [5, 9, 12,
     * 20] with the previous page ending at 9 gives start 2 and ids ",12,20". With no ids it
     * returns without any request.
     */
    private void loadVouchers() {
        if (voucherIds.isEmpty()) return;
        int start = 0;
        if (!loadedIds.isEmpty()) {
            // indexOf finds where the previous page ended, and +1 steps past it. Clearing
            // loadedIds afterwards lets it collect the new page.
            start = voucherIds.indexOf(loadedIds.get(loadedIds.size() - 1)) + 1;
            loadedIds.clear();
        }
        int size = voucherIds.size();
        StringBuilder ids = new StringBuilder();
        // Indexes past the end of voucherIds are skipped, so the last page can be shorter than
        // pageSize.
        for (int i = start; i < (pageSize + start); i++) {
            if (i < size) {
                if (loadedIds.size() >= pageSize) break;
                loadedIds.add(voucherIds.get(i));
                // Each id is preceded by a comma, so a non-empty string always starts with one.
                ids.append(",").append(voucherIds.get(i));
            }
        }
        Map params = appManager.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", ids.toString());
        apiClient.request(appManager.buildApiUrl("get"), params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // The shimmer placeholder covers only the first page, so later pages leave it
                // alone.
                if (currentPage == 1) {
                    ShimmerFrameLayout shimmer = findViewById(R.id.shimmer_view_container);
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);
                }
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        if (json.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray results = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map descriptions = new HashMap<>();
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject item = results.getJSONObject(i);
                                // A returned item whose id is not among this page's requested ids
                                // has its favorites row deleted, but it is still added to the
                                // adapter below.
                                if (!loadedIds.contains(item.getInt("id"))) {
                                    try (SQLiteOpenHelper helper = new AddressDatabaseHelper(context)) {
                                        helper.getWritableDatabase().delete("favorites", "voucher_id=" + item.getInt("id"), null);
                                    }
                                }
                                if (item.has("description")) {
                                    // Descriptions are keyed by the id as a string and handed to
                                    // appManager in one call per page.
                                    descriptions.put(String.valueOf(item.getInt("id")), item.getString("description"));
                                }
                                PpobProduct product = PpobProduct.fromJson(context, item);
                                adapter.addItem(product);
                            }
                            if (!descriptions.isEmpty()) appManager.setVoucherDescriptions(descriptions);
                        } else {
                            ErrorDialogs.showErrorDialog(context, json.getJSONObject("vouchers_by_id").getString("message"), false);
                        }
                    } else {
                        ErrorDialogs.showErrorDialog(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                }
                // These steps run whatever the JSON outcome, ending the load so the scroll
                // listener can request the next page.
                isLoading = false;
                bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public void onError(String message) {
                if (currentPage == 1) {
                    ShimmerFrameLayout shimmer = findViewById(R.id.shimmer_view_container);
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);
                }
                ErrorDialogs.showErrorDialog(context, message, false);
                isLoading = false;
                bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
                progressBar.setVisibility(View.GONE);
            }
        });
    }
    
    private void setupSwipeToDelete() {
        // A swipe in either horizontal direction deletes; onMove returns false, so dragging to
        // reorder has no effect.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                showUndoSnackbar(viewHolder.getAdapterPosition(), viewHolder.itemView);
            }
            
            @Override
            public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Paints the delete colour and trash icon behind the row, then the default drawing
                // moves the row by dX.
                new ActionItemDecoration.Builder(context, canvas, rv, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        .setBackgroundColor(ContextCompat.getColor(context, R.color.deleteActionColor))
                        .setIconRes(R.drawable.boxicon_trash)
                        .build()
                        .draw();
                super.onChildDraw(canvas, rv, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
    }
    
    /**
     * Removes the item from the adapter at once and keeps it in removed, so undo can put it back
     * at the same position.
     */
    private void showUndoSnackbar(int position, View view) {
        PpobProduct removed = adapter.getItem(position);
        adapter.removeItem(position);
        Snackbar snackbar = Snackbar.make(view, R.string.order_removed, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.undo, v -> {
            // Resetting pendingDeleteId before reinserting keeps onDismissed from deleting the
            // row.
            pendingDeleteId = 0;
            adapter.insertItem(position, removed);
        });
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onShown(Snackbar shown) {
                super.onShown(shown);
                // Records which row onDismissed should delete, and slides the bottom navigation
                // off screen until the snackbar is dismissed.
                pendingDeleteId = removed.getVoucherId();
                bottomNav.animate().translationY(bottomNav.getHeight()).alpha(1.0f).setListener(null);
            }
            // The favorite is only deleted from the database once the undo is no longer possible
            @Override
            public void onDismissed(Snackbar dismissed, int event) {
                super.onDismissed(dismissed, event);
                if (pendingDeleteId != 0) {
                    try (SQLiteOpenHelper helper = new AddressDatabaseHelper(context)) {
                        SQLiteDatabase database = helper.getWritableDatabase();
                        database.delete("favorites",
                                "voucher_id=" + pendingDeleteId,
                                null);
                        // If this deletion leaves the table empty, the not-found layout is shown.
                        if (DatabaseUtils.queryNumEntries(database, "favorites") == 0) findViewById(R.id.notfound_layout)
                                .setVisibility(View.VISIBLE);
                    }
                }
                bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
            }
        });
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();
    }
    
    private void showClearDialog() {
        new ThemedAlertBuilder(context).setTitle(R.string.clear_favorites)
                .setMessage(getString(R.string.clear_favorites_msg))
                .setNegativeButton(R.string.cancel, (dialog, which) -> {})
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    try (SQLiteOpenHelper helper = new AddressDatabaseHelper(context)) {
                        // A null where clause deletes every row. The activity then restarts, and
                        // the zero row count shows the not-found layout.
                        helper.getWritableDatabase().delete("favorites", null, null);
                        ToastHelper.make(context, getString(R.string.cleared_favorites), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                        startActivity(getIntent().putExtra("animation", ""));
                        finish();
                    }
                }).show();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The two items act as a toggle. Clicking hide turns images on and clicking show turns
        // them off, and only the one that changes the current setting is visible.
        if (appManager.shouldShowProductImageButton()) {
            MenuItem hide = menu.add(getString(R.string.show_product_image));
            hide.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem show = menu.add(getString(R.string.hide_product_image));
            show.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            hide.setOnMenuItemClickListener(clicked -> {
                hide.setVisible(false);
                show.setVisible(true);
                appManager.setShowProductImage(true);
                ToastHelper.make(context, getString(R.string.on_show_product_imag), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
                // A new layout manager is built for the chosen image mode and stored in
                // gridManager, which the scroll listener reads.
                gridManager = appManager.createGridLayoutManager(true);
                recyclerView.setLayoutManager(gridManager);
                adapter.setShowImages(true);
                return true;
            });
            show.setOnMenuItemClickListener(clicked -> {
                show.setVisible(false);
                hide.setVisible(true);
                appManager.setShowProductImage(false);
                ToastHelper.make(context, getString(R.string.on_hide_product_imag), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
                gridManager = appManager.createGridLayoutManager(false);
                recyclerView.setLayoutManager(gridManager);
                adapter.setShowImages(false);
                return true;
            });
            if (appManager.shouldShowProductImage()) hide.setVisible(false);
            else show.setVisible(false);
        }
        // Clearing is always offered and asks for confirmation before deleting anything.
        menu.add(getString(R.string.clear_favorites)).setOnMenuItemClickListener(clicked -> {
            showClearDialog();
            return true;
        });
        return true;
    }
}
