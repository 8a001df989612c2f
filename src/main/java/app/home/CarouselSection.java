/*
 * Builds a home-screen image carousel from a Config of slides and display settings. A constructor
 * inflates the layout and finds the container and carousel views. attach then waits for the
 * container's first non-zero layout width and passes it to configure. configure sizes each slide,
 * sets up the carousel widget, binds slide images through Picasso and wires taps to each slide's
 * link. Settings.parse reads the display settings from JSON and fills in defaults for missing
 * keys.
 */
package app.home;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.config.AppManager;
import app.indicator.animation.Anchor;
import app.indicator.animation.AnimationType;
import app.ui.adapters.HomeContentBuilder;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.R;
import com.w38s.carouselview.CarouselView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CarouselSection {

	public HomeContentBuilder host;
	public final Activity activity;
	public final Config model;
	public final View view;

	public final View container;
	public final CarouselView carousel;

	/**
	 * Keeps the colour's RGB and scales only its alpha channel. Opaque white (alpha 255) at 0.5
	 * gives alpha round(127.5) = 128.
	 */
	private static int withAlpha(int color, float alphaPercent) {
		return Color.argb(Math.round((float) Color.alpha(color) * alphaPercent), Color.red(color), Color.green(color), Color.blue(color));
	}

	public CarouselSection(HomeContentBuilder host, Config model) {
		this.host = host;
		this.activity = host.activity;
		this.model = model;

		view = View.inflate(activity, R.layout.home_carousel_layout, null);
		container = view.findViewById(R.id.container);
		carousel = view.findViewById(R.id.carousel);
	}

	/**
	 * Converts the configured slide size from dp to pixels and clamps it to the given width. The
	 * density is cast to an int first, so a density of 2.75 multiplies by 2. With the default
	 * 1200x400 at density 2 a slide is 2400x800; in a 1080-pixel container it becomes 1080x360.
	 */
	private void configure(int width) {
		int density = (int) activity.getResources().getDisplayMetrics().density;
		int cw = model.settings.width * density;
		int ch = model.settings.height * density;

		Anchor offset = Anchor.CENTER;

		// Slides align to the start only when scale-on-scroll is off and the offset type is
		// "left", which is also the parse default. Every other combination centres them.
		if (!model.settings.scaleOnScroll && model.settings.offsetType.equals("left")) {
			offset = Anchor.START;
		}

		// Too wide for the container: fill it with a 3:1 banner
		if (cw > width) {
			cw = width;
			ch = width / 3;
		}

		// These are effectively final copies because the item listener lambda below captures them.
		final int itemWidth = cw;
		final int itemHeight = ch;
		final Anchor itemOffset = offset;

		// At most five is passed to setSize: six slides give 5, three slides give 3.
		carousel.setSize(model.slides.size() <= 5 ? model.slides.size() : 5);
		carousel.setResource(R.layout.home_carousel_item_layout);
		carousel.setIndicatorUnselectedColor(withAlpha(activity.getResources().getColor(R.color.white), 0.5f));
		carousel.setIndicatorAnimationType(app.indicator.animation.AnimationType.THIN_WORM);
		carousel.setCarouselOffset(offset);
		carousel.setSpacing(0);
		carousel.setAutoPlay(model.settings.autoPlay);
		carousel.hideIndicator(model.settings.hideIndicator);
		carousel.enableSnapping(true);
		carousel.setScaleOnScroll(model.settings.scaleOnScroll);

		// Runs for each slide view and position. It applies the computed size, adjusts margins,
		// loads the image and wires the link.
		carousel.setCarouselViewListener((view, position) -> {
			MaterialCardView banner = view.findViewById(R.id.card);
			ImageView bannerImage = view.findViewById(R.id.image);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) banner.getLayoutParams();
			params.width = itemWidth;
			params.height = itemHeight;

			if (model.settings.scaleOnScroll) {
				params.leftMargin = 0;
				params.rightMargin = 0;
			} else if (itemOffset == Anchor.START) {
				// With start alignment, the first slide's left margin and the last slide's right
				// margin are doubled from whatever the item layout set.
				if (position == 0)
					params.leftMargin = params.leftMargin * 2;

				if (position == model.slides.size() - 1)
					params.rightMargin = params.rightMargin * 2;
			}

			// The image URL goes through appendThemeParam before loading, and a failed load shows
			// the placeholder drawable.
			RequestCreator resource = Picasso.get().load(AppManager.getInstance(activity).appendThemeParam(((Config.Slide) model.slides.get(position)).imageUrl));
			resource.error(R.drawable.no_image_placeholder);
			resource.into(bannerImage);

			// Slides whose link is empty get no click listener.
			if (!((Config.Slide) model.slides.get(position)).link.isEmpty()) {
				banner.setOnClickListener(view1 -> AppManager.getInstance(activity).handleUrl(((Config.Slide) model.slides.get(position)).link));
			}
		});

		carousel.setVisibility(View.VISIBLE);
		carousel.show();
		// currentItem is treated as one-based: 3 selects index 2, and 0 or a negative value
		// selects the first slide.
		carousel.setCurrentItem((model.settings.currentItem > 0 ? model.settings.currentItem - 1 : 0));
	}

	public static class Config {
		/**
		 * This is a raw list, but the item listener casts each entry to Slide, so only Slide
		 * objects may be added.
		 */
		public ArrayList slides = new ArrayList();
		public Settings settings = new Settings();

		public static class Slide {
			public String imageUrl;
			public String link;
		}

		public static class Settings {
			public String offsetType;
			public int currentItem;
			public boolean autoPlay;
			public boolean hideIndicator;
			public boolean scaleOnScroll;
			public int width;
			public int height;

			public static Settings parse(JSONObject object) throws JSONException {
				Settings settings = new Settings();
				settings.offsetType = object.has("offset_type") ? object.getString("offset_type") : "left";
				settings.scaleOnScroll = object.has("scale_on_scroll") && object.getBoolean("scale_on_scroll");
				settings.autoPlay = object.has("auto_play") && object.getBoolean("auto_play");

				// hide_indicator takes precedence over show_indicator when both are present.
				// show_indicator is inverted, and with neither key the indicator is shown.
				if (object.has("hide_indicator")) {
					settings.hideIndicator = object.getBoolean("hide_indicator");
				} else if (object.has("show_indicator")) {
					settings.hideIndicator = !object.getBoolean("show_indicator");
				} else {
					settings.hideIndicator = false;
				}

				settings.currentItem = object.has("current_item") ? object.getInt("current_item") : 0;
				// Width and height default to 1200 and 400, a 3:1 ratio in dp before configure
				// scales them.
				settings.width = object.has("width") ? object.getInt("width") : 1200;
				settings.height = object.has("height") ? object.getInt("height") : 400;

				return settings;
			}
		}
	}

	/**
	 * Takes the activity directly rather than from a HomeContentBuilder, and sets no host.
	 */
	public CarouselSection(Activity activity, Config model) {
		this.activity = activity;
		this.model = model;

		view = View.inflate(activity, R.layout.home_carousel_layout, null);
		container = view.findViewById(R.id.container);
		carousel = view.findViewById(R.id.carousel);
	}

	public CarouselSection attach() {
		// Wait for the first layout pass to know the available width
		container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Passes that still report zero width are ignored. On the first non-zero width the
				// listener removes itself so configure runs only once, then the container is made
				// visible.
				if (container.getWidth() != 0) {
					container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					configure(container.getWidth());
					container.setVisibility(View.VISIBLE);
				}
			}
		});

		// Requests a layout pass so a global layout callback follows the listener registration.
		container.requestLayout();

		return this;
	}
}
