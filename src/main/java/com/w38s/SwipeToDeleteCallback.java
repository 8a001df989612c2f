/*
 * Swipe handling for the address list. A swiped row is taken out of the adapter and an undo
 * snackbar is shown; SwipeUndoCallback deletes the database row once the snackbar closes without
 * Undo. While a row is being swiped, onChildDraw paints a red background with an icon behind it.
 */
package com.w38s;

import androidx.core.content.ContextCompat;

import android.graphics.Canvas;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.config.Address2;
import app.navigation.ActionItemDecoration;

import com.google.android.material.snackbar.Snackbar;

class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
	final ShippingAddressActivity activity;

	SwipeToDeleteCallback(ShippingAddressActivity activity, int dragDirs, int swipeDirs) {
		super(dragDirs, swipeDirs);
		this.activity = activity;
	}

	@Override
	public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh, @NonNull RecyclerView.ViewHolder target) {
		// Rows cannot be reordered; the activity passes 0 drag directions, so no move is started.
		return false;
	}

	@Override
	public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDir) {
		// The address is read before removeItem, so the undo action and SwipeUndoCallback still
		// hold it after the row leaves the list.
		int position = viewHolder.getAdapterPosition();
		Address2 address = activity.addressAdapter.getItem(position);
		activity.addressAdapter.removeItem(position);
		// A duration of 0 is Snackbar.LENGTH_LONG.
		Snackbar snackbar = Snackbar.make(viewHolder.itemView, R.string.address_deleted, 0);
		snackbar.setAction(R.string.undo, v -> {
			activity.pendingDeleteId = 0;
			activity.addressAdapter.insertItem(position, address);
		});
		snackbar.addCallback(new SwipeUndoCallback(this, address));
		snackbar.setActionTextColor(Color.YELLOW);
		snackbar.show();
	}

	@Override
	public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh,
				  float dX, float dY, int actionState, boolean isActive) {
		new ActionItemDecoration.Builder(activity.context, c, rv, vh,dX, dY, actionState, isActive)
				.setBackgroundColor(ContextCompat.getColor(activity.context, R.color.holo_red_400))
				.setIconRes(R.drawable.ic_info)
				.build()
				.draw();
		super.onChildDraw(c, rv, vh, dX, dY, actionState, isActive);
	}
}
