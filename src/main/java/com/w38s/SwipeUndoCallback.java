/*
 * Snackbar callback for swipe deletes; it matches DeleteUndoCallback but takes the address from
 * its constructor. Showing the snackbar stores the address id in the activity's pendingDeleteId.
 * Dismissal deletes that row from shipping_address unless Undo has set the field back to 0, then
 * shows the empty view if the table is now empty.
 */
package com.w38s;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import app.config.Address2;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.navigation.AddressDatabaseHelper;

class SwipeUndoCallback extends BaseTransientBottomBar.BaseCallback<Snackbar> {

	final SwipeToDeleteCallback callback;
	final Address2 address;

	SwipeUndoCallback(SwipeToDeleteCallback callback, Address2 address) {
		this.callback = callback;
		this.address = address;
	}

	@Override
	public void onShown(Snackbar snackbar) {
		markPendingDelete(snackbar);
	}

	public void markPendingDelete(Snackbar snackbar) {
		super.onShown(snackbar);
		callback.activity.pendingDeleteId = address.getId();
	}

	@Override
	public void onDismissed(Snackbar snackbar, int event) {
		deletePendingItem(snackbar, event);
	}

	public void deletePendingItem(Snackbar snackbar, int event) {
		// The Undo click handler runs before this dismissal, so its reset to 0 is already visible
		// here.
		super.onDismissed(snackbar, event);
		if (callback.activity.pendingDeleteId != 0) {
			try (AddressDatabaseHelper databaseHelper = new AddressDatabaseHelper(callback.activity.context)) {
				SQLiteDatabase db = databaseHelper.getReadableDatabase();
				db.delete("shipping_address", "id=" + callback.activity.pendingDeleteId, null);
				long entries = DatabaseUtils.queryNumEntries(db, "shipping_address");
				if (entries == 0) {
					callback.activity.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
