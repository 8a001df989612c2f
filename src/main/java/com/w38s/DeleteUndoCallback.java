/*
 * Snackbar callback that finishes a delete started from the popup menu. When the snackbar appears,
 * it stores the address id in the activity's pendingDeleteId. When the snackbar is dismissed for
 * any reason, it deletes that id from the shipping_address table unless Undo has already set the
 * field back to 0. It then shows the empty view if no rows remain.
 */
package com.w38s;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.navigation.AddressDatabaseHelper;

class DeleteUndoCallback extends BaseTransientBottomBar.BaseCallback<Snackbar> {

	final DeleteMenuItemListener listener;

	DeleteUndoCallback(DeleteMenuItemListener listener) {
		this.listener = listener;
	}

	@Override
	public void onShown(Snackbar snackbar) {
		markPendingDelete(snackbar);
	}

	public void markPendingDelete(Snackbar snackbar) {
		super.onShown(snackbar);
		listener.itemMenu.adapter.activity.pendingDeleteId = listener.itemMenu.item.getId();
	}

	@Override
	public void onDismissed(Snackbar snackbar, int event) {
		deletePendingItem(snackbar, event);
	}

	public void deletePendingItem(Snackbar snackbar, int event) {
		super.onDismissed(snackbar, event);
		// Dismissal by timeout, by swipe or by a newer snackbar all reach here; only a reset to 0
		// keeps the row.
		if (listener.itemMenu.adapter.activity.pendingDeleteId != 0) {
			try (AddressDatabaseHelper databaseHelper = new AddressDatabaseHelper(listener.itemMenu.adapter.activity.context)) {
				SQLiteDatabase db = databaseHelper.getReadableDatabase();
				db.delete("shipping_address", "id=" + listener.itemMenu.adapter.activity.pendingDeleteId, null);
				// The count is taken after the delete, so removing the last address (1 row down to
				// 0) shows the empty view.
				long entries = DatabaseUtils.queryNumEntries(db, "shipping_address");
				if (entries == 0) {
					listener.itemMenu.adapter.activity.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
				}
			}
		}
	}


}
