/*
 * Renders an HTML string into a selected, single-line text view inside a card, with optional
 * custom colours. The constructor inflates the layout, and bind applies colours and text and
 * returns the card for chaining.
 */
package app.home;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.ui.adapters.HomeContentBuilder;

import com.google.android.material.card.MaterialCardView;
import com.w38s.R;

public class HtmlTextCard {

	public final HomeContentBuilder host;
	public final View view;
	public final Content model;

	private final MaterialCardView card;
	private final TextView text;

	public HtmlTextCard(HomeContentBuilder host, Content model) {
		this.host = host;
		this.model = model;

		view = View.inflate(host.activity, R.layout.home_text_layout, null);
		card = view.findViewById(R.id.card);
		text = view.findViewById(R.id.text);
	}

	public HtmlTextCard bind() {
		// Custom background and text colours apply only outside dark mode. "transparent" clears
		// the card background; any other non-empty value goes through Color.parseColor.
		if (!host.settings.isDarkMode()) {
			if (this.model.backgroundColor != null && !this.model.backgroundColor.isEmpty()) {
				if (this.model.backgroundColor.equals("transparent")) {
					card.setBackgroundColor(Color.TRANSPARENT);
					card.setCardBackgroundColor(Color.TRANSPARENT);
				} else {
					card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(this.model.backgroundColor)));
				}
			}

			if (this.model.textColor != null && !this.model.textColor.isEmpty()) {
				text.setTextColor(Color.parseColor(this.model.textColor));
			}
		}

		// Android N and later take the explicit legacy mode flag; older versions use the
		// single-argument fromHtml.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			text.setText(Html.fromHtml(this.model.text, Html.FROM_HTML_MODE_LEGACY));
		} else {
			text.setText(Html.fromHtml(this.model.text));
		}

		// A TextView marquee scrolls only while the view is selected, and the text is also forced
		// onto one line.
		text.setSelected(true);
		text.setSingleLine();

		return this;
	}

	public static class Content {
		public String text;

		public String backgroundColor;

		public String textColor;
	}
}
