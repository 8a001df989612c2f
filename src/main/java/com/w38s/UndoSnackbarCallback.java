package com.w38s;

import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbar callback for {@link DeleteClickListener}.
 * <p>
 * Removes the item when the snackbar is shown and saves the list
 * when the snackbar is dismissed.
 */
class UndoSnackbarCallback extends BaseTransientBottomBar.BaseCallback<Snackbar> {

    final DeleteClickListener listener;

    /**
     * Constructor.
     */
    UndoSnackbarCallback(DeleteClickListener listener) {
        this.listener = listener;
    }

    // region: Override

    @Override
    public void onDismissed(Snackbar transientBottomBar, int event) {
        super.onDismissed(transientBottomBar, event);
        // The list is saved on every dismissal, including after undo, so the stored list matches
        // what is shown.
        listener.adapter.activity.appManager.setRecentNumbers(listener.adapter.activity.category.getId(), listener.adapter.labels);

        if (listener.adapter.labels.isEmpty())
            listener.adapter.container.setVisibility(View.GONE);
        else
            listener.adapter.container.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShown(Snackbar sb) {
        // Removal happens when the snackbar appears, not when it is dismissed. Index and label are
        // kept on the activity for undo, so only the latest delete can be undone.
        super.onShown(sb);

        // Item was deleted: store deleted item and remove from list immediately
        listener.adapter.activity.removedIndex = listener.holder.getAdapterPosition();
        listener.adapter.activity.selectedProviderName = (String) listener.adapter.labels.get(listener.adapter.activity.removedIndex);
        listener.adapter.labels.remove(listener.adapter.activity.removedIndex);
        listener.adapter.notifyItemRemoved(listener.adapter.activity.removedIndex);

        if (listener.adapter.labels.isEmpty())
            listener.adapter.container.setVisibility(View.GONE);
        else
            listener.adapter.container.setVisibility(View.VISIBLE);
    }

    // endregion
}
