/*
 * Builds and fills one horizontal voucher row on the home screen. The constructor inflates the
 * layout and finds its views; bind then sets up a ShortcutAdapter, measures item widths through
 * two layout listeners that detach themselves, wires clicks and the list/grid toggle, and requests
 * the first ten product ids, handing the reply to VoucherCallback. The two measured widths are
 * shared between the listeners and the toggle, which ignores taps until both are non-zero.
 */
package app.home;

import app.dialog.CheckoutSheet;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;
import app.ui.adapters.HomeContentBuilder;
import app.ui.adapters.ShortcutAdapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.w38s.ProductChoicesActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VoucherRowHolder {
	public final View rootView;
	public final HomeContentBuilder host;
	public final RowData model;
	private final TextView titleView;
	private final ImageButton gridToggle;
	final ShimmerFrameLayout shimmerLayout;
	final RecyclerView recyclerView;
	private final FrameLayout gridContainer;
	/**
	 * Zero until the shimmer placeholder has a width, then that width divided by 1.4.
	 */
	int listItemWidth;
	/**
	 * Zero until the grid container has a width, then exactly that width.
	 */
	int gridItemWidth;

	public VoucherRowHolder(HomeContentBuilder host, RowData model) {
		this.host = host;
		this.model = model;
		this.rootView = View.inflate(host.activity, R.layout.shortcut_layout, null);
		this.titleView = this.rootView.findViewById(R.id.title);
		this.gridToggle = this.rootView.findViewById(R.id.button_grid_toggle);
		this.shimmerLayout = this.rootView.findViewById(R.id.shimmerLayout);
		this.recyclerView = this.rootView.findViewById(R.id.recyclerview);
		this.gridContainer = this.rootView.findViewById(R.id.grid_toggle_container);
	}

	public VoucherRowHolder bind() {
		// Read once here, so both layout listeners use the layout value from bind time even if the
		// setting changes later.
		String productLayout = this.host.settings.getProductLayout();
		this.titleView.setText(this.model.title);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(this.host.activity, LinearLayoutManager.HORIZONTAL, false));
		this.recyclerView.setItemAnimator(new DefaultItemAnimator());
		final ShortcutAdapter adapter = new ShortcutAdapter(this.host.activity);
		// The count comes from the model's id list, before any voucher has loaded.
		adapter.setCount(this.model.productList.size());
		adapter.setThreshold(10);
		// List mode: item width is derived from the shimmer placeholder width once it is laid out
		this.shimmerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (listItemWidth == 0) {
					if (shimmerLayout.getWidth() != 0) {
						// For example, a 700 px placeholder gives 700 / 1.4 = 500 px per item; the
						// int cast drops any fraction.
						listItemWidth = (int) (shimmerLayout.getWidth() / 1.4);
						// Detached only once a non-zero width is seen; while the width is still
						// zero the listener stays attached and tries again on the next layout
						// pass.
						shimmerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						if (!productLayout.equals("grid") || !host.settings.shouldShowProductImage()) {
							adapter.setItemWidth(listItemWidth);
							// Redraw only when the adapter already holds items.
							if (adapter.getItemCount() != 0) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				} else {
					// Taken when listItemWidth is already non-zero when this listener first runs;
					// it detaches at once and applies the stored width.
					shimmerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					if (!productLayout.equals("grid") || !host.settings.shouldShowProductImage()) {
						adapter.setItemWidth(listItemWidth);
						if (adapter.getItemCount() != 0) {
							adapter.notifyDataSetChanged();
						}
					}
				}

			}
		});
		// Grid mode: item width is the full container width once it is laid out
		this.gridContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (gridItemWidth == 0) {
					if (gridContainer.getWidth() != 0) {
						gridItemWidth = gridContainer.getWidth();
						gridContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						if (productLayout.equals("grid") && host.settings.shouldShowProductImage()) {
							adapter.setItemWidth(gridItemWidth);
							if (adapter.getItemCount() != 0) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				} else {
					gridContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					if (productLayout.equals("grid") && host.settings.shouldShowProductImageButton()) {
						adapter.setItemWidth(gridItemWidth);
						if (adapter.getItemCount() != 0) {
							adapter.notifyDataSetChanged();
						}
					}
				}

			}
		});
		adapter.setListener(new ShortcutAdapter.OnMoreClickListener() {
			@Override
			public void onItemClick(int position) {
				Intent intent = new Intent(host.activity, ProductDetailsActivity.class);
				// Passes the item the adapter holds at the tapped position.
				intent.putExtra("productModel", adapter.getItem(position));
				host.activity.startActivity(intent);
			}

			@Override
			public void onMoreClick(int position) {
				Intent intent = new Intent(host.activity, ProductChoicesActivity.class);
				intent.putExtra("title", model.title);
				// Sends the whole id list as its toString text, not only the ten ids that were
				// requested.
				intent.putExtra("product", model.productList.toString());
				host.activity.startActivity(intent);
			}

			@Override
			public void onActionClick(int position) {
				CheckoutSheet sheet = new CheckoutSheet(host.activity);
				sheet.setProduct(adapter.getItem(position));
				sheet.setPhone(null);
				sheet.setCustomerId(null);
				// Checkout starts only when the row model carries a callback; without one the
				// sheet is built but never started.
				CheckoutSheet.CheckoutCallback callback = model.sheetOptions;
				if (callback != null) {
					sheet.setCallback(callback);
					sheet.startCheckout();
				}

			}
		});
		this.recyclerView.setAdapter(adapter);
		if (this.host.settings.shouldShowProductImageButton()) {
			this.gridToggle.setOnClickListener((view) -> {
				// Taps do nothing until both widths are measured, so the adapter is never given a
				// zero width from here.
				if (gridItemWidth != 0 && listItemWidth != 0) {
					if (this.host.settings.shouldShowProductImage()) {
						// Turning images off always switches to the list width, whatever the
						// layout setting says.
						this.host.settings.setShowProductImage(false);
						adapter.setItemWidth(this.listItemWidth);
						adapter.setShowImages(false);
						Context context = this.host.activity;
						ToastHelper.make(context, context.getString(R.string.toast_list_view), Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
					} else {
						this.host.settings.setShowProductImage(true);
						// Unlike the layout listeners, this reads the layout setting afresh on
						// every tap.
						if (this.host.settings.getProductLayout().equals("grid")) {
							adapter.setItemWidth(this.gridItemWidth);
						} else {
							adapter.setItemWidth(this.listItemWidth);
						}

						adapter.setShowImages(true);
						Context context = this.host.activity;
						ToastHelper.make(context, context.getString(R.string.toast_grid_view), Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
					}
				}

			});
		} else {
			this.gridToggle.setVisibility(View.GONE);
		}

		// Only the first ten ids are sent, each prefixed with a comma
		StringBuilder ids = new StringBuilder();

		// For example, ids 5, 8 and 13 give ",5,8,13"; a list of twelve ids still sends only the
		// first ten, and an empty list sends an empty string.
		for (int index = 0; index < this.model.productList.size(); ++index) {
			if (index < 10) {
				ids.append(",");
				ids.append(this.model.productList.get(index));
			}
		}

		// The voucher id string is added to the common request parameters under the nested
		// requests key before the get request is sent.
		Map params = this.host.settings.buildRequestParams();
		params.put("requests[vouchers_by_id][id]", ids.toString());
		(new HttpRequester(this.host.activity))
				.request(this.host.settings.buildApiUrl("get"), params,
						new VoucherCallback(this, adapter));
		return this;
	}

	/**
	 * Plain data holder that the caller fills before bind; productList holds the ids sent in the
	 * request.
	 */
	public static class RowData {
		public String title;
		public CheckoutSheet.CheckoutCallback sheetOptions;
		public List productList = new ArrayList<>();

	}
}
