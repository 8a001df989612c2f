/*
 * Shows a paged list of blog posts with infinite scroll. loadBlogPage fetches the page held in
 * page and appends its posts to PostAdapter, also asking for blog categories while the adapter has
 * none, and each response sets totalPages. Two scroll listeners call loadNextPage when the end of
 * the list is reached or when the list is shorter than the screen, and the loading flag keeps at
 * most one page request in flight. Pull to refresh restarts the activity, which begins again at
 * page 1.
 */
package com.w38s;

import app.ui.adapters.PostAdapter;
import app.config.CategoryGroup;
import app.config.Tally;
import androidx.recyclerview.widget.DividerItemDecoration;
import app.dialog.ErrorDialogs;
import app.navigation.HttpRequester;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogActivity extends BaseActivity {

    RecyclerView recyclerView;
    PostAdapter adapter;
    NestedScrollView scrollView;
    ProgressBar progressBar;
    HttpRequester requester;

    /**
     * page is the last page requested and starts at 1. totalPages stays 0 until the first response
     * arrives, so no further page can be requested before then.
     */
    int page = 1, totalPages = 0, threshold = 1, firstVisibleItem = 0, lastVisibleItem = 0;
    boolean loading = false;

    private void loadBlogPage() {
        Map<String, String> params = appManager.buildRequestParams();
        if (adapter.getCategories() == null) {
            params.put("requests[0]", "blog_category");
        }
        params.put("requests[blog][page]", String.valueOf(page));

        requester
                .request(appManager.buildApiUrl("get"), params, new HttpRequester.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // On page 1 the no_record view is hidden on every response, whether or not
                        // it holds posts.
                        if (page == 1) findViewById(R.id.no_record).setVisibility(View.GONE);
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            if (responseObject.getBoolean("success")) {

                                if (responseObject.has("blog_category")) {
                                    ArrayList<Tally> tallies = new ArrayList<>();
                                    // Category fields are stored as follows: id as count, name as
                                    // label, slug as code, and total_posts as sort order. Code
                                    // that reads them must use the same slots.
                                    JSONArray cat = responseObject.getJSONObject("blog_category").getJSONArray("results");
                                    for (int i = 0; i < cat.length(); i++) {
                                        JSONObject o = cat.getJSONObject(i);
                                        Tally tally = new Tally();
                                        tally.setCount(o.getInt("id"));
                                        tally.setLabel(o.getString("name"));
                                        tally.setCode(o.getString("slug"));
                                        tally.setSortOrder(o.getInt("total_posts"));
                                        tallies.add(tally);
                                    }
                                    adapter.setCategories(tallies);
                                }

                                // A missing blog object or any missing post field throws
                                // JSONException; posts already added before that point stay in the
                                // adapter.
                                totalPages = responseObject.getJSONObject("blog").getInt("pages");
                                JSONArray results = responseObject.getJSONObject("blog").getJSONArray("results");

                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject o = results.getJSONObject(i);
                                    // Post fields go into setters whose names differ from the JSON
                                    // keys; for example, content goes to the image URL slot and
                                    // date to code. Code that reads them back must use the same
                                    // mapping.
                                    CategoryGroup categoryGroup = new CategoryGroup();
                                    categoryGroup.setId(o.getInt("id"));
                                    categoryGroup.setTitle(o.getString("title"));
                                    categoryGroup.setImageUrl(o.getString("content"));
                                    categoryGroup.setIconUrl(o.getString("slug"));
                                    categoryGroup.setLabel(o.getString("author"));
                                    categoryGroup.setSubtitle(o.getString("thumbnail"));

                                    JSONArray categories = o.getJSONArray("category");
                                    ArrayList<String> cats = new ArrayList<>();
                                    for (int ci = 0; ci < categories.length(); ci++) {
                                        cats.add(categories.getString(ci));
                                    }
                                    categoryGroup.setItems(cats);
                                    categoryGroup.setCount(o.getInt("total_comments"));
                                    categoryGroup.setCode(o.getString("date"));
                                    adapter.addItem(categoryGroup);
                                }
                            } else {
                                ErrorDialogs.showErrorDialog(context, responseObject.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            ErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                        }
                        // Every successful response ends here, whether its parsing worked or not,
                        // releasing the loading flag for the next scroll trigger.
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String error) {
                        if (page == 1) {
                            findViewById(R.id.no_record).setVisibility(View.GONE);
                        } else page--;

                        ErrorDialogs.showErrorDialog(context, error, false);
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    private void loadNextPage() {
        // The flag is set before the posted work runs, so scroll events in between cannot start a
        // second load.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);

        BlogActivity $ = this;
        // Posting defers the scroll and the request until after the progress bar is made visible,
        // so the scroll brings it into view.
        progressBar.post(() -> {
            $.scrollView.fullScroll(View.FOCUS_DOWN); // scroll to the bottom
            $.page++;
            $.loadBlogPage();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        requester = new HttpRequester(this);

        BlogActivity $ = this;

        ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout))
                .setOnRefreshListener(() -> {
                    // Refreshing relaunches the same intent, which rebuilds the list from page 1.
                    $.startActivity(getIntent());
                    $.finish();
                });

        scrollView = findViewById(R.id.content);
        progressBar = findViewById(R.id.progress_bar);
        recyclerView = findViewById(R.id.my_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        adapter = new PostAdapter();
        recyclerView.setAdapter(adapter);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Fires only when the scroll view sits exactly at its maximum offset, which is the
                // child height minus the view height.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    // firstVisibleItem holds the adapter item count here. With threshold 1, 20
                    // items and a last visible position of 19, the test 20 <= 20 lets the next
                    // page load.
                    firstVisibleItem = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    if (page < totalPages && !loading && firstVisibleItem <= lastVisibleItem + threshold) {
                        $.loadNextPage();
                    }
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // RecyclerView also calls onScrolled after a layout pass. So when the list is no
                // taller than the scroll view and nothing can scroll, the next page still loads
                // from here.
                if (page < totalPages && !loading &&
                        recyclerView.getHeight() <= scrollView.getHeight()) {
                    $.loadNextPage();
                }
            }
        });

        // The first request uses page 1.
        loadBlogPage();
    }

}
