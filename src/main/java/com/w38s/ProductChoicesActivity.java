/*
 * Shows a paged grid of products whose ids arrive in the launching intent as a bracketed,
 * comma-separated list. onCreate parses the list, works out the page count, wires the adapter and
 * a bottom-of-scroll listener, then loads the first page. loadNextPage sends the next slice of up
 * to pageSize ids to the server and appends each returned product to the adapter. The scroll
 * listener and the HTTP callbacks share the cursor fields: the listener bumps page and sets
 * isLoading, both callbacks clear isLoading, and onError rolls the cursor back.
 */
package com.w38s;

import app.ui.adapters.OrderAdapter;
import app.config.PpobProduct;
import app.dialog.ErrorDialogs;
import app.navigation.HttpRequester;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductChoicesActivity extends ContactPickerActivity {

    HttpRequester api;
    /**
     * Product ids as strings, parsed once in onCreate; Arrays.asList makes it a fixed-size list.
     */
    List productIds;
    GridLayoutManager gridManager;
    RecyclerView recyclerView;
    OrderAdapter adapter;

    /**
     * batchCount is the number of ids in the current request; it is reset at each loadNextPage and
     * used by onError to roll back. lastIndex is the productIds index of the last id requested.
     */
    int batchCount = 0;
    int lastIndex = 0;
    int pageSize  = 10;

    /**
     * page counts pages requested, starting at 1 for the load from onCreate. pageCount is ceil(ids
     * / pageSize), so 23 ids give 3 pages.
     */
    int page = 1;
    int pageCount = 0;
    /**
     * isLoading stops the scroll listener from firing a second request while one is pending.
     */
    boolean isLoading = false;
    int prefetchThreshold = 1;

    /**
     * firstVisible actually holds the adapter's item count, set in the scroll listener, and is
     * compared against the last visible position.
     */
    int firstVisible = 0;
    int lastVisible = 0;

    private void loadNextPage() {
        batchCount = 0;
        if (productIds.isEmpty()) {
            return;
        }

        // The first call starts at 0 and later calls start just after lastIndex. After a first
        // page of 10, lastIndex is 9, so the next slice starts at 10.
        int startIndex = lastIndex > 0 ? lastIndex + 1 : 0;
        int length = productIds.size();
        StringBuilder ids = new StringBuilder();

        // Collect up to pageSize ids after the last requested one, each prefixed with a comma
        for(int i = startIndex; i < startIndex + pageSize; i++) {
            // i < length stops at the end of the list: with 23 ids, the third slice starts at 20
            // and takes only 3 ids.
            if (i < length && batchCount < pageSize) {
                batchCount++;
                lastIndex = i;

                // Every id, including the first, gets a leading comma, so the value sent is a
                // comma-led list.
                ids.append(",").append((String) productIds.get(i));
            } else {
                break;
            }
        }

        Map<String, String> params = appManager.buildRequestParams();
        // The id list travels under the vouchers_by_id request key, next to the common parameters
        // that appManager builds.
        params.put("requests[vouchers_by_id][id]", ids.toString());

        api.request(
            appManager.buildApiUrl("get"), params, new HttpRequester.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject res = new JSONObject(response);
                        // Two success flags are checked, the whole response and its vouchers_by_id
                        // section; each failure shows the message from its own level.
                        if (res.getBoolean("success")) {
                            if (res.getJSONObject("vouchers_by_id").getBoolean("success")) {
                                JSONArray array = res.getJSONObject("vouchers_by_id").getJSONArray("results");

                                Map<String, String> voucherDescriptions = new HashMap<String, String>();

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject _product = array.getJSONObject(i);
                                    // Descriptions are gathered, keyed by the id as a string, only
                                    // for products that carry one. The map goes to appManager once
                                    // after the loop and is skipped when empty.
                                    if (_product.has("description")) {
                                        voucherDescriptions.put(String.valueOf(_product.getInt("id")), _product.getString("description"));
                                    }
                                    PpobProduct product = PpobProduct.fromJson(context, _product);
                                    adapter.addItem(product);
                                }

                                if (!voucherDescriptions.isEmpty()) {
                                    appManager.setVoucherDescriptions(voucherDescriptions);
                                }
                            } else {
                                ErrorDialogs.showErrorDialog(context,
                                        res.getJSONObject("vouchers_by_id").getString("message"),
                                        false
                                );
                            }
                        } else {
                            ErrorDialogs.showErrorDialog(context,
                                    res.getString("message"),
                                    false
                            );
                        }
                    } catch (JSONException e) {
                        // A parse failure shows the exception text, and any products added before
                        // the failure stay in the adapter.
                        ErrorDialogs.showErrorDialog(
                            context,
                            Objects.requireNonNull(e.getMessage()),
                            false
                        );
                    }

                    // Cleared after both success and handled failure, so the next bottom-of-scroll
                    // can request another page.
                    isLoading = false;

                    // The shimmer placeholder only covers the first load; later pages show the
                    // pb_loadmore bar instead.
                    if (page == 1) {
                        ShimmerFrameLayout container = findViewById(R.id.scf_product_catalog_pulse);
                        container.stopShimmer();
                        container.setVisibility(View.GONE);
                    }

                    findViewById(R.id.pb_loadmore).setVisibility(View.GONE);
                }

                @Override
                public void onError(String message) {
                    // Roll back so the failed batch is requested again
                    lastIndex -= batchCount;

                    if (page == 1) {
                        ShimmerFrameLayout container = findViewById(R.id.scf_product_catalog_pulse);
                        container.stopShimmer();
                        container.setVisibility(View.GONE);
                    }
                    // Decrementing page lets the same page be requested again. For example, a
                    // failed second page had moved lastIndex from 9 to 19; subtracting batchCount
                    // 10 restores 9, so the retry starts at 10.
                    page--;

                    ErrorDialogs.showErrorDialog(context, message, false);

                    isLoading = false;
                    findViewById(R.id.pb_loadmore).setVisibility(View.GONE);
                }
            }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are required; without either one the screen closes before any layout is set.
        if (getIntent().getStringExtra("title") == null || getIntent().getStringExtra("product") == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_productcatalog);

        Toolbar toolbar = findViewById(R.id.mtoolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String rawProducts = getIntent().getStringExtra("product");
        // Expects the list's string form, such as "[5, 7]": the outer brackets are stripped and
        // the rest is split on comma-space, giving "5" and "7". An input of "[]" yields a single
        // empty id.
        productIds = Arrays.asList(rawProducts.substring(1, rawProducts.length() - 1).split(", "));
        pageCount = (int) Math.ceil((double) productIds.size() / (double) pageSize);

        api = new HttpRequester(this);

        SwipeRefreshLayout refreshLayout = findViewById(R.id.swiper_productcatalog);
        // Refresh relaunches the activity with the same intent, so all paging state and the
        // adapter start over.
        refreshLayout.setOnRefreshListener(() -> {
            startActivity(getIntent());
            finish();
        });

        NestedScrollView pageContainer = findViewById(R.id.nesdoscroll_container);
        recyclerView = findViewById(R.id.rv_productcatalog);

        gridManager = appManager.createGridLayoutManager(appManager.shouldShowProductImage());

        recyclerView.setLayoutManager(gridManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new OrderAdapter(this);
        adapter.setClickListener(new ItemListener(this));
        recyclerView.setAdapter(adapter);

        pageContainer.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // scroll is the largest possible scroll offset, so equality means the user has reached
            // the very bottom.
            @SuppressWarnings("ConstantConditions")
            int scroll = v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight();

            if (scrollY == scroll) {
                firstVisible = gridManager.getItemCount();
                lastVisible  = gridManager.findLastVisibleItemPosition();

                // With prefetchThreshold 1 and 20 items, the last visible position must be at
                // least 19, meaning the final item is on screen.
                if (page < pageCount && !isLoading && firstVisible <= lastVisible + prefetchThreshold) {
                    isLoading = true;
                    page++;

                    ProgressBar pb = findViewById(R.id.pb_loadmore);
                    pb.setVisibility(View.VISIBLE);
                    // Posting the scroll lets it run after the progress bar is shown, so the bar
                    // scrolls into view.
                    pb.post(() -> pageContainer.fullScroll(View.FOCUS_DOWN));

                    loadNextPage();
                }
            }
        });

        // Loads the first page directly; page already starts at 1, so this load does not go
        // through the increment.
        loadNextPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are added, but only the one that switches to the other layout is visible at a
        // time.
        if (appManager.shouldShowProductImageButton()) {
            MenuItem gridButton = menu.add(getString(R.string.columnview));
            gridButton.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

            MenuItem listButton = menu.add(getString(R.string.listview));
            listButton.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

            if (appManager.shouldShowProductImage()) {
                gridButton.setVisible(false);
            } else {
                listButton.setVisible(false);
            }

            gridButton.setOnMenuItemClickListener(item -> {
                appManager.setShowProductImage(true);
                // A fresh layout manager is stored in gridManager so the scroll listener reads
                // positions from the one currently attached.
                gridManager = appManager.createGridLayoutManager(true);
                recyclerView.setLayoutManager(gridManager);
                adapter.setShowImages(true);
                listButton.setVisible(true);
                gridButton.setVisible(false);
                return true;
            });

            listButton.setOnMenuItemClickListener(item -> {
                appManager.setShowProductImage(false);
                gridManager = appManager.createGridLayoutManager(false);
                recyclerView.setLayoutManager(gridManager);
                adapter.setShowImages(false);
                gridButton.setVisible(true);
                listButton.setVisible(false);
                return true;
            });
        }

        return super.onCreateOptionsMenu(menu);
    }
}
