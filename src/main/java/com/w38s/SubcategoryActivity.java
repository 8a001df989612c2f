/*
 * Shows a searchable list or grid built from entries passed in the launching intent, and opens the
 * tapped entry through the bottom-menu navigator. onCreate reads the title, the serializable
 * categories list and optional flags from the intent, hands the list to a ProductAdapter, and
 * wires the search field so that each edit runs the adapter's filter. The back callback registered
 * first is the single path that closes the screen: system back, the toolbar arrow and the
 * missing-extras exit all go through it, so the closing transition is applied in one place.
 * onCreateOptionsMenu adds a home shortcut only for a fixed set of hosts.
 */
package com.w38s;

import app.ui.adapters.ProductAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.navigation.BottomMenuNavigator;

import java.util.ArrayList;

public class SubcategoryActivity extends BaseActivity {

    /**
     * Set from the "animation" extra, with "none" when absent; only the value "left" changes the
     * opening transition.
     */
    String animation;
    /**
     * Raw list from the "categories" extra, passed to the adapter as it is.
     */
    ArrayList categories;
    /**
     * Defaults to true when the extra is absent; the same value goes both to the adapter and to
     * BottomMenuNavigator.openItem.
     */
    boolean circleIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the extras check, so the early exit below already runs this callback
        // and finishes with the closing transition.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                overridePendingTransition(2130772021, 2130772022);
                finish();
            }
        });

        // Both extras are required: the title also feeds the toolbar and the search hint, and
        // categories is the adapter's data.
        if (getIntent().getStringExtra("title") == null || getIntent().getSerializableExtra("categories") == null) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        categories = (ArrayList) getIntent().getSerializableExtra("categories");
        circleIcon = getIntent().getBooleanExtra("circle_icon", true);

        if ((animation = getIntent().getStringExtra("animation")) == null) {
            animation = "none";
        }

        // Any other value, including the default "none", keeps the default opening transition.
        if (animation.equals("left")) {
            overridePendingTransition(2130772019, 2130772020);
        }

        setContentView(2131493204);

        String typeIntent;
        Toolbar customToolbar = findViewById(R.id.toolbar);
        customToolbar.setTitle(getIntent().getStringExtra("title"));
        customToolbar.setNavigationOnClickListener(item -> getOnBackPressedDispatcher().onBackPressed());

        setSupportActionBar(customToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            customToolbar.setNavigationOnClickListener(item -> getOnBackPressedDispatcher().onBackPressed());
        }

        if (prefs.isSpecialHost()) {
            findViewById(R.id.scroll_layout).setBackgroundColor(getResources().getColor(2131099715));
        }

        // True unless the "type" extra is exactly "grid": null or "list" give a single-column
        // list, while "grid" gives four columns below.
        boolean listColumn = (typeIntent = getIntent().getStringExtra("type")) == null || !typeIntent.equals("grid");

        ProductAdapter adapter;
        RecyclerView advertRecycleView = findViewById(R.id.recycler_view);

        adapter = new ProductAdapter(categories, 0, circleIcon, listColumn);
        advertRecycleView.setLayoutManager(new LinearLayoutManager(context));
        if (!listColumn) {
            advertRecycleView.setLayoutManager(new GridLayoutManager(this, 4));
        } else {
            advertRecycleView.setLayoutManager(new LinearLayoutManager(context));
            advertRecycleView.setPadding(0, 0, 0, 0);
        }

        advertRecycleView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        advertRecycleView.setAdapter(adapter);

        adapter.setListener(new ProductAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The entry is taken from the adapter rather than from categories, so the lookup
                // uses the adapter's own positions.
                BottomMenuNavigator.openItem(SubcategoryActivity.this, circleIcon, adapter.getItem(position));
            }

            @Override
            public void onAddClick(int position) {
            }
        });

        EditText searchInput = findViewById(R.id.search_input);
        searchInput.setHint("Cari " + getIntent().getStringExtra("title"));

        ImageButton searchClear;
        (searchClear = findViewById(R.id.search_clear)).setOnClickListener(view -> {
            searchInput.setText("");
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The filter runs on every edit, including an empty string after clearing, which
                // passes the empty query to the adapter.
                adapter.getFilter().filter(editable.toString());
                if (editable.length() > 0) {
                    searchClear.setVisibility(android.view.View.VISIBLE);
                } else {
                    searchClear.setVisibility(android.view.View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The home button is only added for these four hosts; any other host gets the default menu
        // unchanged.
        if (prefs.getHost2().equals("alpha.example") || prefs.getHost2().equals("beta.example") ||
                prefs.getHost2().equals("gamma.example") || prefs.getHost2().equals("delta.example")) {

            final MenuItem home = menu.add(2131886384);
            home.setIcon(2131230961);
            home.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Finishing after starting HomeActivity means back from the home screen does not
            // return here.
            home.setOnMenuItemClickListener(item -> {
                startActivity(new Intent(context, HomeActivity.class));
                finish();
                return true;
            });
        }
        return super.onCreateOptionsMenu(menu);
    }
}
