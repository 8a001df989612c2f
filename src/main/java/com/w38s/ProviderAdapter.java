/*
 * Lists the category's recent numbers from the same list the activity holds, each row with the
 * number and a red close button. Tapping a row writes the number into the customer field when the
 * category has a caption, and into the target field otherwise. The close button hands the row to
 * DeleteClickListener. Its UndoSnackbarCallback removes the entry from labels when the snackbar
 * shows, the undo action restores it, and the list is saved through AppManager when the snackbar
 * is dismissed.
 */
package com.w38s;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/** List adapter for the recent numbers of {@link OrderActivityV3} */
class ProviderAdapter extends RecyclerView.Adapter {

    final OrderActivityV3 activity;
    final ArrayList labels;
    final LinearLayout container;

    /**
     * Constructor.
     */
    ProviderAdapter(OrderActivityV3 activity, ArrayList labels, LinearLayout container) {
        this.activity = activity;
        this.labels = labels;
        this.container = container;
    }

    @Override
    public OrderActivityV3.ProviderViewHolder onCreateViewHolder(ViewGroup container, int itemViewType) {
        View v = LayoutInflater.from(activity.context).inflate(R.layout.item_ppob_sub_menu, container, false);
        return new OrderActivityV3.ProviderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OrderActivityV3.ProviderViewHolder pvh = (OrderActivityV3.ProviderViewHolder) holder;
        pvh.titleText.setText(((String) labels.get(position)));

        pvh.actionButton.setImageResource(R.drawable.ic_round_close_24);
        pvh.actionButton.setImageTintList(ColorStateList.valueOf(activity.context.getResources().getColor(R.color.red)));
        pvh.actionButton.setVisibility(View.VISIBLE);

        // A new listener is made on each bind. It holds the view holder, so the position is read
        // when the button is clicked.
        pvh.actionButton.setOnClickListener(new DeleteClickListener(this, pvh));

        // Hide the divider for the last item
        if (position == (this.getItemCount() - 1)) {
            pvh.divider.setVisibility(View.GONE);
        } else {
            pvh.divider.setVisibility(View.VISIBLE);
        }

        // Handle click on number item (send it to input)
        pvh.itemView.setOnClickListener(v -> {
            // The current adapter position is read at click time, because earlier deletions may
            // have moved this row.
            String number = (String) labels.get(pvh.getAdapterPosition());

            if (activity.category.getCaption() != null) {
                activity.customerFields.input.setText(number);
                // The selection is posted so it runs after setText and the text watchers it
                // triggers.
                activity.customerFields.input.post(() -> activity.customerFields.input.setSelection(number.length()));

            } else {
                activity.targetFields.input.setText(number);
                activity.targetFields.input.post(() -> activity.targetFields.input.setSelection(number.length()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }
}
