/*
 * Applies the effects of the undo snackbar started by UndoClickListener. When it appears, the
 * tapped entry is removed and remembered on the activity. When it goes away, the remaining list is
 * saved through appManager and the recent layout is hidden.
 */
package com.w38s;

import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

class UndoCallback extends BaseTransientBottomBar.BaseCallback<Snackbar> {

    final UndoClickListener listener;

    UndoCallback(UndoClickListener parent) {
        this.listener = parent;
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        super.onDismissed(snackbar, event);
        // An Undo tap reinserts the entry before dismissal, so the list saved here already
        // includes any restored number.
        listener.adapter.activity.appManager.setRecentNumbers(listener.adapter.activity.product.getId(), listener.adapter.recentItems);
        listener.adapter.recentLayout.setVisibility(View.GONE);
    }

    @Override
    public void onShown(Snackbar snackbar) {
        super.onShown(snackbar);
        // Index and value are kept on the activity so that the undo action can put the same number
        // back in the same place.
        listener.adapter.activity.removedIndex = listener.holder.getAdapterPosition();
        listener.adapter.activity.removedProvider = listener.adapter.recentItems.get(listener.adapter.activity.removedIndex);
        listener.adapter.recentItems.remove(listener.adapter.activity.removedIndex);
        listener.adapter.notifyItemRemoved(listener.adapter.activity.removedIndex);
        listener.adapter.recentLayout.setVisibility(View.GONE);
    }
}
