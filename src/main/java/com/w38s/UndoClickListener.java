/*
 * Handles the delete tap on a recent-number row by showing a snackbar that names the number, with
 * a cancel action that undoes the removal. The removal itself happens in UndoCallback when the
 * snackbar is shown, and the same callback saves the list when it disappears.
 */
package com.w38s;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

class UndoClickListener implements View.OnClickListener {
    final OrderActivityV2.ItemViewHolder holder;
    final RecentInputAdapter adapter;

    UndoClickListener(RecentInputAdapter adapter, OrderActivityV2.ItemViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The message is the swipe_to_delete_message string with "{NUMBER}" replaced by the entry
        // at the row's current position.
        Snackbar undoBar = Snackbar.make(v, adapter.activity.getString(R.string.swipe_to_delete_message).replace("{NUMBER}", adapter.recentItems.get(holder.getAdapterPosition())), Snackbar.LENGTH_LONG);
        ArrayList recentItems = adapter.recentItems;
        LinearLayout recentLayout = adapter.recentLayout;
        undoBar.setAction(R.string.button_cancel,
                view -> {
                    // Restores the removed number only while a removal is pending, then resets
                    // removedIndex to -1 so a second tap cannot insert it twice.
                    if (adapter.activity.removedIndex >= 0) {
                        recentItems.add(adapter.activity.removedIndex,
                                adapter.activity.removedProvider);
                        adapter.notifyItemInserted(adapter.activity.removedIndex);
                        adapter.activity.removedIndex = -1;
                    }
                    recentLayout.setVisibility(View.GONE);
                });
        undoBar.addCallback(new UndoCallback(this));
        undoBar.setActionTextColor(Color.YELLOW);
        undoBar.show();
    }
}
