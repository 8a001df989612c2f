/*
 * Filterable RecyclerView adapter that shows CatalogEntry products in one of two cards inside the
 * same row layout. Grid mode shows the primary card and hides the secondary; list mode does the
 * reverse. allItems holds the full list and visibleItems the current filter result; getFilter
 * matches titles without regard to case, and publishResults swaps in the result and redraws.
 * LayoutConfig sets card margins, borders and the title's line limit.
 */
package app.ui.adapters;

import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.CatalogEntry;
import app.config.LayoutConfig;

import app.navigation.RoundedTransformation;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import com.w38s.R;

public class ProductGridAdapter extends RecyclerView.Adapter
        implements Filterable {
    // Data
    private final ArrayList allItems;
    private final LayoutConfig layoutOptions;
    private ArrayList visibleItems;
    private boolean gridMode;
    // Listener
    private OnProductClickListener clickListener;

    public ProductGridAdapter(ArrayList items, boolean grid, LayoutConfig layout) {
        // The list is kept by reference. visibleItems starts as that same list, so every item is
        // shown until a filter runs.
        this.allItems = items;
        this.visibleItems = allItems;
        this.gridMode = grid;
        this.layoutOptions = layout;
    }

    private void bindCard(CatalogEntry entry,
                          MaterialCardView card,
                          ImageView image,
                          TextView text) {

        RequestCreator requestCreator;
        // If load throws for the icon value, a bundled asset image is loaded instead.
        try {
            requestCreator = Picasso.get().load(entry.getIcon());
        } catch (Exception e) {
            requestCreator = Picasso.get().load("file:///android_asset/products/preload_circle.png");
        }
        // The launcher default drawable shows while loading and the play button drawable shows on
        // failure. Every image is passed through RoundedTransformation(15, 0).
        requestCreator.placeholder(R.drawable.launcher_icon_default);
        requestCreator.error(R.drawable.ic_play_button);
        requestCreator.transform(new RoundedTransformation(15, 0));
        requestCreator.into(image);
        text.setMaxLines(layoutOptions.getLabelMaxLines());
        text.setText(entry.getTitle());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            card.setTooltipText(text.getText());
        }

        // The entry is captured at bind time, so a tap reports the product that was shown on that
        // card.
        card.setOnClickListener(v -> clickListener.onProductClick(entry));
    }

    public void bindItem(ProductViewHolder holder, int position) {
        // Layout options
        if (!layoutOptions.isMarginCategory()) {
            // With margins off, both cards lose their margins and background color. The casts
            // require the cards' parent to be a LinearLayout. layoutOptions is final, so every row
            // gets the same treatment and no branch needs to restore these values.
            LinearLayout.LayoutParams primaryParams = (LinearLayout.LayoutParams) holder.primaryCard.getLayoutParams();
            LinearLayout.LayoutParams secondaryParams = (LinearLayout.LayoutParams) holder.secondaryCard.getLayoutParams();
            primaryParams.setMargins(0, 0, 0, 0);
            secondaryParams.setMargins(0, 0, 0, 0);
            holder.primaryCard.setCardBackgroundColor(Color.TRANSPARENT);
            holder.secondaryCard.setCardBackgroundColor(Color.TRANSPARENT);
            holder.primaryCard.setLayoutParams(primaryParams);
            holder.secondaryCard.setLayoutParams(secondaryParams);
        }
        // With borders off, both cards get a stroke width of zero.
        if (!layoutOptions.isBorderCategory()) {
            holder.primaryCard.setStrokeWidth(0);
            holder.secondaryCard.setStrokeWidth(0);
        }
        // Product cards
        if (gridMode) {
            holder.primaryCard.setVisibility(View.VISIBLE);
            holder.secondaryCard.setVisibility(View.GONE);
            // The entry is read from visibleItems, the filtered list, not from allItems.
            bindCard((CatalogEntry) visibleItems.get(holder.getAdapterPosition()),
                    holder.primaryCard,
                    holder.primaryImage,
                    holder.primaryTitle);
        } else {
            holder.primaryCard.setVisibility(View.GONE);
            holder.secondaryCard.setVisibility(View.VISIBLE);
            bindCard((CatalogEntry) visibleItems.get(holder.getAdapterPosition()),
                    holder.secondaryCard,
                    holder.secondaryImage,
                    holder.secondaryTitle);
        }
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ProductViewHolder(inflater.inflate(R.layout.product_card_view, parent, false));
    }

    /**
     * Every row is redrawn, because each bind chooses which card to show.
     */
    public void setGridMode(boolean enable) {
        this.gridMode = enable;
        notifyDataSetChanged();
    }

    public void setOnProductClickListener(OnProductClickListener listener) {
        clickListener = listener;
    }

    // Listener
    public interface OnProductClickListener {
        void onProductClick(CatalogEntry entry);
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so the row count follows the last published filter.
        return visibleItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Filter runs performFiltering on a worker thread, so it only builds a new list and
            // leaves visibleItems untouched; publishResults runs on the UI thread and swaps the
            // result in.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<CatalogEntry> filteredList = new ArrayList<>();
                String searchText = constraint.toString();

                if (searchText.isEmpty()) {
                    // An empty search reuses allItems itself, which restores the full list without
                    // copying it.
                    filteredList = allItems;
                } else {
                    for (CatalogEntry item : (ArrayList<CatalogEntry>) allItems) {
                        // Matching is a lowercase substring test. For example, "Pro" matches
                        // "Super product" because "super product" contains "pro".
                        if (item.getTitle().toLowerCase()
                                .contains(searchText.toLowerCase())) {
                            filteredList.add(item);
                        }
                    }
                }

                FilterResults results = new FilterResults();
                results.values = filteredList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // From here on, getItemCount and every bind use the filtered list until the next
                // filter is published.
                visibleItems = (ArrayList) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ProductViewHolder) holder, position);
    }

    // View Holder
    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        // Primary card
        private final MaterialCardView primaryCard;
        private final ImageView primaryImage;
        private final TextView primaryTitle;
        // Secondary card
        private final MaterialCardView secondaryCard;
        private final ImageView secondaryImage;
        private final TextView secondaryTitle;

        ProductViewHolder(View v) {
            super(v);

            primaryCard = v.findViewById(R.id.productCardPrimary);
            primaryImage = v.findViewById(R.id.primaryImage);
            primaryTitle = v.findViewById(R.id.primaryTitle);

            secondaryCard = v.findViewById(R.id.productCardSecondary);
            secondaryImage = v.findViewById(R.id.secondaryImage);
            secondaryTitle = v.findViewById(R.id.secondaryTitle);
        }
    }
}
