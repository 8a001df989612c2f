/*
 * Shows one blog post fetched from the API by the numeric id or slug given in the launching
 * intent. onCreate sets a provisional toolbar title and subtitle from the intent extras and then
 * calls loadPost, which sends a single request for both the post and the full category list.
 * loadPost fills the post and categories fields and then calls showPost, which reads both of them.
 * showPost reveals the content, renders the post HTML in a WebView and adds tag buttons that open
 * BlogActivity for a category. Every failure path shows an error toast and goes back through the
 * back dispatcher, which finishes the activity with the exit animation.
 */
package com.w38s;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import app.config.CategoryGroup;
import app.config.Tally;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;
import app.navigation.WebBridge;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogSinglePostActivity extends BaseActivity {
    /**
     * Filled by loadPost from the single blog result: title as title, author as label, date as
     * code, HTML content as imageUrl, and the post's category entries as items.
     */
    CategoryGroup post;
    /**
     * Rebuilt by loadPost from the blog_category results, with one Tally per category holding id
     * in count, name in label, slug in code and total_posts in sortOrder.
     */
    ArrayList<Tally> categories;
    /**
     * Holds the category ids as strings in the same order as categories, so indexOf on a post's
     * category entry gives the index of the matching Tally.
     */
    ArrayList<String> categoryNames;

    /**
     * Reads post and categories without null checks, so loadPost must have set both before this
     * runs.
     */
    private void showPost () {
        final View loadingLayout = findViewById(R.id.loadingLayout);
        // Slides the loading layout down by its own height over 600 ms; the content only becomes
        // visible when the animation ends, so the two layouts never show together.
        loadingLayout.animate().translationY(loadingLayout.getHeight()).setDuration(600).alpha(1)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    findViewById(R.id.contentLayout).setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                }
            });

        categoryNames = new ArrayList<>();
        // For example, categories with ids 3 and 7 give ["3", "7"], and a post item "7" then maps
        // to index 1.
        for (int i=0; i<categories.size(); i++) {
            categoryNames.add(String.valueOf(categories.get(i).getCount()));
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(post.getTitle());
            // Fills the {AUTHOR} and {DATE} placeholders with the post's label and code, replacing
            // the provisional subtitle set in onCreate.
            getSupportActionBar().setSubtitle(
                getResources().getString(R.string.text_posted_by_date)
                    .replace("{AUTHOR}", post.getLabel())
                    .replace("{DATE}", post.getCode())
            );
        }

        WebView webView = findViewById(R.id.webView);
        // Every link followed inside the post goes to prefs.handleUrl, and returning true stops
        // the WebView from loading it itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                prefs.handleUrl(url);
                return true;
            }
        });
        // The post body kept in imageUrl is rendered with the bridge created in onCreate.
        prefs.loadHtml(
            this, webView, post.getImageUrl(), this.webBridge
        );

        LinearLayout tagLayout = findViewById(R.id.tagLayout);
        // A post with no categories gets one button that opens BlogActivity filtered to
        // "uncategorized".
        if (post.getItems().isEmpty()) {
            MaterialButton tagButton = (MaterialButton) View.inflate(this.context, R.layout.tag_button, null);
            tagButton.setText(R.string.text_uncategorized);
            tagButton.setOnClickListener(view -> {
                Intent browsePost = new Intent(this.context, BlogActivity.class);
                browsePost.putExtra("category", "uncategorized");
                startActivity(browsePost);
                // Finishing here means going back from BlogActivity does not return to this post.
                finish();
            });
            tagLayout.addView(tagButton);
        } else {
            for (int i=0; i<post.getItems().size(); i++) {
                // Entries that match no category id are skipped without notice, so a post can end
                // up with no tag buttons.
                int tagIndex = categoryNames.indexOf(post.getItems().get(i));
                if (tagIndex >= 0) {
                    MaterialButton tagButton = (MaterialButton) View.inflate(this.context, R.layout.tag_button, null);
                    tagButton.setText(categories.get(tagIndex).getLabel());
                    // tagIndex is a fresh local on each pass, so each listener captures its own
                    // category slug.
                    tagButton.setOnClickListener(view -> {
                        Intent browsePost = new Intent(this.context, BlogActivity.class);
                        browsePost.putExtra("category", categories.get(tagIndex).getCode());
                        startActivity(browsePost);
                        finish();
                    });
                    tagLayout.addView(tagButton);
                }
            }
        }
    }

    /**
     * A type of "slug" sends the value as the blog slug; any other type sends it as the blog id.
     */
    private void loadPost (String value, String type) {
        Map<String, String> formParams = prefs.buildRequestParams();
        // Asks for the category list alongside the post, so one response carries both.
        formParams.put("requests[0]", "blog_category");
        if (type.equals("slug")) {
            formParams.put("requests[blog][slug]", value);
        } else {
            formParams.put("requests[blog][id]", value);
        }

        HttpRequester requester = new HttpRequester(this);
        requester.request(prefs.buildApiUrl("get"), formParams, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getBoolean("success")) {
                        // When the response has no blog_category key, categories is left as it
                        // was.
                        if (result.has("blog_category")) {
                            JSONArray categories = result.getJSONObject("blog_category").getJSONArray("results");

                            // Replaced with a new list rather than appended to, so loading again
                            // does not duplicate categories.
                            BlogSinglePostActivity.this.categories = new ArrayList<>();
                            for (int i=0; i < categories.length(); i++) {
                                JSONObject category = categories.getJSONObject(i);

                                Tally tally = new Tally();
                                tally.setCount(category.getInt("id"));
                                tally.setLabel(category.getString("name"));
                                tally.setCode(category.getString("slug"));
                                tally.setSortOrder(category.getInt("total_posts"));

                                BlogSinglePostActivity.this.categories.add(tally);
                            }
                        }

                        JSONArray posts = result.getJSONObject("blog").getJSONArray("results");
                        // Exactly one result is required; zero or several results are treated as
                        // an invalid selection.
                        if (posts.length() == 1) {
                            JSONObject thisObject = posts.getJSONObject(0);

                            BlogSinglePostActivity.this.post = new CategoryGroup();
                            BlogSinglePostActivity.this.post.setId(thisObject.getInt("id"));
                            BlogSinglePostActivity.this.post.setTitle(thisObject.getString("title"));
                            // The HTML content goes into imageUrl, the slug into iconUrl and the
                            // thumbnail into subtitle; showPost reads imageUrl as the page body.
                            BlogSinglePostActivity.this.post.setImageUrl(thisObject.getString("content"));
                            BlogSinglePostActivity.this.post.setIconUrl(thisObject.getString("slug"));
                            BlogSinglePostActivity.this.post.setLabel(thisObject.getString("author"));
                            BlogSinglePostActivity.this.post.setSubtitle(thisObject.getString("thumbnail"));

                            JSONArray postCategories = thisObject.getJSONArray("category");
                            ArrayList<String> sortedCategories = new ArrayList<>();
                            for (int i=0; i<postCategories.length(); i++) {
                                sortedCategories.add(postCategories.getString(i));
                            }

                            BlogSinglePostActivity.this.post.setItems(sortedCategories);
                            BlogSinglePostActivity.this.post.setCount(thisObject.getInt("total_comments"));
                            // The date is kept in code, which showPost uses for {DATE}.
                            BlogSinglePostActivity.this.post.setCode(thisObject.getString("date"));

                            showPost();
                        } else {
                            ToastHelper.make(
                                BlogSinglePostActivity.this.context,
                                getResources().getString(R.string.text_invalid_selected_item),
                                Toast.LENGTH_SHORT,
                                ToastHelper.ERROR
                            ).show();
                            // Going back through the dispatcher runs the callback registered in
                            // onCreate, which plays the exit slide and finishes.
                            getOnBackPressedDispatcher().onBackPressed();
                        }
                    } else {
                        ToastHelper.make(
                            BlogSinglePostActivity.this.context,
                            result.getString("message"),
                            Toast.LENGTH_SHORT,
                            ToastHelper.ERROR
                        ).show();
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                } catch (JSONException e) {
                    ToastHelper.make(
                        BlogSinglePostActivity.this.context,
                        e.getMessage(),
                        Toast.LENGTH_SHORT,
                        ToastHelper.ERROR
                    ).show();
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }

            @Override
            public void onError(String error) {
                ToastHelper.make(
                    BlogSinglePostActivity.this.context,
                    error,
                    Toast.LENGTH_SHORT,
                    ToastHelper.ERROR
                ).show();
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be created before loadPost so that showPost can pass it to loadHtml.
        this.webBridge = new WebBridge(this);
        setContentView(R.layout.activity_blog_post);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        // This enabled callback replaces the default back handling: it plays the reverse slide,
        // then finishes.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
            }
        });

        Toolbar toolbar = findViewById(R.id.topToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());

        Intent currentIntent = getIntent();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // These extras only fill the toolbar until showPost replaces them with the loaded
            // values.
            if (currentIntent.getStringExtra("title") != null) {
                getSupportActionBar().setTitle(currentIntent.getStringExtra("title"));
            } else {
                getSupportActionBar().setTitle(R.string.text_app_title);
            }
            if (currentIntent.getStringExtra("author") != null && currentIntent.getStringExtra("date") != null) {
                getSupportActionBar().setSubtitle(
                    getResources().getString(R.string.text_posted_by_date)
                        .replace("{AUTHOR}", Objects.requireNonNull(currentIntent.getStringExtra("author")))
                        .replace("{DATE}", Objects.requireNonNull(currentIntent.getStringExtra("date")))
                );
            } else {
                getSupportActionBar().setSubtitle(R.string.text_app_title);
            }
        }

        // The id extra takes priority, and 0 counts as absent, so an id of 0 falls through to the
        // slug check.
        if (currentIntent.getIntExtra("id", 0) != 0) {
            loadPost(String.valueOf(currentIntent.getIntExtra("id", 0)), "id");
        } else if (currentIntent.getStringExtra("slug") != null) {
            loadPost(currentIntent.getStringExtra("slug"), "slug");
        } else {
            // With neither an id nor a slug the screen has nothing to load, so it reports this and
            // closes at once.
            ToastHelper.make(
                this.context,
                getResources().getString(R.string.text_invalid_selected_item),
                Toast.LENGTH_SHORT,
                ToastHelper.ERROR
            ).show();
            getOnBackPressedDispatcher().onBackPressed();
        }
    }
}
