package com.w38s;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Click listener for the delete button of a {@link ProviderAdapter} item.
 * <p>
 * Shows a Snackbar with an undo action whenever the user deletes a number.
 */
class DeleteClickListener implements View.OnClickListener {

    final ProviderAdapter adapter;
    final OrderActivityV3.ProviderViewHolder holder;

    /**
     * Constructor.
     */
    DeleteClickListener(ProviderAdapter adapter, OrderActivityV3.ProviderViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // {NUMBER} in the message is replaced by the row's label.
        Snackbar snackbar = Snackbar.make(view, adapter.activity.getString(R.string.message_delete_number).replace("{NUMBER}", (String) adapter.labels.get(holder.getAdapterPosition())), Snackbar.LENGTH_LONG);

        final ArrayList labels = adapter.labels;
        final LinearLayout container = adapter.container;
        // The action undoes the delete: it re-inserts the stored label at removedIndex and resets
        // the index to -1, so the action does nothing a second time.
        snackbar.setAction(R.string.button_ok, (v) -> {
            if (adapter.activity.removedIndex >= 0) {
                labels.add(adapter.activity.removedIndex, adapter.activity.selectedProviderName);
                adapter.notifyItemInserted(adapter.activity.removedIndex);
                adapter.activity.removedIndex = -1;
            }
            if (labels.isEmpty())
                container.setVisibility(View.GONE);
            else
                container.setVisibility(View.VISIBLE);
        });

        // The item is removed when the snackbar is shown
        snackbar.addCallback(new UndoSnackbarCallback(this));
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();
    }
}
