/*
 * Backs the recent-numbers list on the order screen with the stored strings for the current
 * product. Tapping a row copies its number into the field the product uses, and the delete icon
 * starts the undo flow in UndoClickListener and UndoCallback. The list is shared by reference with
 * those classes, which remove and reinsert entries in it.
 */
package com.w38s;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class RecentInputAdapter extends RecyclerView.Adapter<OrderActivityV2.ItemViewHolder> {

    final OrderActivityV2 activity;
    final ArrayList<String> recentItems;
    final LinearLayout recentLayout;

    RecentInputAdapter(OrderActivityV2 activity, ArrayList recentItems, LinearLayout recentLayout) {
        this.activity = activity;
        this.recentItems = recentItems;
        this.recentLayout = recentLayout;
    }

    @Override
    public void onBindViewHolder(OrderActivityV2.ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public OrderActivityV2.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity.context).inflate(R.layout.recent_order_list_item, parent, false);
        return new OrderActivityV2.ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return recentItems.size();
    }

    public void bindItem(OrderActivityV2.ItemViewHolder holder, int position) {
        holder.nameView.setText(recentItems.get(position));
        holder.deleteButton.setImageResource(R.drawable.ic_delete);
        holder.deleteButton.setImageTintList(ColorStateList.valueOf(activity.context.getResources().getColor(R.color.greyLight)));
        holder.deleteButton.setVisibility(View.VISIBLE);
        holder.deleteButton.setOnClickListener(new UndoClickListener(this, holder));
        // The root view is hidden on the row at the last position and shown on every other row.
        if (position == getItemCount() - 1) {
            holder.itemRoot.setVisibility(View.GONE);
        } else {
            holder.itemRoot.setVisibility(View.VISIBLE);
        }
        holder.itemView.setOnClickListener(view -> {
            // The position is read when the click happens, so the number is right even after
            // earlier rows were removed.
            String phoneValue = recentItems.get(holder.getAdapterPosition());
            if (activity.product.getCaption() != null) {
                activity.primaryInput.setText(phoneValue);
                // The cursor is placed at the end in a posted task so it runs after setText has
                // been processed.
                activity.primaryInput.post(() -> activity.primaryInput.setSelection(phoneValue.length()));
            } else {
                activity.phoneInput.setText(phoneValue);
                activity.phoneInput.post(() -> activity.phoneInput.setSelection(phoneValue.length()));
            }
        });
    }
}
