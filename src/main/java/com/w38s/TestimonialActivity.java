/*
 * Pages through testimonials from the API and appends each page's reviews to an InfoAdapter2 list
 * placed inside a nested scroll view. loadTestimonials requests currentPage, stores totalPages
 * from the response and clears the loading flag when it finishes, while loadNextPage advances the
 * page before calling it. Two scroll listeners call loadNextPage, each guarded by currentPage <
 * totalPages and by the loading flag, which together allow one page request at a time. Pull to
 * refresh restarts the activity rather than reloading in place.
 */
package com.w38s;

import app.ui.adapters.InfoAdapter2;

import app.dialog.ErrorDialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.Review;

import app.navigation.HttpRequester;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestimonialActivity extends BaseActivity {
    HttpRequester requestClient;
    InfoAdapter2 adapter;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    NestedScrollView scrollView;
    ProgressBar progressBar;
    /**
     * One-based page index; it is advanced before a request and stepped back when a later page
     * fails.
     */
    int currentPage = 1;
    /**
     * Zero until the first response arrives; since 1 < 0 is false, neither scroll trigger can
     * request a page before then.
     */
    int totalPages = 0;
    /**
     * Set to true by the scroll triggers and cleared in both response callbacks.
     */
    boolean loading = false;
    /**
     * How many items from the end the last visible position may be and still trigger the next
     * page.
     */
    int prefetchThreshold = 1;
    /**
     * Cached by the bottom-scroll listener each time the bottom is reached.
     */
    int totalItemCount, lastVisibleItem = 0;

    private void loadTestimonials() {
        var request = prefs.buildRequestParams();
        // The page index is the only per-call parameter; the rest comes from
        // prefs.buildRequestParams.
        request.put("requests[testimonial][page]", String.valueOf(currentPage));
        String url = prefs.buildApiUrl("get");
        requestClient.request(url, request, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // The full-screen loader is only used for the first page; later pages use the
                // small progressBar instead.
                if (currentPage == 1) findViewById(R.id.progress_layout).setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        // Overwritten on each successful response, so the latest page count from
                        // the server governs the triggers.
                        totalPages = jsonObject.getJSONObject("testimonial").getInt("pages");
                        JSONArray resultsArray = jsonObject.getJSONObject("testimonial").getJSONArray("results");

                        // Results are appended, so earlier pages stay in the list.
                        for (int j = 0; j < resultsArray.length(); j++) {
                            JSONObject resultObject = resultsArray.getJSONObject(j);
                            Review review = new Review();
                            review.setIsUser(resultObject.getBoolean("is_user"));
                            review.setName(resultObject.getString("name"));
                            review.setPhone(resultObject.getString("phone"));
                            review.setMessage(resultObject.getString("message"));
                            review.setDate(resultObject.getString("date"));
                            adapter.addItem(review);
                        }
                    } else {
                        ErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    String message = e.getMessage();
                    Objects.requireNonNull(message);
                    ErrorDialogs.showErrorDialog(context, message, false);
                }
                // Cleared on every success path, including a JSON failure, so scrolling can
                // request again.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                // On the first page the full-screen loader is hidden and currentPage stays 1; on a
                // later page the index steps back, e.g. page 3 fails so currentPage returns to 2
                // and the next trigger asks for page 3 again.
                if (currentPage == 1) {
                    findViewById(R.id.progress_layout).setVisibility(View.GONE);
                } else {
                    currentPage -= 1;
                }
                ErrorDialogs.showErrorDialog(context, error, false);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void loadNextPage() {
        // The bar is shown first and the rest is posted, so the scroll to the bottom runs after
        // the visible bar is laid out and brings it into view.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(() -> {
            scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
            currentPage += 1;
            loadTestimonials();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131493215);
        var toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(item -> finish());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        requestClient = new HttpRequester(this);

        SwipeRefreshLayout refreshLayout = findViewById(R.id.refresh_layout);
        // Restarting with the same intent rebuilds everything from page 1 instead of clearing the
        // adapter.
        refreshLayout.setOnRefreshListener(() -> {
            startActivity(getIntent());
            finish();
        });
        progressBar = findViewById(R.id.progress_bar);
        scrollView = findViewById(R.id.scroll_layout);
        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        adapter = new InfoAdapter2();
        recyclerView.setAdapter(adapter);

        // Load the next page once the scroll view reaches its bottom
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                (nestedScrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    // Fires only at the exact bottom: with a 2400 px child and a 1600 px viewport,
                    // the check passes at scrollY 800.
                    if (scrollY == (nestedScrollView.getChildAt(0).getMeasuredHeight() - nestedScrollView.getMeasuredHeight())) {
                        totalItemCount = layoutManager.getItemCount();
                        lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        // With 10 items and the last visible position 9, 10 <= 9 + 1 holds and a
                        // page loads; with position 8 it does not.
                        if (currentPage < totalPages && !loading && totalItemCount <= lastVisibleItem + prefetchThreshold) {
                            loading = true;
                            loadNextPage();
                        }
                    }
                });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (currentPage < totalPages) {
                    if (!loading) {
                        // Covers content shorter than the viewport, where the bottom-scroll
                        // trigger can never fire. The loading flag is set here, so repeated
                        // scroll callbacks do not request pages again.
                        if (recyclerView.getHeight() <= scrollView.getHeight()) {
                            loading = true;
                            loadNextPage();
                        }
                    }
                }
            }
        });

        // Initial request for page 1.
        loadTestimonials();
    }
}
