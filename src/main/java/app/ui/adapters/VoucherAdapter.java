/*
 * Lists vouchers as cards using two lists: allItems holds every added voucher, and visibleItems
 * holds the ones shown, which getFilter narrows by name. bindItem fills a VoucherViewHolder from
 * visibleItems and marks closed vouchers with a badge. Outside compact mode it also gives closed
 * vouchers a disabled card colour. It wires a click to VoucherClickListener and a long press that
 * toggles the favourite flag in memory, in the favorites table and on screen. The fields are
 * package-visible, and ColoredVoucherAdapter reuses them while overriding the row layout and
 * bindItem.
 */
package app.ui.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;
import app.config.AppManager;
import app.config.PpobProduct;
import app.navigation.AddressDatabaseHelper;
import app.navigation.ToastHelper;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class VoucherAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Used for resources, for toasts and to create the database helper.
     */
    final Activity activity;
    /**
     * Opened on the first long press and kept for later presses; it is reopened if found closed.
     */
    SQLiteDatabase database;

    ArrayList allItems, visibleItems;
    /**
     * Taken from isSpecialHost. When true, bindItem leaves card background and stroke colours
     * unchanged.
     */
    boolean compact;

    /**
     * Captured from the first card bound, and reused for every open voucher so that a recycled
     * card loses the disabled colour.
     */
    ColorStateList defaultCardColor;

    VoucherClickListener clickListener;

    public VoucherAdapter(Activity activity) {
        allItems = new ArrayList();
        visibleItems = new ArrayList();

        this.activity = activity;
        AppManager settings = AppManager.getInstance(activity);
        compact = settings.isSpecialHost();
    }

    @NonNull
    @Override
    public VoucherViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        // The root of list_voucher must be a MaterialCardView, because bindItem casts itemView to
        // it.
        return new VoucherViewHolder(mInflater.inflate(R.layout.list_voucher, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        bindItem((VoucherViewHolder) holder, position);
    }

    public void bindItem(final VoucherViewHolder holder, int position) {
        final PpobProduct voucher = (PpobProduct) visibleItems.get(position);

        holder.nameText.setText(voucher.getName());
        holder.priceText.setText(voucher.getPriceText());

        MaterialCardView cardView = (MaterialCardView) holder.itemView;

        // This runs before this method changes any card colour, so the value stored is the first
        // card's own colour from the layout.
        if (defaultCardColor == null)
            defaultCardColor = cardView.getCardBackgroundColor();

        if (voucher.getStatus() == 0) {
            holder.promoText.setText(R.string.menu_closed);
            // A new badge drawable is built on every bind for closed vouchers.
            holder.promoText.setBackground(createBadgeDrawable(activity.getResources().getColor(android.R.color.holo_red_dark)));
            holder.promoText.setTextColor(activity.getResources().getColor(R.color.fontWhite));
            holder.promoText.setVisibility(View.VISIBLE);

            if (!compact) {
                cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.background_card_disabled));
                cardView.setStrokeColor(activity.getResources().getColor(android.R.color.holo_red_dark));
            }
        } else {
            voucher.getPromo();
            holder.promoText.setVisibility(View.GONE);

            if (!compact) {
                cardView.setCardBackgroundColor(defaultCardColor);
                cardView.setStrokeColor(activity.getResources().getColor(R.color.stroke));
            }
        }

        if (voucher.isFavorite()) holder.favoriteIcon.setVisibility(View.VISIBLE);
        else holder.favoriteIcon.setVisibility(View.GONE);

        // With no listener registered, no handler is set or cleared. A recycled row keeps any
        // handler it already had.
        if (clickListener != null)
            holder.itemView.setOnClickListener(view -> clickListener.onItemClick(VoucherAdapter.this, holder.getAdapterPosition(), voucher));

        holder.itemView.setOnLongClickListener(view -> {
            if (database == null || !database.isOpen()) {
                AddressDatabaseHelper dbHelper = new AddressDatabaseHelper(activity);
                database = dbHelper.getReadableDatabase();
            }

            // The icon's visibility, not voucher.isFavorite(), decides the direction of the
            // toggle; 0 is View.VISIBLE.
            if (holder.favoriteIcon.getVisibility() == 0) {
                voucher.setFavorite(false);
                // This deletes every favorites row whose voucher_id equals this voucher's id.
                database.delete("favorites", "voucher_id=" + voucher.getId(), null);

                ToastHelper.make(activity, activity.getResources().getString(R.string.text_removed_favorites), Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
                holder.favoriteIcon.setVisibility(View.GONE);
            } else {
                voucher.setFavorite(true);
                ContentValues contentValues = new ContentValues();
                contentValues.put("product_id", voucher.getProductId());
                contentValues.put("provider_id", voucher.getProviderId());
                contentValues.put("voucher_id", voucher.getId());
                // The row stores the product, provider and voucher ids, which is the same
                // voucher_id that the delete branch matches on.
                database.insert("favorites", null, contentValues);

                holder.favoriteIcon.setVisibility(View.VISIBLE);
                ToastHelper.make(activity, activity.getResources().getString(R.string.text_added_favorites), Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    public void addItem(PpobProduct item) {
        allItems.add(item);
        visibleItems.add(item);
        // The new item is the last one in the visible list.
        notifyItemInserted(getItemCount() - 1);
    }

    public void clearItems() {
        // Unlike OrderAdapter, this clears and notifies even when the lists are already empty.
        allItems.clear();
        visibleItems.clear();
        notifyDataSetChanged();
    }

    GradientDrawable createBadgeDrawable(int color) {
        // The radii come in x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the bottom-left corner is rounded, at 12 pixels.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 12, 12});
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }

    public PpobProduct getItem(int pos) {
        // pos indexes visibleItems, matching the positions passed to VoucherClickListener.
        PpobProduct item = (PpobProduct) visibleItems.get(pos);
        return item;
    }

    public void setClickListener(VoucherClickListener listener) {
        this.clickListener = listener;
    }

    public VoucherClickListener getClickListener() {
        return clickListener;
    }

    public void updateItem(int position, PpobProduct item) {
        // Example: updating position 0 with a voucher whose id is 9 replaces that visible row,
        // replaces every allItems entry with id 9 (duplicates included), and then rebinds row 0.
        visibleItems.set(position, item);
        for (int i = 0; i < allItems.size(); i++)
            if (((PpobProduct) allItems.get(i)).getId() == item.getId()) {
                allItems.set(i, item);
            }
        notifyItemChanged(position);
    }


    @Override
    public Filter getFilter() {
        // This works like OrderAdapter's filter: duplicate ids are dropped from allItems, keeping
        // the first one, then names are matched by case-insensitive substring. An empty query
        // shows a copy of allItems as the visible list.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList filteredList = new ArrayList();
                String query = charSequence.toString();

                // drop entries with duplicate ids
                ArrayList tmpArray = new ArrayList();
                List<String> ids = new ArrayList<>();
                // Ids are compared as strings. Example: ids 3, 3, 8 leave the first 3 and the 8.
                for (int i = 0; i < allItems.size(); i++) if (!ids.contains(String.valueOf(((PpobProduct) allItems.get(i)).getId()))) {
                    ids.add(String.valueOf(((PpobProduct) allItems.get(i)).getId()));
                    tmpArray.add(allItems.get(i));
                }
                allItems = tmpArray;

                if (query.isEmpty()) filteredList = new ArrayList(allItems);
                else for (PpobProduct item : (ArrayList<PpobProduct>) allItems)
                    if (item.getName().toLowerCase().contains(query.toLowerCase())) filteredList.add(item);

                FilterResults results = new FilterResults();
                results.values = filteredList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // This runs on the main thread and swaps in the result list before the full
                // notify, so positions read before the filter refer to the old list.
                visibleItems = (ArrayList) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Both list_voucher and list_voucher_colored must define these four ids.
     */
    public static class VoucherViewHolder extends RecyclerView.ViewHolder {

        TextView nameText, priceText, promoText;
        ImageView favoriteIcon;

        public VoucherViewHolder(View v) {
            super(v);
            this.nameText = v.findViewById(R.id.texname);
            this.priceText = v.findViewById(R.id.texprice);
            this.promoText = v.findViewById(R.id.texpromo);
            this.favoriteIcon = v.findViewById(R.id.favorite);
        }
    }

    /**
     * The adapter itself is passed along, so a listener can call back into it, for example through
     * getItem or updateItem. pos is read at click time, while item is the voucher captured at
     * bind.
     */
    public interface VoucherClickListener {
        void onItemClick(VoucherAdapter adapter, int pos, PpobProduct item);
    }

}
