/*
 * Click handler for a row's menu button. It opens a popup with a single Remove item and passes
 * itself to DeleteMenuItemListener, which reads the adapter, the row's view holder and the bound
 * address from its fields.
 */
package com.w38s;

import android.view.View;
import android.widget.PopupMenu;

import com.w38s.ShippingAddressActivity.AddressAdapter;

import app.config.Address2;

class ItemMenuClickListener implements View.OnClickListener {
	final AddressAdapter adapter;
	final AddressAdapter.AddressViewHolder viewHolder;
	final Address2 item;

	ItemMenuClickListener(AddressAdapter adapter, AddressAdapter.AddressViewHolder viewHolder,
			 Address2 item) {
		this.adapter = adapter;
		this.viewHolder = viewHolder;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		PopupMenu popupMenu = new PopupMenu(adapter.activity.context, v);
		popupMenu.getMenu()
				.add(R.string.remove)
				.setOnMenuItemClickListener(new DeleteMenuItemListener(this));
		popupMenu.show();
	}
}
