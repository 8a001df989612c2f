/*
 * Shows vouchers as coloured cards by reusing VoucherAdapter's lists, filter, click listener and
 * database field, and replacing only the row layout and the per-row binding. onCreateViewHolder
 * inflates list_voucher_colored into the parent's VoucherViewHolder. onBindViewHolder passes each
 * row to the overridden bindItem, which reads the item from the inherited visibleItems. Unlike the
 * parent, an open card's background comes from each voucher's own colour string rather than from a
 * cached default card colour. A long press toggles the voucher's favourite flag, writes or deletes
 * its row in the favorites table and shows a toast.
 */
package app.ui.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;
import app.config.PpobProduct;
import app.navigation.AddressDatabaseHelper;
import app.navigation.ToastHelper;

import com.google.android.material.card.MaterialCardView;

public class ColoredVoucherAdapter extends VoucherAdapter {

    public ColoredVoucherAdapter(Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    public VoucherViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        // The inflated root must be a MaterialCardView because bindItem casts itemView to it. The
        // layout must also contain the view ids that VoucherViewHolder looks up.
        return new VoucherViewHolder(mInflater.inflate(R.layout.list_voucher_colored, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever returns VoucherViewHolder.
        bindItem((VoucherViewHolder) holder, position);
    }

    /**
     * Closed vouchers (status 0) look the same as in the parent. Open ones, when not compact, take
     * their background from voucher.getColor(). A null, empty or unparseable value falls back to
     * fontPrimaryLight. Any other value is parsed with Color.parseColor.
     */
    @Override
    public void bindItem(final VoucherViewHolder holder, int position) {
        // The position indexes visibleItems, so after a filter it points into the filtered list,
        // not into allItems.
        final PpobProduct voucher = (PpobProduct) visibleItems.get(position);

        holder.nameText.setText(voucher.getName());
        holder.priceText.setText(voucher.getPriceText());

        MaterialCardView cardView = (MaterialCardView) holder.itemView;

        // Only status 0 counts as closed; every other status value takes the open branch.
        if (voucher.getStatus() == 0) {
            holder.promoText.setText(R.string.menu_closed);
            holder.promoText.setBackground(createBadgeDrawable(activity.getResources().getColor(android.R.color.holo_red_dark)));
            holder.promoText.setTextColor(activity.getResources().getColor(R.color.fontWhite));
            holder.promoText.setVisibility(View.VISIBLE);

            // In compact mode the card's background and stroke are left untouched in both
            // branches.
            if (!compact) {
                cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.background_card_disabled));
                cardView.setStrokeColor(activity.getResources().getColor(android.R.color.holo_red_dark));
            }
        } else {
            voucher.getPromo();
            holder.promoText.setVisibility(View.GONE);

            if (!compact) {
                if (voucher.getColor() == null || voucher.getColor().isEmpty())
                    cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.fontPrimaryLight));
                else {
                    try {
                        // ColorStateList.valueOf wraps the single parsed colour, so every card
                        // state uses it.
                        cardView.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(voucher.getColor())));
                    } catch (IllegalArgumentException e) {
                        cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.fontPrimaryLight));
                    }
                }
                // The stroke colour is fixed and does not follow the parsed background colour.
                cardView.setStrokeColor(activity.getResources().getColor(R.color.fontPrimaryLight));
            }
        }

        // Visibility is set on every bind, so a recycled row does not keep the previous voucher's
        // star.
        if (voucher.isFavorite()) holder.favoriteIcon.setVisibility(View.VISIBLE);
        else holder.favoriteIcon.setVisibility(View.GONE);

        // The position is read from the holder at click time, while the voucher passed along is
        // the one captured at this bind. With no listener registered, no click handler is set or
        // cleared here.
        if (getClickListener() != null)
            holder.itemView.setOnClickListener(view -> getClickListener().onItemClick(ColoredVoucherAdapter.this, holder.getAdapterPosition(), voucher));

        // The database field is shared with the parent class and is opened only on the first long
        // press, or again if it was closed.
        holder.itemView.setOnLongClickListener(view -> {
            if (database == null || !database.isOpen()) {
                AddressDatabaseHelper dbHelper = new AddressDatabaseHelper(activity);
                database = dbHelper.getReadableDatabase();
            }

            // The icon's visibility decides the direction of the toggle, not voucher.isFavorite();
            // 0 is View.VISIBLE.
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
                database.insert("favorites", null, contentValues);

                holder.favoriteIcon.setVisibility(View.VISIBLE);
                ToastHelper.make(activity, activity.getResources().getString(R.string.text_added_favorites), Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
            }
            // Returning true consumes the long press, so no click is performed after it.
            return true;
        });
    }

}
