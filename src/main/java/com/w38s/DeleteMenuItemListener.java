/*
 * Handles the Remove entry of an address row's popup menu. It takes the row out of the adapter at
 * once and shows an undo snackbar. Its callback, DeleteUndoCallback, deletes the database row only
 * if the snackbar closes without Undo being pressed.
 */
package com.w38s;

import android.graphics.Color;
import android.view.MenuItem;

import app.config.Address2;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

class DeleteMenuItemListener implements MenuItem.OnMenuItemClickListener {
	final ItemMenuClickListener itemMenu;

	DeleteMenuItemListener(ItemMenuClickListener itemMenu) {
		this.itemMenu = itemMenu;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int position = itemMenu.viewHolder.getAdapterPosition();
		itemMenu.adapter.removeItem(position);
		Snackbar snackbar = Snackbar
				.make(itemMenu.viewHolder.itemView, R.string.address_deleted, BaseTransientBottomBar.LENGTH_LONG);
		Address2 address2 = itemMenu.item;
		// Undo puts the captured address back at its old position and clears pendingDeleteId, so
		// the dismissal callback that follows skips the database delete.
		snackbar.setAction(R.string.undo, v -> {
			itemMenu.adapter.activity.pendingDeleteId = 0;
			itemMenu.adapter.activity.addressAdapter.insertItem(position, address2);
		});
		snackbar.addCallback(new DeleteUndoCallback(this));
		snackbar.setActionTextColor(Color.YELLOW);
		snackbar.show();
		return true;
	}
}
