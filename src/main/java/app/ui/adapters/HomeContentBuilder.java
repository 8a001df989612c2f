/*
 * Fills a vertical LinearLayout with home screen sections described by a JSON array. buildSections
 * reads each entry's "id", turns the entry into a model object and hands it to addView, which uses
 * createView to pick a view class from the model's runtime type. Each view class is built with
 * this builder, so it can reach the activity, settings, callback and listener fields. Card
 * sections record their keys in cardIds during the walk. Once the walk ends, the stored
 * "card_main_content" preference object is cut down to those keys, so the pruning must come after
 * the loop.
 */
package app.ui.adapters;

import app.config.AppManager;
import app.config.CatalogEntry;
import app.dialog.CheckoutSheet;
import app.home.BalanceGridView;
import app.home.CarouselSection;
import app.home.CheckCardView;
import app.home.HtmlTextCard;
import app.home.ProductSection;
import app.home.ProfileView;
import app.home.PromoSectionView;
import app.home.VoucherRowHolder;
import app.home.VoucherSection;
import app.home.WebPanel;
import app.navigation.WebBridge;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.w38s.R;

public class HomeContentBuilder {

    public final Activity activity;
    public final LinearLayout container;

    public final AppManager settings;
    public final CheckoutSheet.CheckoutCallback callback;
    public WebBridge listener;
    public String lifecycleEvent = "onCreate";

    /**
     * Keys of card sections added by buildSections; read after its loop to decide which stored
     * card entries to keep.
     */
    private final ArrayList cardIds;

    public HomeContentBuilder(Activity activity, LinearLayout container, CheckoutSheet.CheckoutCallback callback) {
        this.activity = activity;
        this.container = container;
        this.callback = callback;
        // Settings come from the shared AppManager for this activity and supply categories,
        // products, config values, username and preferences.
        this.settings = AppManager.getInstance(activity);
        this.cardIds = new ArrayList();
    }

    // --------------------------------------------------------------------------------------
    // Content parsers
    // --------------------------------------------------------------------------------------

    private void addCategories() throws JSONException {
        // Each default category becomes one product section with a fixed layout: width 32 where
        // addCategory reads max_visible, height 4 where it reads span_count, and every flag true,
        // including enabled, which addCategory always turns off. The header is null, so no "more"
        // link is shown.
        JSONArray categories = settings.getDefaultCategories();
        for (int i = 0; i < categories.length(); i++) {
            ProductSection.Model model = new ProductSection.Model();
            model.title = categories.getJSONObject(i).getString("title");
            model.header = null;
            model.items = CatalogEntry.parseList(categories.getJSONObject(i).getJSONArray("contents"));
            model.settings = new CatalogEntry.Options()
                    .setWidth(32)
                    .setHeight(4)
                    .setChecked(true)
                    .setEnabled(true)
                    .setRequired(true)
                    .setSelected(true)
                    .setHidden(true);

            addView(model);
        }
    }

    private void addCategory(JSONObject viewData) throws JSONException {
        ProductSection.Model model = new ProductSection.Model();
        // Without a "title" key the section falls back to the category_error string resource.
        model.title = viewData.has("title") ? viewData.getString("title") : activity.getString(R.string.category_error);

        // get throws when "data" is absent, so the key is required. A JSON object supplies layout
        // options; any other value takes the defaults in the else branch.
        if (viewData.get("data") instanceof JSONObject) {
            JSONObject data = viewData.getJSONObject("data");

            // max_visible and circle_icon are required inside "data" because getInt and getBoolean
            // throw when a key is missing; span_count falls back to 4.
            model.settings.setWidth(data.getInt("max_visible"));
            model.settings.setHeight(data.has("span_count") ? data.getInt("span_count") : 4);
            model.settings.setChecked(data.getBoolean("circle_icon"));
            // A missing flag counts as true: no "use_margin" key gives hidden true, while
            // "use_margin": false gives false. The same holds for show_title and show_divider.
            model.settings.setHidden(!data.has("use_margin") || data.getBoolean("use_margin"));
            model.settings.setRequired(!data.has("show_title") || data.getBoolean("show_title"));
            model.settings.setSelected(!data.has("show_divider") || data.getBoolean("show_divider"));

            // Colour keys map as background to name, border to value, title to group, divider to
            // label and category to hint. Each absent key is set to null.
            if (data.has("colors")) {
                JSONObject color = data.getJSONObject("colors");
                model.settings.setName(color.has("background") ? color.getString("background") : null);
                model.settings.setValue(color.has("border") ? color.getString("border") : null);
                model.settings.setGroup(color.has("title") ? color.getString("title") : null);
                model.settings.setLabel(color.has("divider") ? color.getString("divider") : null);
                model.settings.setHint(color.has("category") ? color.getString("category") : null);
            }

        } else {
            // Width 0 takes the place of max_visible when "data" is not an object; the other
            // values match the fixed defaults used by addCategories.
            model.settings.setWidth(0);
            model.settings.setHeight(4);
            model.settings.setChecked(true);
            model.settings.setHidden(true);
            model.settings.setRequired(true);
            model.settings.setSelected(true);
        }

        // Sections built here are always disabled, whatever "data" holds.
        model.settings.setEnabled(false);

        // Non-empty "contents" are parsed directly. "more", when present, is an array read as
        // [link text, link target].
        if (viewData.has("contents") && viewData.getJSONArray("contents").length() > 0) {
            if (viewData.has("more")) {
                model.header.text = viewData.getJSONArray("more").getString(0);
                model.header.link = viewData.getJSONArray("more").getString(1);
            } else {
                model.header = null;
            }

            model.items = CatalogEntry.parseList(viewData.getJSONArray("contents"));
        } else {
            // With no contents, the section lists every product from settings, copying id, icon
            // and title and leaving the link empty.
            model.header = null;
            for (CatalogEntry categoryEntry : (ArrayList<CatalogEntry>) settings.getProducts()) {
                CatalogEntry item = new CatalogEntry();
                item.setId(categoryEntry.getId());
                item.setIcon(categoryEntry.getIcon());
                item.setTitle(categoryEntry.getTitle());
                item.setLink("");
                model.items.add(item);
            }
        }
        addView(model);
    }
    // --------------------------------------------------------------------------------------
    // View builders
    // --------------------------------------------------------------------------------------

    private View createView(Object viewData) {
        // Maps a model's runtime type to its view class and returns the view's root. A banner
        // model yields a CheckCardView, not a PromoSectionView. Unrecognised types give null.
        if (viewData instanceof ProfileView.ProfileData) {
            return new ProfileView(this, (ProfileView.ProfileData) viewData).bind().root;
        } else if (viewData instanceof PromoSectionView.PromoSectionData) {
            return new PromoSectionView(this, (PromoSectionView.PromoSectionData) viewData).bind().root;
        } else if (viewData instanceof CarouselSection.Config) {
            return new CarouselSection(this, (CarouselSection.Config) viewData).attach().view;
        } else if (viewData instanceof HtmlTextCard.Content) {
            return new HtmlTextCard(this, (HtmlTextCard.Content) viewData).bind().view;
        } else if (viewData instanceof PromoSectionView.PromoBannerView.PromoBannerData) {
            return new CheckCardView(this, (PromoSectionView.PromoBannerView.PromoBannerData) viewData).bind().root;
        } else if (viewData instanceof WebPanel.Source) {
            return new WebPanel(this, (WebPanel.Source) viewData).bind().view;
        } else if (viewData instanceof VoucherSection.Model) {
            return new VoucherSection(this, (VoucherSection.Model) viewData).bind().view;
        } else if (viewData instanceof VoucherRowHolder.RowData) {
            return new VoucherRowHolder(this, (VoucherRowHolder.RowData) viewData).bind().rootView;
        } else if (viewData instanceof ProductSection.Model) {
            return new ProductSection(this, (ProductSection.Model) viewData).bind().view;
        } else if (viewData instanceof BalanceGridView.BalanceData) {
            return new BalanceGridView(this, (BalanceGridView.BalanceData) viewData).bind().root;
        }
        return null;
    }

    /**
     * Appends to the end of the container; a model that createView does not recognise is silently
     * dropped.
     */
    public void addView(Object viewData) {
        View view = createView(viewData);
        if (view != null) container.addView(view);
    }

    /**
     * origin is a child index. The new view is inserted at the same index, so the section keeps
     * its place. If createView returns null, the old view is left untouched.
     */
    public void replaceView(int origin, Object viewData) {
        View view = createView(viewData);
        if (view != null) {
            container.removeViewAt(origin);
            container.addView(view, origin);
        }
    }

    /**
     * Every entry must carry a string "id", since getString throws otherwise; unknown ids add
     * nothing.
     */
    public void buildSections(JSONArray contentArray) throws JSONException {
        for (int i = 0; i < contentArray.length(); i++) {
            JSONObject content = contentArray.getJSONObject(i);

            switch (content.getString("id")) {
                default:
                    break;
                case "category":
                    // When the "xproducts" config has "show", it alone decides: true shows the
                    // default categories and ignores this entry, while false builds from the
                    // entry. Without "show", a username equal to "demo" in any letter case gets
                    // the defaults.
                    JSONObject categoryConfig = (JSONObject) settings.getConfigValue("xproducts", new JSONObject());
                    if (categoryConfig.has("show")) {
                        if (categoryConfig.getBoolean("show")) {
                            addCategories();
                        } else {
                            addCategory(content);
                        }
                    } else {
                        if (settings.getUsername().equalsIgnoreCase("demo")) {
                            addCategories();
                        } else {
                            addCategory(content);
                        }
                    }
                    break;
                case "webview":
                    WebPanel.Source webPanel = new WebPanel.Source();
                    // For a web panel, "data" holds the URL as a plain string.
                    webPanel.url = content.getString("data");
                    addView(webPanel);
                    break;
                case "banner":
                    // Each banner element needs "image" and "url". An empty array adds no
                    // carousel, and a missing "config" is parsed as an empty object.
                    JSONArray bannerData = content.getJSONArray("data");
                    if (bannerData.length() > 0) {
                        CarouselSection.Config carouselConfig = new CarouselSection.Config();

                        for (int j = 0; j < bannerData.length(); j++) {
                            CarouselSection.Config.Slide slide = new CarouselSection.Config.Slide();
                            slide.imageUrl = bannerData.getJSONObject(j).getString("image");
                            slide.link = bannerData.getJSONObject(j).getString("url");
                            carouselConfig.slides.add(slide);
                        }

                        carouselConfig.settings = CarouselSection.Config.Settings
                                .parse(content.has("config") ? content.getJSONObject("config") : new JSONObject());
                        addView(carouselConfig);
                    }
                    break;
                case "running_text":
                case "text_marquee":
                    // Entries with empty text are skipped. Text and background colours are
                    // optional and stay unset when absent from "config".
                    if (!content.getString("text").isEmpty()) {
                        HtmlTextCard.Content textContent = new HtmlTextCard.Content();
                        textContent.text = content.getString("text");
                        if (content.has("config")) {
                            if (content.getJSONObject("config").has("text_color")) {
                                textContent.textColor = content.getJSONObject("config").getString("text_color");
                            }
                            if (content.getJSONObject("config").has("background_color")) {
                                textContent.backgroundColor = content.getJSONObject("config").getString("background_color");
                            }
                        }
                        addView(textContent);
                    }
                    break;
                case "card":
                case "media_card":
                    if (content.has("contents")) {
                        // A card is shown only when CheckCardView.getKey returns a key. That key
                        // goes into cardIds, so its stored entry survives the pruning after the
                        // loop.
                        PromoSectionView.PromoBannerView.PromoBannerData bannerContents = PromoSectionView.PromoBannerView.PromoBannerData.parse(content.getJSONObject("contents"));
                        String cardCode = CheckCardView.getKey(settings, bannerContents);
                        if (cardCode != null) {
                            cardIds.add(cardCode);
                            addView(bannerContents);
                        }
                    }
                    break;
                case "product":
                    // Product sections are skipped entirely for the demo user.
                    if (!settings.getUsername().equalsIgnoreCase("demo")) {
                        JSONArray productData = content.getJSONArray("data");
                        if (productData.length() > 0) {
                            // "horizontal" builds a row holder; any other orientation builds a
                            // vertical voucher section. Both copy the integer entries of "data" in
                            // order and receive the checkout callback.
                            if (content.getString("orientation").equals("horizontal")) {
                                VoucherRowHolder.RowData voucherRow = new VoucherRowHolder.RowData();
                                voucherRow.title = content.getString("title");

                                for (int j = 0; j < productData.length(); j++) {
                                    voucherRow.productList.add(j, productData.getInt(j));
                                }

                                voucherRow.sheetOptions = callback;
                                addView(voucherRow);
                            } else {
                                VoucherSection.Model voucherList = new VoucherSection.Model();
                                voucherList.title = content.getString("title");

                                for (int j = 0; j < productData.length(); j++) {
                                    voucherList.vouchers.add(j, productData.getInt(j));
                                }

                                voucherList.filter = callback;
                                addView(voucherList);
                            }
                        }
                    }
                    break;
            }
        }

        // Drop stored card entries that are no longer shown
        SharedPreferences localData = settings.getPrefs();
        // When nothing is stored, parsing starts from an empty object, and the pruning has nothing
        // to remove.
        String data = localData.getString("card_main_content", new JSONObject().toString());
        try {
            // Example: stored keys "a" and "b" with cardIds holding only "b" leaves just "b" in
            // the saved object.
            JSONObject cardIndex = new JSONObject(data);
            Iterator iterator = cardIndex.keys();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                if (!cardIds.contains(key)) {
                    // Removed through the iterator, so the walk over the other keys goes on.
                    iterator.remove();
                }
            }

            localData.edit().putString("card_main_content", cardIndex.toString()).apply();
        } catch (Exception ignore) {
            // Any failure while parsing or pruning drops the whole stored entry instead of keeping
            // a partial one.
            localData.edit().remove("card_main_content").apply();
        }
    }

    /**
     * The bridge goes into the public listener field, where views built with this builder can read
     * it.
     */
    public void setListener(WebBridge listener) {
        this.listener = listener;
    }
}
