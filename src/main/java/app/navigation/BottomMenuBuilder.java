/*
 * Fits the server's bottom menu onto a screen's bottom navigation and finds which menu entry
 * matches a url. apply changes the titles and icons of existing items in order, loading each icon
 * with Glide in the background. findMenuIndex looks up a url among the same first five menu
 * entries.
 */
package app.navigation;

import app.config.AppManager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.w38s.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the server's custom bottom menu ({menu: [{text, icon, url}, ...]}, pref
 * custom_bottom_menu) to the five fixed items of a screen's bottom navigation. The items keep
 * their own targets; BottomMenuNavigator reads the "more" item's url.
 */
public class BottomMenuBuilder {
    private final Context context;

    public BottomMenuBuilder(Context context) {
        this.context = context;
    }

    /**
     * The label is ignored; every call returns the same link drawable.
     */
    public Drawable getIcon(String label) {
        return ContextCompat.getDrawable(context, R.drawable.ic_menu_link);
    }

    public static void apply(Context context, BottomNavigationView navigation, JSONObject data) throws JSONException {
        // getJSONArray throws when "menu" is missing or not an array, before any item is changed.
        JSONArray menu = data.getJSONArray("menu");
        Menu items = navigation.getMenu();

        // Runs over the smallest of 5, the menu length and the item count. For example, 3 entries
        // and 5 items change items 0 to 2, and items 3 and 4 keep their titles.
        for (int i = 0; i < 5 && i < menu.length() && i < items.size(); i++) {
            JSONObject entry = menu.getJSONObject(i);
            MenuItem item = items.getItem(i);
            // "text" is used when present, otherwise "title", otherwise an empty string.
            item.setTitle(entry.has("text") ? entry.getString("text") : entry.optString("title"));

            String icon = entry.optString("icon");
            // With no icon the item keeps the icon it already has.
            if (!icon.isEmpty()) {
                // The application context keeps the load from being tied to the screen. An icon
                // containing "://" is used as is; any other is resolved through ensureAbsoluteUrl.
                Glide.with(context.getApplicationContext())
                        .load(icon.contains("://") ? icon : AppManager.getInstance(context).ensureAbsoluteUrl(icon))
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                // Set when the image arrives, which can be after apply has
                                // returned.
                                item.setIcon(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
            }
        }
    }

    /**
     * The index of the first of the five items whose url is the given one, or -1.
     */
    public static int findMenuIndex(Context context, String activityClassName, String url, JSONArray menu) throws JSONException {
        AppManager appManager = AppManager.getInstance(context);

        // The first match wins. For example, if entries 1 and 3 share the url, the result is 1.
        for (int i = 0; i < 5 && i < menu.length(); i++) {
            String link = menu.getJSONObject(i).optString("url");
            // Empty links are skipped. The comparison uses the absolute form of the link, so url
            // must be absolute to match.
            if (!link.isEmpty() && appManager.ensureAbsoluteUrl(link).equals(url)) {
                return i;
            }
        }

        return -1;
    }
}
