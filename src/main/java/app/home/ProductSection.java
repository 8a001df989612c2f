/*
 * Shows one titled product grid on the home screen, styled by a CatalogEntry.Options instance. The
 * constructor inflates the layout and finds the header, divider, card and list views. bind shows
 * or hides the header and applies the options' colours, corner radius, margins and stroke. It then
 * fills a GridLayoutManager-backed RecyclerView with the ProductAdapter built by createAdapter.
 * Colour options are parsed with Color.parseColor, and several are skipped in dark mode.
 */
package app.home;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.CatalogEntry;
import app.dialog.ItemGridDialog;
import app.navigation.BottomMenuNavigator;
import app.ui.adapters.HomeContentBuilder;
import app.ui.adapters.ProductAdapter;

import com.google.android.material.card.MaterialCardView;
import com.w38s.R;

import java.util.ArrayList;

public class ProductSection {

	public final HomeContentBuilder host;
	public final View view;
	public final Model model;

	private final RelativeLayout container;
	private final TextView title;
	private final TextView subtitle;
	private final View divider;
	private final RecyclerView recycler;
	private final MaterialCardView card;

	public ProductSection(HomeContentBuilder host, Model model) {
		this.host = host;
		this.model = model;

		view = View.inflate(host.activity, R.layout.home_product_layout, null);
		container = view.findViewById(R.id.label_container);
		title = view.findViewById(R.id.label);
		subtitle = view.findViewById(R.id.deposit);
		divider = view.findViewById(R.id.view);
		recycler = view.findViewById(R.id.list);
		card = view.findViewById(R.id.card_view);
	}

	/**
	 * Wraps the items in a ProductAdapter sized and flagged from the options. Tapping an item
	 * opens it through BottomMenuNavigator, and the add action opens an ItemGridDialog listing the
	 * same items under the section title.
	 */
	private ProductAdapter createAdapter(final String title, final ArrayList items, final CatalogEntry.Options settings) {
		ProductAdapter adapter = new ProductAdapter(items, settings.getWidth(), settings.isChecked(), false);

		adapter.setListener(new ProductAdapter.ItemClickListener() {

			@Override
			public void onItemClick(int position) {
				BottomMenuNavigator.openMenuItem(host.activity, settings.isChecked(), adapter.getItem(position), settings.isEnabled());
			}

			@Override
			public void onAddClick(int position) {
				new ItemGridDialog.Builder(host.activity, title, items, settings.isChecked()).build().show();
			}
		});

		// The hint colour reaches the adapter only when a group value is set; bind uses the same
		// group value to colour the title.
		if (settings.getGroup() != null && !settings.getGroup().isEmpty())
			adapter.setTextColor(settings.getHint());

		return adapter;
	}

	public ProductSection bind() {
		// The header row shows only when the title is non-empty and isRequired is true; otherwise
		// the label row and divider are hidden. A non-null header shows its text, and a non-empty
		// header link opens on tap.
		if (!model.title.isEmpty() && model.settings.isRequired()) {
			title.setText(model.title);

			if (model.header != null) {
				subtitle.setText(model.header.text);
				subtitle.setVisibility(View.VISIBLE);

				if (!model.header.link.isEmpty()) {
					subtitle.setOnClickListener(view -> host.settings.handleUrl(model.header.link));
				}
			}
		} else {
			container.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}

		boolean night = host.settings.isDarkMode();

		// When isHidden is false the card gets zero corner radius and zero left and right margins.
		if (!model.settings.isHidden()) {
			card.setRadius(0);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) card.getLayoutParams();
			params.leftMargin = 0;
			params.rightMargin = 0;
			card.setLayoutParams(params);
		}

		// The name option holds the card colour. "transparent" also drops the elevation and
		// applies in either theme; any other colour applies only outside dark mode.
		if (model.settings.getName() != null && !model.settings.getName().isEmpty()) {
			if (model.settings.getName().equals("transparent")) {
				card.setCardBackgroundColor(ColorStateList.valueOf(Color.TRANSPARENT));
				card.setElevation(0);
			} else {
				if (!night) {
					card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(model.settings.getName())));
				}
			}
		}

		// A stroke colour is applied only when the value option is set and dark mode is off. In
		// every other case the stroke width is set to zero.
		if (model.settings.getValue() != null && !model.settings.getValue().isEmpty() && !night) {
			card.setStrokeColor(Color.parseColor(model.settings.getValue()));
		} else {
			card.setStrokeWidth(0);
		}

		// A non-required section hides its label row. Otherwise a set group value colours the
		// title, in either theme.
		if (!model.settings.isRequired()) {
			container.setVisibility(View.GONE);
		} else if (model.settings.getGroup() != null && !model.settings.getGroup().isEmpty()) {
			title.setTextColor(Color.parseColor(model.settings.getGroup()));
		}

		// With isSelected false, the divider is hidden and the title and subtitle lose their
		// bottom margins. Otherwise the label option colours the divider outside dark mode.
		if (!model.settings.isSelected()) {
			divider.setVisibility(View.GONE);

			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) title.getLayoutParams();
			params1.bottomMargin = 0;
			title.setLayoutParams(params1);

			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) subtitle.getLayoutParams();
			params2.bottomMargin = 0;
			subtitle.setLayoutParams(params2);
		} else if (model.settings.getLabel() != null && !model.settings.getLabel().isEmpty() && !night) {
			divider.setBackgroundColor(Color.parseColor(model.settings.getLabel()));
		}

		// The height option is used as the grid's span count, so a value of 2 lays products out
		// two per row.
		recycler.setLayoutManager(new GridLayoutManager(host.activity, model.settings.getHeight()));
		recycler.setItemAnimator(new DefaultItemAnimator());
		recycler.setAdapter(createAdapter(model.title, model.items, model.settings));

		return this;
	}

	//
	// Models
	//

	public static class Model {

		public Header header = new Header();
		public String title;
		public ArrayList items = new ArrayList<>();
		public CatalogEntry.Options settings = new CatalogEntry.Options();

		public static class Header {
			public String text;
			public String link;
		}
	}
}
