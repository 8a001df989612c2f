/*
 * Shows a page of tabbed item lists defined by the server, with an optional banner carousel, a
 * search box, list and grid toggles and an optional bottom menu. onCreate checks that a username
 * and token exist and that an "id" extra was passed, then fetchPage requests the page. On success,
 * renderPage builds the whole screen from the "menu_tab_page" results. The tab pager, the search
 * box and the toggles all reach each page fragment by index through one TabPagerAdapter, and
 * syncPagerHeight resizes the pager to the selected page after tab changes, item clicks and mode
 * switches. Most failures show a message and then dispatch back, which finishes the activity.
 */
package com.w38s;

import app.ui.ItemListFragment;
import app.ui.adapters.ProductGridAdapter;
import app.ui.adapters.TabPagerAdapter;

import app.config.CatalogEntry;
import app.config.LayoutConfig;

import app.dialog.ErrorDialogs;

import app.home.CarouselSection;

import app.navigation.BottomMenuBuilder;
import app.navigation.BottomMenuNavigator;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuTabPageActivity extends BaseActivity {
    Toolbar toolbar;
    /**
     * Layout options from the latest results. The tab configurator lambda reads this field later,
     * when the mediator attaches, so renderPage assigns it first.
     */
    LayoutConfig pageOptions;

    /**
     * Needs "options", "title" and "tabs" in the results and throws JSONException if any is
     * missing; fetchPage turns that into an error toast and back navigation. "banner" is optional.
     */
    private void renderPage(JSONObject results) throws JSONException {
        pageOptions = LayoutConfig.parse(results.getJSONObject("options"));

        if(getSupportActionBar()!= null){
            getSupportActionBar().setTitle(results.getString("title"));
        }

        EditText myFilter = findViewById(R.id.myFilter);
        myFilter.removeTextChangedListener(null);

        TabLayout tabLayout = findViewById(R.id.myTabLayout);
        ViewPager2 myViewPager = findViewById(R.id.myViewPager);

        tabLayout.removeAllTabs();

        findViewById(R.id.btnv1).setVisibility(View.GONE);
        findViewById(R.id.btnv2).setVisibility(View.GONE);
        findViewById(R.id.btnv3).setVisibility(View.GONE);
        findViewById(R.id.tabLayoutGroup).setVisibility(View.VISIBLE);

        // Style "v2" removes the tab header rows and gives the plain TabLayout a background and
        // elevation. Any other style keeps those rows but drops the indicator and ripple, because
        // the chip colours from updateTabStyles show which tab is selected.
        if (pageOptions.getTabStyle().equals("v2")) {
            findViewById(R.id.tabTab).setVisibility(View.GONE);
            findViewById(R.id.tabSplitter).setVisibility(View.GONE);

            tabLayout.setBackgroundColor(getResources().getColor(R.color.tabBackgroundColor));
            tabLayout.setElevation(6);
        } else {
            tabLayout.setSelectedTabIndicator(null);
            tabLayout.setTabRippleColor(null);
        }

        tabLayout.setVisibility(View.VISIBLE);

        LinearLayout carouselLayout = findViewById(R.id.carouselLayout);
        // Clearing first keeps the layout to at most one carousel if the page is rendered again.
        carouselLayout.removeAllViews();

        // A carousel is added only when "contents" is non-empty. Every entry must have "image" and
        // "url" or parsing throws. A missing "config" is parsed from an empty object, so the
        // settings fall back to defaults.
        if(results.has("banner")){
            JSONObject banner = results.getJSONObject("banner");
            JSONArray contents = banner.getJSONArray("contents");

            if(contents.length() > 0){
                CarouselSection.Config carouselSection = new CarouselSection.Config();

                for(int b = 0; b < contents.length(); b++){
                    CarouselSection.Config.Slide slide = new CarouselSection.Config.Slide();
                    slide.imageUrl = contents.getJSONObject(b).getString("image");
                    slide.link = contents.getJSONObject(b).getString("url");

                    carouselSection.slides.add(slide);
                }
                carouselSection.settings = CarouselSection.Config.Settings.parse(
                    banner.has("config") ? banner.getJSONObject("config") : new JSONObject()
                );

                carouselLayout.addView(new CarouselSection(this, carouselSection).attach().view);
            }
        }

        // Since && binds before ?:, the saved "list_mode" decides only when both modes are
        // allowed, and it defaults to "list". Otherwise list view is used exactly when grid is not
        // allowed. For example, list-only gives !false = true, and if neither mode is allowed the
        // result is also list.
        boolean localIsListView = pageOptions.isListView() && pageOptions.isGridView() ? appManager.getPrefs().getString("list_mode", "list").equals("list") : !pageOptions.isGridView();
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(this);

        // Each catalog entry becomes one fragment, keyed by its id and titled by its title. On a
        // click, setText("") fires the search watcher, which filters after 400 ms, so the 500 ms
        // resize measures the list after the filter is cleared.
        for (CatalogEntry catalog : (ArrayList<CatalogEntry>) CatalogEntry.parseList(results.getJSONArray("tabs"))) {
            ItemListFragment fragment = ItemListFragment.newInstance(catalog.getChildren(), localIsListView, pageOptions);
            pagerAdapter.addFragmentWithKey(fragment.setClickListener(v -> {
                myFilter.setText("");
                new Handler().postDelayed(() -> syncPagerHeight(pagerAdapter, myViewPager, tabLayout.getSelectedTabPosition()), 500);
            }), catalog.getId(), catalog.getTitle());
        }

        // Pager state is not saved or restored with the window; after a recreate, onCreate fetches
        // the page again and rebuilds the pages.
        myViewPager.setSaveFromParentEnabled(false);
        myViewPager.setAdapter(pagerAdapter);

        // Runs once per tab on attach. For non-v2 styles each tab gets a Chip tagged with its
        // position, and the chip's own click selects the tab because the chip receives the touch.
        // For v2 the tab uses a fixed layout and plain text.
        new TabLayoutMediator(tabLayout, myViewPager, (tab, position) -> {
            if (!pageOptions.getTabStyle().equals("v2")) {
                Chip chip = (Chip) View.inflate(context, R.layout.item_tab, null);

                chip.setTag(position);
                chip.setText(pagerAdapter.getTitle(position));
                chip.setOnClickListener(v -> tabLayout.selectTab(tab));

                tab.setCustomView(chip);
            } else {
                tab.setCustomView(R.layout.item_tab_v2);
                tab.setText(pagerAdapter.getTitle(position));
            }
        }).attach();

        // The offscreen limit equals the page count, and is at least one, so every fragment is kept
        // alive. The toggle and search loops below rely on this, because they reach each fragment by index.
        myViewPager.setOffscreenPageLimit(Math.max(1, pagerAdapter.getItemCount()));

        // Before any selection event, the first chip is painted as selected. After that, every
        // selection repaints all the chips.
        if (!pageOptions.getTabStyle().equals("v2")) {
            updateTabStyles(context, tabLayout, 0);

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    updateTabStyles(context, tabLayout, tab.getPosition());
                }
            });
        }

        // The TabLayout's first child is the strip that holds the tab views. Outer edges get 16 dp
        // and inner gaps 6 dp per side: with 3 tabs the margins are (16,6), (6,6), (6,16), and a
        // single tab gets (16,6).
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();

            if(tabLayout.getTabCount() == 1){
                layoutParams.setMargins(dpToPx(16), 0, dpToPx(6), 0);
            } else {
                if(i == 0){
                    layoutParams.setMargins(dpToPx(16), 0, dpToPx(6), 0);
                } else if(i == (tabLayout.getTabCount() - 1)){
                    layoutParams.setMargins(dpToPx(6), 0, dpToPx(16), 0);
                } else {
                    layoutParams.setMargins(dpToPx(6), 0, dpToPx(6), 0);
                }
            }

            tab.requestLayout();
        }

        MaterialButton gridToggle = findViewById(R.id.grid_toggle);
        MaterialButton listToggle = findViewById(R.id.list_toggle);

        // Each toggle disables itself and enables the other, saves the mode to "list_mode",
        // switches every page's fragment and then resizes the pager to the selected page.
        gridToggle.setOnClickListener(v -> {
            gridToggle.setEnabled(false);
            listToggle.setEnabled(true);

            appManager.getPrefs().edit().putString("list_mode", "grid").apply();

            for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
                ((ItemListFragment) pagerAdapter.createFragment(i)).setListView(false);
            }
            syncPagerHeight(pagerAdapter, myViewPager, tabLayout.getSelectedTabPosition());
        });

        listToggle.setOnClickListener(v -> {
            listToggle.setEnabled(false);
            gridToggle.setEnabled(true);

            appManager.getPrefs().edit().putString("list_mode", "list").apply();

            for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
                ((ItemListFragment) pagerAdapter.createFragment(i)).setListView(true);
            }
            syncPagerHeight(pagerAdapter, myViewPager, tabLayout.getSelectedTabPosition());
        });

        // The initial mode is applied by clicking the matching toggle, so its listener sets the
        // button states and the pages. The click also writes "list_mode" when only one mode is
        // allowed, and in that case both toggles are hidden afterwards.
        if(pageOptions.isListView() && pageOptions.isGridView()){
            if(!localIsListView){
                gridToggle.performClick();
            } else {
                listToggle.performClick();
            }
        } else if(pageOptions.isGridView()){
            gridToggle.performClick();
            listToggle.setVisibility(View.GONE);
            gridToggle.setVisibility(View.GONE);
        } else {
            listToggle.performClick();
            listToggle.setVisibility(View.GONE);
            gridToggle.setVisibility(View.GONE);
        }

        // The navigation icon dispatches back, which ends in finish() through the callback
        // registered in onCreate.
        if(pageOptions.isShowBackButton()){
            toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

            if(getSupportActionBar()!=null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomMenu);

        // The menu is shown only when the options allow it and the "hide_bottom_menu" config is
        // not true. In both hidden cases the content area's padding is cleared instead.
        if(!pageOptions.isShowBottomNav()){
            View listContentArea = findViewById(R.id.listContentArea);
            listContentArea.setPadding(0,0,0,0);
        } else {
            if((Boolean) appManager.getConfigValue("hide_bottom_menu", false)) {
                View listContentArea = findViewById(R.id.listContentArea);
                listContentArea.setPadding(0,0,0,0);
            } else {
                Menu menu = bottomNavigationView.getMenu();
                menu.findItem(R.id.ibtnNavHome).setChecked(true);

                // A saved "custom_bottom_menu" JSON restyles the menu. If the JSON is malformed it
                // is ignored and the default menu, with Home checked, stays.
                if (appManager.getPrefs().getString("custom_bottom_menu", null) != null) {
                    try {
                        BottomMenuBuilder.apply(
                            context,
                            bottomNavigationView,
                            new JSONObject(appManager.getPrefs().getString("custom_bottom_menu", "{}"))
                        );
                    } catch (JSONException e) {
                        /* Do nothing */
                    }
                }

                // Runs after any custom menu is applied, so the bold titles cover the final items.
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    applyBoldTitle(menuItem);
                }

                bottomNavigationView.setVisibility(View.VISIBLE);
            }
        }

        // The runnable reads the search text when it runs, not when it is posted, and skips
        // fragments that have no adapter yet.
        Handler myHandler = new Handler();
        Runnable searchRunnable = () -> {
            for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
                ProductGridAdapter adapter = ((ItemListFragment) pagerAdapter.createFragment(i)).getAdapter();

                if(adapter != null){
                    adapter.getFilter().filter(myFilter.getText().toString());
                }
            }
        };

        myFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: each edit cancels the pending search and posts it again 400 ms later,
                // so typing "abc" quickly filters only once, for "abc".
                myHandler.removeCallbacks(searchRunnable);
                myHandler.postDelayed(searchRunnable, 400);
            }
        });

        myViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int i) {
                super.onPageSelected(i);
                syncPagerHeight(pagerAdapter, myViewPager, i);
            }
        });
    }

    /**
     * Uses the system display density and truncates the result: 16 dp at a density of 2.75 gives
     * 44 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Adds the page id under a nested request key to the shared request params. A top-level
     * "success" of false only shows an error dialog and the page stays open. A missing
     * "menu_tab_page", an inner failure, bad JSON or a request error all go back after any toast.
     */
    private void fetchPage(String id) {
        String url = appManager.buildApiUrl("get");

        Map<String, String> params = appManager.buildRequestParams();
        params.put("requests[menu_tab_page][id]", id);

        new HttpRequester(this)
            .request(url, params, new HttpRequester.ResponseCallback() {
                @Override
                public void onSuccess(String body) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);

                        if (jsonObject.getBoolean("success")) {
                            if(!jsonObject.has("menu_tab_page")){
                                getOnBackPressedDispatcher().onBackPressed();
                                return;
                            } else if(jsonObject.getJSONObject("menu_tab_page").getBoolean("success")) {
                                renderPage(jsonObject.getJSONObject("menu_tab_page").getJSONObject("results"));
                            } else {
                                ToastHelper.make(
                                    context,
                                    jsonObject.getJSONObject("menu_tab_page").getString("message"),
                                    Toast.LENGTH_SHORT,
                                    ToastHelper.ERROR
                                ).show();

                                getOnBackPressedDispatcher().onBackPressed();
                            }
                        } else {
                            ErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        ToastHelper.make(
                            context,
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
                        context,
                        error,
                        Toast.LENGTH_SHORT,
                        ToastHelper.ERROR
                    ).show();

                    getOnBackPressedDispatcher().onBackPressed();
                }
            });
    }

    /**
     * The selected chip gets a primary background with white text, and the others get the tab
     * background with primary text. Every chip keeps a primary stroke. This is only called for
     * non-v2 tabs, whose custom views are Chips, which is what the cast relies on.
     */
    private void updateTabStyles(Context context, TabLayout tabLayout, int selectedPosition) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            if (tab != null) {
                boolean isSelected = tab.getPosition() == selectedPosition;
                Chip chip = (Chip) tab.getCustomView();

                if (chip != null) {
                    if (isSelected) {
                        chip.setChipBackgroundColor(ColorStateList.valueOf(context.getResources().getColor(R.color.primaryColor)));
                    } else {
                        chip.setChipBackgroundColor(ColorStateList.valueOf(context.getResources().getColor(R.color.tabBackgroundColor)));
                    }

                    if (isSelected) {
                        chip.setTextColor(Color.WHITE);
                    } else {
                        chip.setTextColor(context.getResources().getColor(R.color.primaryColor));
                    }

                    chip.setChipStrokeColor(ColorStateList.valueOf(context.getResources().getColor(R.color.primaryColor)));
                }
            }
        }
    }

    /**
     * Measures the selected page at its current width with an unbounded height to get its full
     * content height, then copies that height into the pager's params if it differs. The cast
     * needs the pager's parent to be a LinearLayout. If the page view does not exist yet, nothing
     * happens.
     */
    private void syncPagerHeight(TabPagerAdapter adapter, ViewPager2 viewPager, int selectedTabPosition) {
        View currentView = adapter.createFragment(selectedTabPosition).getView();

        if (currentView != null) {
            currentView.requestLayout();

            currentView.measure(
                View.MeasureSpec.makeMeasureSpec(currentView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );

            if (viewPager.getLayoutParams().height != currentView.getMeasuredHeight()) {
                LinearLayout.LayoutParams layoutParam = ((LinearLayout.LayoutParams) viewPager.getLayoutParams());

                layoutParam.height = currentView.getMeasuredHeight();
            }
        }
    }

    public void menuClickListener(MenuItem menuItem) {
        BottomMenuNavigator.navigateByMenuItem(this, menuItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back always finishes this activity, so every back dispatch in this file closes the page.
        this.getOnBackPressedDispatcher()
            .addCallback(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    finish();
                }
            });

        setContentView(R.layout.activity_menu_tab_page);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both a username and a token must be non-empty, or the user is sent to LoginActivity.
        // Without an "id" extra the page is closed with no request made.
        if (!appManager.getUsername().isEmpty() && !appManager.getToken().isEmpty()) {
            String id = getIntent().getStringExtra("id");

            if(id != null){
                fetchPage(id);
            } else {
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        } else {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }
}
