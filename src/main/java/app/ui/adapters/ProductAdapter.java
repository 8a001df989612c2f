/*
 * Shows catalog entries as rows or cards with an icon and title, filters them by a
 * case-insensitive title search, and can cut the list short so one "add" row appears at index
 * extraItem. filteredItems starts as the same list as allItems; the Filter from getFilter builds a
 * new list from allItems and publishResults swaps it in and refreshes all rows. getItemCount and
 * bindItem together decide whether the row at extraItem is a product or the add entry. Taps go to
 * the ItemClickListener from setListener, which is called without a null check and so must be set
 * before rows can be tapped. The typeface is loaded once on first bind and reused.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppManager;
import app.config.CatalogEntry;
import app.navigation.RoundedTransformation;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductHolder> implements Filterable {

    /**
     * Never modified here; an empty query puts this same list back on display.
     */
    private final ArrayList<CatalogEntry> allItems;
    /**
     * The list shown and indexed by position; the Filter replaces it, and it can be null only if
     * the constructor list was null.
     */
    private ArrayList<CatalogEntry> filteredItems;
    private final boolean useCircleImage, useCards;
    private final int extraItem;
    private Typeface typeface;
    private ItemClickListener listener;
    private String textColor;

    public ProductAdapter(ArrayList<CatalogEntry> allItems, int extraItem, boolean useCircleImage, boolean useCards) {
        this.allItems = allItems;
        this.filteredItems = allItems;

        // extraItem stays only when below the list size, otherwise 0 turns the add row off: with 5
        // items, 3 is kept and 5 becomes 0.
        this.extraItem = (extraItem < allItems.size()) ? extraItem : 0;

        this.useCircleImage = useCircleImage;
        this.useCards = useCards;
    }

    /**
     * Indexes the visible, filtered list, so a clicked position maps to the entry the user saw.
     */
    public CatalogEntry getItem(int position) {
        return filteredItems.get(position);
    }

    public void bindItem(ProductHolder holder, int position) {
        // Loaded from assets on the first bind and shared by every later row.
        if (typeface == null)
            typeface = Typeface.createFromAsset(holder.title.getContext().getAssets(), holder.title.getContext().getString(R.string.open_sans_book));

        if (useCards) {

            // The first card gets a top margin equal to its bottom margin and the rest get none,
            // so consecutive cards are spaced by one bottom margin only.
            if (AppManager.getInstance(holder.itemView.getContext()).isSpecialHost()) {
                MaterialCardView cardView = (MaterialCardView) holder.itemView;

                // The params object is changed in place.
                ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) cardView.getLayoutParams();

                // Only the first card keeps a top margin
                if (position != 0) {
                    params.topMargin = 0;
                } else {
                    params.topMargin = params.bottomMargin;
                }
            }

            // Cards use the normal weight; the non-card layout uses bold below.
            holder.title.setTypeface(typeface, Typeface.NORMAL);

            // The rows are read by holder.getAdapterPosition(), not by the position argument.
            if (filteredItems.get(holder.getAdapterPosition()).getInfo() != null || filteredItems.get(holder.getAdapterPosition()).getNotice() != null)
                holder.icon.setVisibility(View.VISIBLE);
            else
                holder.icon.setVisibility(View.GONE);

            // holder.description is set only for card layouts, which this branch always uses; the
            // null checks guard it anyway.
            if (filteredItems.get(holder.getAdapterPosition()).getDescription() != null && !filteredItems.get(holder.getAdapterPosition()).getDescription().isEmpty() && holder.description != null) {
                holder.description.setText(filteredItems.get(holder.getAdapterPosition()).getDescription());

                holder.description.setVisibility(View.VISIBLE);
            } else if (holder.description != null)
                holder.description.setVisibility(View.GONE);
        } else {
            holder.title.setTypeface(typeface, Typeface.BOLD);
        }

        // The extra position shows an "add" entry instead of a product
        if (extraItem != 0 && holder.getAdapterPosition() == extraItem) {
            // The add row always uses the circle view with a bundled drawable, whatever
            // useCircleImage says.
            holder.image.setVisibility(View.VISIBLE);
            holder.placeholder.setVisibility(View.GONE);

            holder.image.setImageDrawable(ContextCompat.getDrawable(holder.image.getContext(), R.drawable.ic_placeholder));

            holder.title.setText(R.string.title_add_input);

            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            if (textColor != null && !textColor.isEmpty())
                holder.title.setTextColor(Color.parseColor(textColor));

            // The position is read at tap time and passed to onAddClick.
            holder.itemView.setOnClickListener(view -> listener.onAddClick(holder.getAdapterPosition()));
        } else {
            RequestCreator creator;

            // If Picasso's load throws for the icon value, the bundled preload asset is loaded
            // instead.
            try {
                creator = Picasso.get()
                        .load(filteredItems.get(holder.getAdapterPosition()).getIcon());
            } catch (Exception e) {
                creator = Picasso.get()
                        .load("file:///android_asset/products/preload_circle.png");
            }

            // These calls change the creator itself, so both branches below get the same
            // placeholder and error images.
            creator
                    .placeholder(R.drawable.preload)
                    .error(R.drawable.not_found);

            // Circle mode shows the circle view; otherwise the plain ImageView gets the rounded
            // transformation and the circle view is hidden.
            if (useCircleImage) {
                holder.image.setVisibility(View.VISIBLE);
                holder.placeholder.setVisibility(View.GONE);

                creator.into(holder.image);
            } else {
                holder.image.setVisibility(View.GONE);
                holder.placeholder.setVisibility(View.VISIBLE);

                creator
                        .transform(new RoundedTransformation(15, 0))
                        .into(holder.placeholder);
            }

            holder.title.setText(filteredItems.get(holder.getAdapterPosition()).getTitle());

            if (textColor != null && !textColor.isEmpty())
                holder.title.setTextColor(Color.parseColor(textColor));

            // Tooltips exist only from API 26 (O), so older devices skip this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                holder.itemView.setTooltipText(holder.title.getText());

            holder.itemView.setOnClickListener(view -> listener.onItemClick(holder.getAdapterPosition()));
        }
    }

    @NonNull
    @Override
    public ProductHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view;

        // Card layouts differ by host; the non-card layout has no description or info icon.
        if (useCards)
            view = inflater.inflate((AppManager.getInstance(context).isSpecialHost()) ? R.layout.symbols_product : R.layout.suggestion_catalog, parent, false);
        else
            view = inflater.inflate(R.layout.library_product, parent, false);

        // useCards also tells the holder whether to look up the description and info icon, which
        // stay null otherwise.
        return new ProductHolder(view, useCards);
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // With 10 filtered items and extraItem 3 there are 4 rows: positions 0–2 are products and
        // 3 is the add row. If filtering leaves 2 items (below 3) all 2 show with no add row; if
        // it leaves exactly 3 there are still 4 rows.
        if (filteredItems == null)
            return 0;
        else
            return (extraItem == 0 || filteredItems.size() < extraItem) ? filteredItems.size() : extraItem + 1;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; both methods write to this adapter's fields.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                ArrayList<CatalogEntry> filtered = new ArrayList<>();

                String criteria = charSequence.toString();

                // An empty query restores the full list itself rather than a copy.
                if (criteria.isEmpty())
                    filtered = allItems;
                else {
                    for (CatalogEntry product : allItems) {
                        // The match is a case-insensitive substring check; getTitle() must not be
                        // null.
                        if (product.getTitle().toLowerCase().contains(criteria.toLowerCase()))
                            filtered.add(product);
                    }
                }

                FilterResults results = new FilterResults();
                results.values = filtered;

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast is unchecked; performFiltering always stores an ArrayList<CatalogEntry>.
                filteredItems = (ArrayList<CatalogEntry>) filterResults.values;

                // A full refresh is used because the new list can differ in any position and in
                // size.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(@NonNull ProductHolder holder, int position) {
        bindItem(holder, position);
    }

    public static class ProductHolder extends RecyclerView.ViewHolder {

        /**
         * Only used when useCircleImage is on or for the add row; otherwise hidden.
         */
        CircleImageView image;
        ImageView placeholder, icon;
        TextView title, description;

        ProductHolder(@NonNull View itemView, boolean details) {
            super(itemView);

            image = itemView.findViewById(R.id.image);
            placeholder = itemView.findViewById(R.id.placeholder);
            title = itemView.findViewById(R.id.product_name);

            if (details) {
                description = itemView.findViewById(R.id.description);
                icon = itemView.findViewById(R.id.info_icon);
            }
        }
    }

    /**
     * Both callbacks receive the adapter position; onItemClick's value indexes the filtered list,
     * so callers can pass it to getItem.
     */
    public interface ItemClickListener {
        void onItemClick(int position);

        void onAddClick(int position);
    }
}
