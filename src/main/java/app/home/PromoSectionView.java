/*
 * Renders a home promotion block from PromoSectionData: card and divider colours, then a header,
 * an item grid and an optional scrolling banner. The outer class inflates the layout and caches
 * the child views, and bind() hands those views to the three nested helpers, each of which draws
 * one part of the data. The nested data classes have static parse methods that turn JSON objects
 * into these models. ProfileView and CheckCardView reuse the grid and banner types defined here.
 */
package app.home;

import app.config.CatalogEntry;
import app.dialog.ThemedAlertBuilder;
import app.navigation.BottomMenuNavigator;
import app.ui.adapters.HomeContentBuilder;
import app.ui.adapters.ItemListAdapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.w38s.R;

/**
 * Home promotion section.
 *
 * Sub-components:
 *  - PromoHeaderView   — header with icon, text, and button
 *  - PromoGridView     — RecyclerView grid of items
 *  - PromoBannerView   — scrolling text strip that opens a dialog
 */
public class PromoSectionView {

    public final HomeContentBuilder host;
    public final PromoSectionData data;
    public final View root;

    private final LinearLayout container;
    private final android.widget.ImageView iconView;
    private final TextView titleView, messageView;
    private final MaterialButton actionButton;
    private final MaterialCardView cardView;
    private final View dividerView;
    private final RecyclerView recyclerView;
    private final LinearLayout bottomLayout;
    private final android.widget.ImageView bottomIcon;
    private final TextView bottomText;

    /**
     * backgroundColor colours the card and sectionTitle colours the divider. Both accept the
     * literal "transparent" or any Color.parseColor string, and a null or empty value keeps the
     * layout's colour.
     */
    public static class PromoSectionData {
        public boolean enabled;
        public String backgroundColor;
        public String sectionTitle;
        public PromoHeaderView.PromoHeaderData header = new PromoHeaderView.PromoHeaderData();
        public PromoGridView.PromoGridData grid = new PromoGridView.PromoGridData();
        public PromoBannerView.PromoBannerData banner = new PromoBannerView.PromoBannerData();
    }

    public PromoSectionView(HomeContentBuilder host, PromoSectionData data) {
        this.host = host;
        this.data = data;

        root = View.inflate(host.activity, R.layout.layout_home_promo, null);
        container = root.findViewById(R.id.background_cl);
        iconView = root.findViewById(R.id.icon_iv);
        titleView = root.findViewById(R.id.promo_title_tv);
        messageView = root.findViewById(R.id.promo_message_tv);
        actionButton = root.findViewById(R.id.promo_action_mb);
        cardView = root.findViewById(R.id.card_cv);
        dividerView = root.findViewById(R.id.promo_divider_v);
        recyclerView = root.findViewById(R.id.promo_grid_rv);
        bottomLayout = root.findViewById(R.id.promo_bottom_ll);
        bottomIcon = root.findViewById(R.id.promo_bottom_icon_iv);
        bottomText = root.findViewById(R.id.promo_bottom_text_tv);
    }

    /**
     * The order matters only for the divider: its colour is set first, and its visibility is
     * settled last by whether a banner is shown.
     */
    public PromoSectionView bind() {
        // Drop the container background when requested
        if (data.enabled) {
            container.setBackground(null);
        }

        // Card background
        if (data.backgroundColor != null && !data.backgroundColor.isEmpty()) {
            // The literal "transparent" clears both the view background and the card background.
            // Any other non-empty value goes through Color.parseColor, e.g. "#FFF3E0", and an
            // unparsable value throws.
            if (data.backgroundColor.equals("transparent")) {
                cardView.setBackgroundColor(Color.TRANSPARENT);
                cardView.setCardBackgroundColor(Color.TRANSPARENT);
            } else {
                cardView.setCardBackgroundColor(
                        ColorStateList.valueOf(Color.parseColor(data.backgroundColor)));
            }
        }

        // Divider color
        if (data.sectionTitle != null && !data.sectionTitle.isEmpty()) {
            // sectionTitle is read here as a colour value, not as text to display.
            if (data.sectionTitle.equals("transparent")) {
                dividerView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                dividerView.setBackgroundColor(Color.parseColor(data.sectionTitle));
            }
        }

        // Header
        new PromoHeaderView(host, data.header)
                .bind(iconView, titleView, messageView, actionButton);

        // Grid
        new PromoGridView(host, recyclerView, data.grid).bind();

        // Banner at bottom
        if (data.banner != null && !data.banner.title.isEmpty() && !data.banner.message.isEmpty()) {
            // The divider colour set above applies only when a banner is present; without one the
            // divider is hidden.
            dividerView.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            new PromoBannerView(host, data.banner, bottomLayout, bottomIcon, bottomText).render();
        } else {
            dividerView.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }

        return this;
    }

    // =========================================================================
    // Promo Header View
    // =========================================================================

    public static class PromoHeaderView {
        private final HomeContentBuilder host;
        private final PromoHeaderData data;

        public PromoHeaderView(HomeContentBuilder host, PromoHeaderData data) {
            this.host = host;
            this.data = data;
        }

        /**
         * data.icon must be non-null, because isEmpty is called on it without a check. The custom
         * colours for title, message and button apply only outside dark mode, so dark mode keeps
         * the layout's colours.
         */
        public void bind(android.widget.ImageView iconView, TextView titleView,
                         TextView messageView, MaterialButton actionButton) {
            if (!data.icon.isEmpty()) {
                iconView.setVisibility(View.VISIBLE);
                Picasso.get().load(host.settings.appendThemeParam(data.icon)).into(iconView);
            } else {
                iconView.setVisibility(View.GONE);
            }

            // Title text (gradientStart color)
            if (data.title != null && !data.title.isEmpty()) {
                titleView.setText(data.title);
                titleView.setVisibility(View.VISIBLE);
                if (!host.settings.isDarkMode() && data.gradientStart != null && !data.gradientStart.isEmpty()) {
                    titleView.setTextColor(Color.parseColor(data.gradientStart));
                }
            } else {
                titleView.setVisibility(View.GONE);
            }

            // Message text (gradientEnd color)
            if (data.message != null && !data.message.isEmpty()) {
                messageView.setText(data.message);
                messageView.setVisibility(View.VISIBLE);
                if (!host.settings.isDarkMode() && data.gradientEnd != null && !data.gradientEnd.isEmpty()) {
                    messageView.setTextColor(Color.parseColor(data.gradientEnd));
                }
            } else {
                messageView.setVisibility(View.GONE);
            }

            // Action button
            if (data.button != null && data.button.text != null && !data.button.text.isEmpty()) {
                actionButton.setText(data.button.text);
                actionButton.setVisibility(View.VISIBLE);

                // A null colors object leaves the button's theme styling. Each empty colour string
                // skips only that attribute, so a button can get just a border colour.
                if (!host.settings.isDarkMode() && data.button.colors != null) {
                    if (!data.button.colors.backgroundColor.isEmpty()) {
                        actionButton.setBackgroundColor(Color.parseColor(data.button.colors.backgroundColor));
                    }
                    if (!data.button.colors.borderColor.isEmpty()) {
                        actionButton.setStrokeColor(ColorStateList.valueOf(Color.parseColor(data.button.colors.borderColor)));
                    }
                    if (!data.button.colors.textColor.isEmpty()) {
                        actionButton.setTextColor(Color.parseColor(data.button.colors.textColor));
                    }
                }

                if (data.button.url != null && !data.button.url.isEmpty()) {
                    actionButton.setOnClickListener(v ->
                            host.settings.handleUrl(data.button.url));
                } else {
                    // Clearing the listener removes any handler left from an earlier bind of the
                    // same button.
                    actionButton.setOnClickListener(null);
                }
            } else {
                actionButton.setVisibility(View.GONE);
            }
        }

        // -- Header Data model --
        public static class PromoHeaderData {
            public String icon;
            public String title;
            public String message;
            public String gradientStart;
            public String gradientEnd;
            public PromoButtonData button = new PromoButtonData();

            /**
             * "icon" and "text" are required, and getString and getJSONArray throw JSONException
             * when a key is missing. A text array shorter than 2 leaves title and message null,
             * and bind hides both.
             */
            public static PromoHeaderData parse(JSONObject obj) throws JSONException {
                PromoHeaderData d = new PromoHeaderData();
                d.icon = obj.getString("icon");

                // Example: ["Hi","Sale",{"colors":["#D32F2F","#1976D2"]}] gives title "Hi",
                // message "Sale", gradientStart "#D32F2F" and gradientEnd "#1976D2".
                int textSize = obj.getJSONArray("text").length();
                if (textSize >= 2) {
                    d.title = obj.getJSONArray("text").getString(0);
                    d.message = obj.getJSONArray("text").getString(1);
                    // Colours are read only when the array has exactly 3 elements and the third is
                    // an object with a "colors" array of at least two entries. Any other shape
                    // leaves both gradients null, and bind then keeps the default text colours.
                    if (textSize == 3) {
                        Object colorsObj = obj.getJSONArray("text").get(2);
                        if (colorsObj instanceof JSONObject) {
                            JSONObject colorsJson = (JSONObject) colorsObj;
                            if (colorsJson.has("colors")) {
                                JSONArray colorArray = colorsJson.getJSONArray("colors");
                                if (colorArray.length() >= 2) {
                                    d.gradientStart = colorArray.getString(0);
                                    d.gradientEnd = colorArray.getString(1);
                                }
                            }
                        }
                    }
                }

                // A missing button or an empty button text makes button null, which bind treats as
                // no button. A non-empty text also requires "url", or getString throws.
                if (obj.has("button")) {
                    if (obj.getJSONObject("button").getString("text").isEmpty()) {
                        d.button = null;
                    } else {
                        d.button.text = obj.getJSONObject("button").getString("text");
                        d.button.url = obj.getJSONObject("button").getString("url");
                        if (obj.getJSONObject("button").has("colors")) {
                            JSONObject cj = obj.getJSONObject("button").getJSONObject("colors");
                            // Missing colour keys become empty strings rather than null, so the
                            // isEmpty checks in bind skip them safely.
                            d.button.colors.backgroundColor = cj.has("background") ? cj.getString("background") : "";
                            d.button.colors.borderColor = cj.has("border") ? cj.getString("border") : "";
                            d.button.colors.textColor = cj.has("text") ? cj.getString("text") : "";
                        } else {
                            d.button.colors = null;
                        }
                    }
                } else {
                    d.button = null;
                }

                return d;
            }

            public static class PromoButtonData {
                public String text;
                public String url;
                public PromoButtonColors colors = new PromoButtonColors();

                public static class PromoButtonColors {
                    public String backgroundColor;
                    public String borderColor;
                    public String textColor;
                }
            }
        }
    }

    // =========================================================================
    // Promo Grid View
    // =========================================================================

    public static class PromoGridView {
        /**
         * Binds one RecyclerView to a grid; each bind() installs a new adapter and replaces any
         * earlier one.
         */
        private final HomeContentBuilder host;
        private final RecyclerView recyclerView;
        private final PromoGridData data;

        public PromoGridView(HomeContentBuilder host, RecyclerView recyclerView, PromoGridData data) {
            this.host = host;
            this.recyclerView = recyclerView;
            this.data = data;
        }

        public void bind() {
            // spanCount drives both the layout manager and the adapter and must be at least 1,
            // because GridLayoutManager rejects smaller spans.
            recyclerView.setLayoutManager(new GridLayoutManager(host.activity, data.spanCount));
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            ItemListAdapter adapter = new ItemListAdapter("grid", data.spanCount,
                    host.settings.isDarkMode());
            adapter.setOnItemClickListener((item, holder) ->
                    BottomMenuNavigator.openItem(host.activity, false, holder));

            recyclerView.setAdapter(adapter);
            // Items are added in list order, so the grid shows them in the same order as the
            // parsed JSON array.
            for (CatalogEntry entry : data.items) {
                adapter.addItem(entry);
            }
        }

        public static class PromoGridData {
            public int spanCount = 4;
            public ArrayList<CatalogEntry> items = new ArrayList<>();

            /**
             * Accepts either a JSONObject {"span_count":N, "items":[...]} or a
             * bare JSONArray of items; the array form uses a span count of 4.
             */
            public static PromoGridData parse(Object gridObj) throws JSONException {
                // Any other input type returns the defaults, span 4 with no items. Each array
                // element must be a JSON object, or getJSONObject throws.
                PromoGridData d = new PromoGridData();
                if (gridObj instanceof JSONObject) {
                    JSONObject obj = (JSONObject) gridObj;
                    // With the object form, "items" is required, while "span_count" is optional
                    // and falls back to 4.
                    d.spanCount = obj.has("span_count") ? obj.getInt("span_count") : 4;
                    JSONArray items = obj.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        d.items.add(CatalogEntry.parse(items.getJSONObject(i)));
                    }
                } else if (gridObj instanceof JSONArray) {
                    JSONArray items = (JSONArray) gridObj;
                    d.spanCount = 4;
                    for (int i = 0; i < items.length(); i++) {
                        d.items.add(CatalogEntry.parse(items.getJSONObject(i)));
                    }
                }
                return d;
            }
        }
    }

    // =========================================================================
    // Promo Banner View — marquee strip
    // =========================================================================

    public static class PromoBannerView {
        /**
         * Draws PromoBannerData into a container, icon and text view supplied by the caller, and
         * builds a fresh info dialog on each tap.
         */
        private final HomeContentBuilder host;
        private final LinearLayout container;
        private final android.widget.ImageView icon;
        private final TextView titleView;
        private final PromoBannerData data;

        public PromoBannerView(HomeContentBuilder host, PromoBannerData data,
                               LinearLayout container, android.widget.ImageView icon,
                               TextView titleView) {
            this.host = host;
            this.data = data;
            this.container = container;
            this.icon = icon;
            this.titleView = titleView;
        }

        /**
         * Needs data.icon and data.button to be non-null, since both are used without checks.
         * textColor may be null.
         */
        public void render() {
            // Build HTML: bold title + spaces + italic message
            String html = "<b>" + data.title + "</b>"
                    + "&nbsp;&nbsp;&nbsp;&nbsp;"
                    + "<i>" + data.message + "</i>";
            // title and message are inserted into the HTML as given, so any tags in them are
            // rendered as markup. The four non-breaking spaces keep a visible gap while the text
            // scrolls. FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the
            // single-argument fromHtml.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                titleView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
            } else {
                titleView.setText(Html.fromHtml(html));
            }
            // Selected state lets the marquee scroll
            titleView.setSelected(true);

            // Icon
            if (!data.icon.isEmpty()) {
                // A non-empty icon is fetched through appendThemeParam, and an empty one falls
                // back to a bundled drawable.
                Picasso.get().load(host.settings.appendThemeParam(data.icon)).into(icon);
            } else {
                icon.setImageResource(R.drawable.uang_warna);
            }

            // Click opens info dialog
            container.setOnClickListener(v -> {
                // The dialog mirrors CheckCardView's dialog but has no dismiss checkbox. It sets a
                // transparent builder icon, and its button closes the dialog before opening a
                // non-empty button.url.
                View contentView = View.inflate(host.activity, R.layout.dialog_custom_icon, null);
                if (!data.icon.isEmpty()) {
                    Picasso.get().load(host.settings.appendThemeParam(data.icon))
                            .into((android.widget.ImageView) contentView.findViewById(R.id.image_iv));
                }
                ThemedAlertBuilder builder = new ThemedAlertBuilder(host.activity);
                builder.withIcon(new ColorDrawable(Color.TRANSPARENT));

                TextView bannerTitle = contentView.findViewById(R.id.title_tv);
                bannerTitle.setText(data.title);
                TextView message = contentView.findViewById(R.id.message_tv);
                message.setText(data.message);

                MaterialButton btn = contentView.findViewById(R.id.action_mb);
                btn.setText(data.button.text);
                builder.setView(contentView);
                builder.setCancelable(true);
                AlertDialog alert = builder.create();
                alert.setOnShowListener(dialog -> {
                    btn.setOnClickListener(viewBtn -> {
                        alert.dismiss();
                        if (data.button.url != null && !data.button.url.isEmpty()) {
                            host.settings.handleUrl(data.button.url);
                        }
                    });
                });
                if (alert.getWindow() != null) {
                    alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                alert.show();
            });

            // Text color
            if (!host.settings.isDarkMode() && data.textColor != null && !data.textColor.isEmpty()) {
                // Only outside dark mode; the value must parse with Color.parseColor.
                int textColor = Color.parseColor(data.textColor);
                titleView.setTextColor(textColor);
                // The tint is applied only to the bundled fallback drawable, so a remote icon
                // keeps its own colours.
                if (data.icon.isEmpty()) {
                    icon.setImageTintList(ColorStateList.valueOf(textColor));
                }
            }
        }

        /**
         * id, when set, becomes the persistence key in CheckCardView.getKey. checkboxHidden
         * decides there whether the dismiss checkbox is shown.
         */
        public static class PromoBannerData {
            public String icon, title, message, textColor;
            public String id;
            public boolean checkboxHidden;
            public BannerButtonData button = new BannerButtonData();

            /**
             * "icon", "title", "message" and a "button" object with "text" and "url" are required,
             * or JSONException is thrown. text_color and id stay null when absent, and
             * checkbox_hidden defaults to false.
             */
            public static PromoBannerData parse(JSONObject obj) throws JSONException {
                PromoBannerData d = new PromoBannerData();
                d.icon = obj.getString("icon");
                d.title = obj.getString("title");
                d.message = obj.getString("message");
                d.button.text = obj.getJSONObject("button").getString("text");
                d.button.url = obj.getJSONObject("button").getString("url");
                if (obj.has("text_color")) {
                    d.textColor = obj.getString("text_color");
                }
                if (obj.has("id")) {
                    d.id = obj.getString("id");
                }
                if (obj.has("checkbox_hidden")) {
                    d.checkboxHidden = obj.getBoolean("checkbox_hidden");
                }
                return d;
            }

            public static class BannerButtonData {
                public String text, url;
            }
        }
    }
}
