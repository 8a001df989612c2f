/*
 * Loads a titled set of vouchers by id from the app's API and shows them in a grid with detail,
 * checkout, image-toggle and view-all actions. bind sets up the list and its OrderAdapter, joins
 * up to ten ids from the model into one request parameter, and sends it through HttpRequester. A
 * good response fills the adapter. A request error, a false success flag or unparsable JSON hides
 * the whole section. A shimmer loader stands in for the list until the request finishes.
 */
package app.home;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.w38s.ProductChoicesActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.R;

import app.config.PpobProduct;
import app.dialog.CheckoutSheet;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;
import app.ui.adapters.HomeContentBuilder;
import app.ui.adapters.OrderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherSection {

	public final HomeContentBuilder host;
	public final View view;
	public final Model model;

	private final TextView title;
	private final RecyclerView list;
	private final ShimmerFrameLayout loader;
	private final ImageButton sortButton;
	private final MaterialButton viewAllButton;

	public VoucherSection(HomeContentBuilder host, Model model) {
		this.host = host;
		this.model = model;

		view = View.inflate(host.activity, R.layout.home_voucher_layout, null);
		title = view.findViewById(R.id.label);
		list = view.findViewById(R.id.list);
		loader = view.findViewById(R.id.loader);
		sortButton = view.findViewById(R.id.sort_btn);
		viewAllButton = view.findViewById(R.id.view_all_btn);
	}

	public VoucherSection bind() {
		HttpRequester requester = new HttpRequester(host.activity);

		title.setText(model.title);

		list.setLayoutManager(host.settings.createGridLayoutManager(host.settings.shouldShowProductImage()));
		list.setItemAnimator(new DefaultItemAnimator());

		OrderAdapter adapter = new OrderAdapter(host.activity);
		adapter.setClickListener(new OrderAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				Intent intent = new Intent(host.activity, ProductDetailsActivity.class);
				intent.putExtra("productModel", adapter.getItem(position));
				host.activity.startActivity(intent);
			}

			// Phone and customer id are cleared to null first. Checkout starts only when the model
			// has a filter callback; without one, the sheet is built but never started.
			@Override
			public void onActionClick(int position) {
				CheckoutSheet checkout = new CheckoutSheet(host.activity);
				checkout.setProduct(adapter.getItem(position));
				checkout.setPhone(null);
				checkout.setCustomerId(null);

				CheckoutSheet.CheckoutCallback callback = model.filter;
				if (callback != null) {
					checkout.setCallback(callback);
					checkout.startCheckout();
				}
			}
		});
		list.setAdapter(adapter);

		// When the settings allow it, the button flips the stored show-image preference and
		// rebuilds the layout manager and adapter mode to match, then shows a success toast.
		// Otherwise the button is hidden.
		if (host.settings.shouldShowProductImageButton()) {
			sortButton.setOnClickListener(view -> {
				if (host.settings.shouldShowProductImage()) {
					host.settings.setShowProductImage(false);
					list.setLayoutManager(host.settings.createGridLayoutManager(false));
					adapter.setShowImages(false);
					ToastHelper.make(host.activity, host.activity.getString(R.string.text_stop_using_images_success), 0, ToastHelper.SUCCESS).show();
				} else {
					host.settings.setShowProductImage(true);
					list.setLayoutManager(host.settings.createGridLayoutManager(true));
					adapter.setShowImages(true);
					ToastHelper.make(host.activity, host.activity.getString(R.string.text_use_images_success), 0, ToastHelper.SUCCESS).show();
				}
			});
		} else {
			sortButton.setVisibility(View.GONE);
		}

		// Only the first 10 vouchers are requested here
		StringBuilder builder = new StringBuilder();
		// Each kept id is prefixed with a comma, so the value starts with one: ids 5 and 9 give
		// ",5,9". Ids after the tenth are skipped.
		for (int i = 0; i < this.model.vouchers.size(); i++) {
			if (i < 10) {
				builder.append(",");
				builder.append(this.model.vouchers.get(i));
			}
		}

		// View-all appears only when there are more than ten vouchers. Its label replaces {NAME}
		// with the lower-cased title, and the next screen receives the full id list in its
		// toString form.
		if (this.model.vouchers.size() > 10) {
			viewAllButton.setText(host.activity.getString(R.string.text_view_all_product).replace("{NAME}", this.model.title.toLowerCase()));
			viewAllButton.setVisibility(View.VISIBLE);
			viewAllButton.setOnClickListener(view -> {
				Intent intent = new Intent(host.activity, ProductChoicesActivity.class);
				intent.putExtra("title", this.model.title);
				intent.putExtra("product", this.model.vouchers.toString());
				host.activity.startActivity(intent);
			});
		}

		// The shared request parameters carry the id list under the vouchers_by_id request key.
		// The response is read back from a matching vouchers_by_id object.
		Map<String, String> params = host.settings.buildRequestParams();
		params.put("requests[vouchers_by_id][id]", builder.toString());

		requester.request(host.settings.buildApiUrl("get"), params, new HttpRequester.ResponseCallback() {

			@Override
			public void onSuccess(String response) {
				// The list is revealed and the loader stopped before parsing, so a response that
				// later hides the section has still ended the shimmer.
				list.setVisibility(View.VISIBLE);
				loader.stopShimmer();
				loader.setVisibility(View.GONE);

				try {
					JSONObject object = new JSONObject(response);
					// Both the top-level success flag and the vouchers_by_id success flag must be
					// true; if either is false, the section is hidden.
					if (object.getBoolean("success")) {
						if (object.getJSONObject("vouchers_by_id").getBoolean("success")) {
							JSONArray items = object.getJSONObject("vouchers_by_id").getJSONArray("results");
							Map<String, String> descriptions = new HashMap<>();

							for (int i = 0; i < items.length(); i++) {
								JSONObject item = items.getJSONObject(i);

								// Descriptions are keyed by the item id as a string. Items without
								// a description are still added to the adapter.
								if (item.has("description")) {
									descriptions.put(String.valueOf(item.getInt("id")), item.getString("description"));
								}

								PpobProduct product = PpobProduct.fromJson(host.activity, item);
								adapter.addItem(product);
							}

							// setVoucherDescriptions is called only when at least one item carried
							// a description.
							if (!descriptions.isEmpty()) {
								host.settings.setVoucherDescriptions(descriptions);
							}
						} else {
							view.setVisibility(View.GONE);
						}
					} else {
						view.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					// Items added before the parse failure stay in the adapter, but the whole
					// section is hidden.
					view.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(String message) {
				loader.stopShimmer();
				view.setVisibility(View.GONE);
			}
		});

		return this;
	}

	/**
	 * vouchers holds the raw list of ids. filter is the checkout callback that onActionClick needs
	 * before starting checkout.
	 */
	public static class Model {
		public String title;
		public List vouchers = new ArrayList<>();
		public CheckoutSheet.CheckoutCallback filter;
	}
}
