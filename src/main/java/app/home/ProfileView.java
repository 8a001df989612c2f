/*
 * Fills a home profile card from ProfileData: avatar and two text lines, an optional primary
 * button, an icon link, a two-block summary card, a promo grid and an optional banner row. The
 * constructor inflates the layout and caches every child view, and bind() then applies the data in
 * that order. The grid and banner are drawn by PromoSectionView's nested views into this card's
 * own RecyclerView and bottom row. Taps on the button, the icon and both summary blocks pass their
 * URL to settings.handleUrl.
 */
package app.home;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;

import app.ui.adapters.HomeContentBuilder;
import com.w38s.R;

/**
 * User profile card.
 *
 * Sub-components:
 *  - header: avatar + name/second line + optional icon link
 *  - card stats: two summary blocks
 *  - promo grid: reuses PromoSectionView.PromoGridView
 *  - promo banner: reuses PromoSectionView.PromoBannerView
 */
public class ProfileView {

    public final HomeContentBuilder host;
    public final ProfileData data;
    public final View root;

    private final LinearLayout container;
    private final android.widget.ImageView avatarView, iconView;
    private final TextView nameView, subtitleView;
    private final MaterialButton primaryButton;
    private final com.google.android.material.card.MaterialCardView cardView;
    private final android.widget.LinearLayout summaryLayout, bottomLayout;
    private final TextView summaryTitle, summarySubtitle;
    private final TextView bottomTitle;
    private final TextView bottomSubtitle;
    private final RecyclerView recyclerView;
    private final View dividerView;
    private final android.widget.LinearLayout bannerLayout;
    private final android.widget.ImageView bannerIcon;
    private final TextView bannerText;

    /**
     * The nested objects start as empty instances, so the null checks in bind only trigger when a
     * caller assigns null; their String fields start null.
     */
    public static class ProfileData {
        public String title, message, imageUrl;
        public boolean hasBackground;
        public LinkButton primaryLink = new LinkButton();
        public IconLink iconLink = new IconLink();
        public SummaryBlock summary = new SummaryBlock();
        public PromoSectionView.PromoGridView.PromoGridData gridData = new PromoSectionView.PromoGridView.PromoGridData();
        public PromoSectionView.PromoBannerView.PromoBannerData bannerData = new PromoSectionView.PromoBannerView.PromoBannerData();

        public static class LinkButton {
            public String text, url;
        }

        public static class IconLink {
            public String text, url;
        }

        public static class SummaryBlock {
            public String color;
            public SummaryItem first = new SummaryItem();
            public SummaryItem second = new SummaryItem();

            /**
             * text and subtitle fill the two lines of a block, and extra is the URL opened when
             * that block is tapped.
             */
            public static class SummaryItem {
                public String text, subtitle;
                public String extra;
            }
        }
    }

    public ProfileView(HomeContentBuilder host, ProfileData data) {
        this.host = host;
        this.data = data;

        root = View.inflate(host.activity, R.layout.layout_home_profile, null);
        container = root.findViewById(R.id.background_cl);
        avatarView = root.findViewById(R.id.image_ci);
        nameView = root.findViewById(R.id.name_tv);
        subtitleView = root.findViewById(R.id.second_line_tv);
        primaryButton = root.findViewById(R.id.main_content_mb);
        iconView = root.findViewById(R.id.profile_icon_iv);
        cardView = root.findViewById(R.id.card_content_cv);
        summaryLayout = root.findViewById(R.id.summary_ll);
        summaryTitle = root.findViewById(R.id.summary_first_tv);
        summarySubtitle = root.findViewById(R.id.summary_second_tv);
        bottomLayout = root.findViewById(R.id.summary_reversed_ll);
        bottomTitle = root.findViewById(R.id.summary_reversed_first_tv);
        bottomSubtitle = root.findViewById(R.id.summary_reversed_second_tv);
        recyclerView = root.findViewById(R.id.profile_grid_rv);
        dividerView = root.findViewById(R.id.profile_divider_v);
        bannerLayout = root.findViewById(R.id.profile_bottom_ll);
        bannerIcon = root.findViewById(R.id.profile_bottom_icon_iv);
        bannerText = root.findViewById(R.id.profile_bottom_text_tv);
    }

    /**
     * Must be called after construction to show any data; it returns this for chaining.
     */
    public ProfileView bind() {
        // Drop the container background when requested
        if (data.hasBackground) {
            // A true hasBackground removes the container background rather than adding one.
            container.setBackground(null);
        }

        // Avatar
        Picasso.get().load(host.settings.appendThemeParam(data.imageUrl)).into(avatarView);
        nameView.setText(data.title);
        subtitleView.setText(data.message);

        // Primary button
        if (data.primaryLink != null && !data.primaryLink.text.isEmpty()) {
            primaryButton.setText(data.primaryLink.text);
            primaryButton.setVisibility(View.VISIBLE);
            primaryButton.setOnClickListener(v ->
                    host.settings.handleUrl(data.primaryLink.url));
        } else {
            primaryButton.setVisibility(View.GONE);
        }

        // Icon link
        if (data.iconLink != null) {
            // iconLink.text is used as the image address, not as visible text, and iconLink.url is
            // the tap target; this branch does not change the icon's visibility.
            Picasso.get().load(host.settings.appendThemeParam(data.iconLink.text)).into(iconView);
            iconView.setOnClickListener(v ->
                    host.settings.handleUrl(data.iconLink.url));
        } else {
            iconView.setVisibility(View.GONE);
        }

        // Card summary
        if (data.summary != null) {
            // Dark mode ignores summary.color and uses the dark card colour. In light mode
            // summary.color must be a string Color.parseColor accepts, such as "#1E88E5", or it
            // throws IllegalArgumentException.
            if (host.settings.isDarkMode()) {
                cardView.setCardBackgroundColor(host.activity.getResources().getColor(R.color.cardview_dark_background));
            } else {
                cardView.setCardBackgroundColor(Color.parseColor(data.summary.color));
            }
            // First block
            summaryTitle.setText(data.summary.first.text);
            summarySubtitle.setText(data.summary.first.subtitle);
            // The lambda reads data.summary.first.extra at tap time, so later changes to the
            // shared data object take effect without rebinding.
            summaryLayout.setOnClickListener(v ->
                    host.settings.handleUrl(data.summary.first.extra));

            // Second block
            bottomTitle.setText(data.summary.second.text);
            bottomSubtitle.setText(data.summary.second.subtitle);
            bottomLayout.setOnClickListener(v ->
                    host.settings.handleUrl(data.summary.second.extra));
        } else {
            cardView.setVisibility(View.GONE);
        }

        // Grid items
        new PromoSectionView.PromoGridView(host, recyclerView, data.gridData).bind();

        // Banner
        if (data.bannerData != null && !data.bannerData.title.isEmpty() && !data.bannerData.message.isEmpty()) {
            dividerView.setVisibility(View.VISIBLE);
            bannerLayout.setVisibility(View.VISIBLE);
            // The banner renders into this card's own row, icon and text views rather than
            // inflating its own layout.
            new PromoSectionView.PromoBannerView(host, data.bannerData,
                    bannerLayout, bannerIcon, bannerText).render();
        } else {
            dividerView.setVisibility(View.GONE);
            bannerLayout.setVisibility(View.GONE);
        }

        return this;
    }
}
