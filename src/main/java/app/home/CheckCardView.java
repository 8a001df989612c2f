/*
 * Shows a compact banner card for a PromoBannerData and lets the user hide it for good from a
 * detail dialog. bind() reads the saved dismissed flag to set visibility, fills the icon and
 * texts, and wires a click that builds the dialog. The dialog's checkbox writes the flag back
 * through saveDismissed and hides the card at once. isDismissed and saveDismissed share one JSON
 * object stored as a single string preference, so the flags of all cards live in one map under
 * their getKey values.
 */
package app.home;

import app.config.AppManager;
import app.dialog.ThemedAlertBuilder;
import app.ui.adapters.HomeContentBuilder;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import com.w38s.R;

/**
 * Dismissible compact banner card.
 *
 * Persistence: the dismissed state is stored in SharedPreferences as JSON under
 * "card_main_content", keyed by the banner id or a hash of title+message.
 */
public class CheckCardView {

    public final HomeContentBuilder host;
    public final PromoSectionView.PromoBannerView.PromoBannerData data;
    public final View root;

    private final com.google.android.material.card.MaterialCardView card;
    private final ImageView iconView;
    private final TextView titleView, messageView;

    public CheckCardView(HomeContentBuilder host, PromoSectionView.PromoBannerView.PromoBannerData data) {
        this.host = host;
        this.data = data;

        root = View.inflate(host.activity, R.layout.layout_home_card, null);
        card = root.findViewById(R.id.main_content_cv);
        iconView = root.findViewById(R.id.icon_iv);
        titleView = root.findViewById(R.id.title_tv);
        messageView = root.findViewById(R.id.message_tv);
    }

    /**
     * A non-empty id wins, so banners with the same id share one flag; otherwise the key is
     * settings.md5 of title followed by message, so a change to either text gives md5 a different
     * input.
     */
    public static String getKey(AppManager settings, PromoSectionView.PromoBannerView.PromoBannerData data) {
        if (data.id != null && !data.id.isEmpty()) {
            return data.id;
        }
        return settings.md5(data.title + data.message);
    }

    /**
     * Returns true only when the map holds the key with a true value; a missing key, a false
     * value, a null key or unparsable JSON all read as not dismissed.
     */
    private boolean isDismissed() {
        AppManager settings = host.settings;
        // The default is an empty JSON object, so a first run parses to an empty map instead of
        // failing.
        String prefsJson = settings.getPrefs().getString("card_main_content", new JSONObject().toString());
        String key = getKey(host.settings, data);
        if (key != null) {
            try {
                JSONObject prefs = new JSONObject(prefsJson);
                if (prefs.has(key) && prefs.getBoolean(key)) {
                    return true;
                }
            } catch (Exception e) {
                // Malformed preferences count as not dismissed
            }
        }
        return false;
    }

    /**
     * Works as read, modify and write of the whole map: it re-reads the stored string, sets only
     * this key and writes the full object back with apply(), which keeps the other cards' flags.
     * Any exception drops the write.
     */
    private void saveDismissed(boolean dismissed) {
        AppManager settings = host.settings;
        String prefsJson = settings.getPrefs().getString("card_main_content", new JSONObject().toString());
        String key = getKey(host.settings, data);
        if (key != null) {
            try {
                JSONObject prefs = new JSONObject(prefsJson);
                prefs.put(key, dismissed);
                settings.getPrefs().edit().putString("card_main_content", prefs.toString()).apply();
            } catch (Exception e) {
                // Silently fail
            }
        }
    }

    /**
     * Visibility is decided fresh from the stored flag on each call, so a card dismissed earlier
     * stays hidden when the home screen is rebuilt.
     */
    public CheckCardView bind() {
        // Check if dismissed
        if (isDismissed()) {
            root.setVisibility(View.GONE);
        } else {
            root.setVisibility(View.VISIBLE);
        }

        // Icon
        if (data.icon != null && !data.icon.isEmpty()) {
            // The card loads the raw icon URL, while the dialog below loads it through
            // appendThemeParam.
            Picasso.get().load(data.icon).into(iconView);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }

        titleView.setText(data.title);
        messageView.setText(data.message);

        // Click opens dialog
        card.setOnClickListener(v -> {
            // A new dialog layout is inflated on each tap, so no dialog state carries over between
            // taps.
            View contentView = View.inflate(host.activity, R.layout.dialog_custom_icon, null);

            // Load icon into the dialog
            if (data.icon != null && !data.icon.isEmpty()) {
                Picasso.get().load(host.settings.appendThemeParam(data.icon))
                        .into((ImageView) contentView.findViewById(R.id.image_iv));
            }

            MaterialCheckBox checkBox = contentView.findViewById(R.id.main_cb);

            // Visibility follows checkboxHidden directly: true shows the checkbox and false hides
            // it.
            if (data.checkboxHidden) {
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }

            // The flag is saved on both check and uncheck, so unchecking in the same dialog stores
            // false and shows the card again.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                saveDismissed(isChecked);
                root.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            });

            ThemedAlertBuilder builder = new ThemedAlertBuilder(host.activity);
            TextView title = contentView.findViewById(R.id.title_tv);
            title.setText(data.title);
            TextView message = contentView.findViewById(R.id.message_tv);
            message.setText(data.message);
            MaterialButton btn = contentView.findViewById(R.id.action_mb);
            btn.setText(data.button.text);
            builder.setView(contentView);
            builder.setCancelable(true);
            AlertDialog alert = builder.create();
            // The button listener is attached once the dialog shows. It dismisses first and opens
            // the URL only when button.url is non-empty, so a blank URL just closes the dialog.
            alert.setOnShowListener(dialog -> {
                btn.setOnClickListener(viewBtn -> {
                    alert.dismiss();
                    if (data.button.url != null && !data.button.url.isEmpty()) {
                        host.settings.handleUrl(data.button.url);
                    }
                });
            });
            // getWindow() can return null, hence the check. A transparent window background leaves
            // only the inflated layout's own background visible.
            if (alert.getWindow() != null) {
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            alert.show();
        });

        return this;
    }
}
