/*
 * Routes bottom navigation taps and catalog entries to their destinations. navigateByMenuItem maps
 * each bar button to an activity and adds an "animation" extra: "left" when moving to a tab later
 * in the order Home, Transactions, Balance, Favorites, Account, and "right" when moving to an
 * earlier one. The More button reads a stored JSON menu. With more than five entries it opens a
 * bottom dialog listing the entries from the sixth on; otherwise it follows the fifth entry's url,
 * and on a JSON error or no stored menu it opens Account. Tapping a dialog entry goes through
 * openItem.
 */
package app.navigation;

import app.config.AppManager;
import app.config.CatalogEntry;
import app.dialog.ItemGridDialog;
import app.dialog.ThemedAlertBuilder;
import app.ui.adapters.ItemListAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.R;
import com.w38s.SubcategoryActivity;
import com.w38s.TransactionsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BottomMenuNavigator {
    
    /**
     * Account is last in the bar order, so arriving from any of the other four tabs slides "left";
     * from any other screen no animation extra is set.
     */
    private static void startAccountWithAnimation(Context context, String currentClass) {
        Intent intent = new Intent(context, AccountActivity.class);
        
        if (currentClass.equals(HomeActivity.class.getName()) || currentClass.equals(TransactionsActivity.class.getName()) || currentClass.equals(BalanceActivity.class.getName()) || currentClass.equals(FavoritesActivity.class.getName())) {
            intent.putExtra("animation", "left");
        }
        
        context.startActivity(intent);
    }
    
    /**
     * Entry point that leaves the icon and title attributes out of an order intent.
     */
    public static void openItem(Activity activity, boolean circleIcon, CatalogEntry catalogEntry) {
        openMenuItem(activity, circleIcon, catalogEntry, false);
    }
    
    /**
     * Checks in a fixed order and acts on the first match only. A nonempty bottom menu opens a
     * grid dialog, nonempty children open a list subcategory screen, and nonempty grid children
     * open a grid one. After that, an empty link opens the order screen and any other link goes to
     * handleUrl.
     */
    public static void openMenuItem(Activity activity, boolean circleIcon, CatalogEntry catalogEntry, boolean addAttrs) {
        if (catalogEntry.getBottomMenu() != null && !catalogEntry.getBottomMenu().isEmpty()) {
            new ItemGridDialog.Builder(activity, catalogEntry.getTitle(), catalogEntry.getBottomMenu(), circleIcon)
                    .build()
                    .show();
        } else if (catalogEntry.getChildren() != null && !catalogEntry.getChildren().isEmpty()) {
            Intent intent = new Intent(activity, SubcategoryActivity.class);
            intent.putExtra("title", catalogEntry.getTitle());
            intent.putExtra("categories", catalogEntry.getChildren());
            intent.putExtra("circle_icon", circleIcon);
            intent.putExtra("animation", "left");
            activity.startActivity(intent);
        } else if (catalogEntry.getGridChildren() != null && !catalogEntry.getGridChildren().isEmpty()) {
            Intent intent = new Intent(activity, SubcategoryActivity.class);
            intent.putExtra("title", catalogEntry.getTitle());
            intent.putExtra("categories", catalogEntry.getGridChildren());
            intent.putExtra("type", "grid");
            intent.putExtra("circle_icon", circleIcon);
            intent.putExtra("animation", "left");
            activity.startActivity(intent);
        } else {
            // getLink is used without a null check, so entries reaching this branch need a link
            // string, possibly empty.
            if (catalogEntry.getLink().isEmpty()) {
                Intent intent;

                // The order intent comes from AppManager; the extras added below say how to style
                // the screen and which product to load.
                intent = AppManager.getInstance(activity).createOrderIntent();
                intent.putExtra("attr_circle_icon", circleIcon);

                if (addAttrs) {
                    intent.putExtra("attr_icon", catalogEntry.getIcon());
                    intent.putExtra("attr_title", catalogEntry.getTitle());
                }

                if (catalogEntry.getBackgroundColor() != null && !catalogEntry.getBackgroundColor().isEmpty()) {
                    intent.putExtra("attr_background_color", catalogEntry.getBackgroundColor());
                }


                // An id such as "12/7" sends product_id "12" and provider_id 7 as an int. An id
                // such as "12/7;9" sends the provider part as the string provider_ids. An id
                // without a slash goes through whole as product_id.
                if (catalogEntry.getId().contains("/")) {
                    String[] parts = catalogEntry.getId().split("/");
                    intent.putExtra("product_id", parts[0]);

                    if (parts[1].contains(";")) {
                        intent.putExtra("provider_ids", parts[1]);
                    } else {
                        // parseInt throws NumberFormatException on a non-numeric provider part,
                        // and this method doesn't catch it.
                        intent.putExtra("provider_id", Integer.parseInt(parts[1]));
                    }
                } else {
                    intent.putExtra("product_id", catalogEntry.getId());
                }

                // setFlags replaces any flags already on the intent with CLEAR_TOP, so an order
                // screen already in the task is brought back with the screens above it closed.
                activity.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return;
            }
            
            AppManager.getInstance(activity).handleUrl(catalogEntry.getLink());
        }
    }

    /**
     * Builds the overflow dialog from the stored menu JSON, returning early unless the menu has
     * more than five entries.
     */
    private static void showCustomMenuDialog(Activity activity, JSONObject data) throws JSONException {
        View view = View.inflate(activity, R.layout.layout_app_items_menu, null);

        if (data.getJSONArray("menu").length() <= 5) {
            return;
        }
        
        // Default title, replaced by the fifth entry's text when the loop reaches index 4.
        String title = activity.getString(R.string.bottom_menu_label);
        String layoutType;
        
        if (data.has("layout_type")) {
            layoutType = data.getString("layout_type");
        } else {
            layoutType = "grid";
        }
        
        // Grid column count, 3 unless the JSON sets span_count; it is also passed to the adapter
        // along with the layout type.
        int spanCount;
        
        if (data.has("span_count")) {
            spanCount = data.getInt("span_count");
        } else {
            spanCount = 3;
        }
        
        RecyclerView rvMenuItems = view.findViewById(R.id.rvMenuItems);
        
        // Any layout_type other than "list" falls back to a grid.
        if (layoutType.equals("list")) {
            rvMenuItems.setLayoutManager(new LinearLayoutManager(activity));
        } else {
            rvMenuItems.setLayoutManager(new GridLayoutManager(activity, spanCount));
        }

        rvMenuItems.setItemAnimator(new DefaultItemAnimator());
        ItemListAdapter adapter = new ItemListAdapter(layoutType, spanCount, AppManager.getInstance(activity).isDarkMode());
        rvMenuItems.setAdapter(adapter);
        JSONArray menu = data.getJSONArray("menu");
            
        // Index 4 only supplies the title, and indexes 0 to 4 are never added, so an eight-entry
        // menu lists the entries at indexes 5, 6 and 7.
        for (int i = 0; i < menu.length(); i++) {
            if (i == 4) {
                title = menu.getJSONObject(i).getString("text");
            }

            if (i < 5) {
                continue;
            }
            
            adapter.addItem(CatalogEntry.parse(menu.getJSONObject(i)));
        }

        ((TextView) view.findViewById(R.id.tvMenuItemsTitle)).setText(title);
            
        // The title is hidden only when show_title is present and false; a missing key keeps it
        // visible.
        if (data.has("show_title") && !data.getBoolean("show_title")) {
            view.findViewById(R.id.tvMenuItemsTitle).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.tvMenuItemsTitle)).setText(title);
        }
        
        ThemedAlertBuilder builder = new ThemedAlertBuilder(activity);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        
        // Gravity BOTTOM places the dialog at the bottom of the screen.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        
        // The click listener is attached once the dialog is showing; a tap closes the dialog
        // before opening the entry, always with non-circle icons.
        dialog.setOnShowListener(d -> adapter.setOnItemClickListener((position, item) -> {
            dialog.dismiss();
            openItem(activity, false, item);
        }));

        // The transparent window background leaves only the inflated layout visible, without the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
    
    /**
     * Item ids other than the five bar buttons do nothing. Home is started without CLEAR_TOP,
     * unlike the other tabs.
     */
    public static void navigateByMenuItem(Activity activity, MenuItem menuItem) {
        String currentClass = activity.getClass().getName();
        
        if (menuItem.getItemId() == R.id.ibtnNavHome) {
            Intent intent = new Intent(activity, HomeActivity.class);
            
            // Home is first in the bar, so arriving from any other tab slides "right"; starting
            // Home from Home adds no animation.
            if (currentClass.equals(TransactionsActivity.class.getName()) || currentClass.equals(BalanceActivity.class.getName()) || currentClass.equals(FavoritesActivity.class.getName()) || currentClass.equals(AccountActivity.class.getName())) {
                intent.putExtra("animation", "right");
            }

            activity.startActivity(intent);
        } else if (menuItem.getItemId() == R.id.ibtnNavTransactions) {
            Intent intent = new Intent(activity, TransactionsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // Relative to Transactions, only Home lies earlier in the order, so only Home produces
            // "left".
            if (currentClass.equals(HomeActivity.class.getName())) {
                intent.putExtra("animation", "left");
            } else if (currentClass.equals(BalanceActivity.class.getName()) || currentClass.equals(FavoritesActivity.class.getName()) || currentClass.equals(AccountActivity.class.getName())) {
                intent.putExtra("animation", "right");
            }
            
            activity.startActivity(intent);
        } else if (menuItem.getItemId() == R.id.ibtnNavBalance) {
            Intent intent = new Intent(activity, BalanceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            if (currentClass.equals(AccountActivity.class.getName()) || currentClass.equals(FavoritesActivity.class.getName())) {
                intent.putExtra("animation", "right");
            } else if (currentClass.equals(HomeActivity.class.getName()) || currentClass.equals(TransactionsActivity.class.getName())) {
                intent.putExtra("animation", "left");
            }
            
            activity.startActivity(intent);
        } else if (menuItem.getItemId() == R.id.ibtnNavFavorites) {
            Intent intent = new Intent(activity, FavoritesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            if (currentClass.equals(AccountActivity.class.getName())) {
                intent.putExtra("animation", "right");
            } else if (currentClass.equals(HomeActivity.class.getName()) || currentClass.equals(TransactionsActivity.class.getName()) || currentClass.equals(BalanceActivity.class.getName())) {
                intent.putExtra("animation", "left");
            }
            
            activity.startActivity(intent);
        } else if (menuItem.getItemId() == R.id.ibtnNavMore) {
            // The custom menu is kept as a JSON string under "custom_bottom_menu" in the app
            // preferences.
            SharedPreferences prefs = AppManager.getInstance(activity).getPrefs();
            String data = prefs.getString("custom_bottom_menu", null);
            
            if (data != null) {
                try {
                    JSONObject content = new JSONObject(data);
                    
                    // With more than five entries the overflow dialog opens; with five or fewer,
                    // More opens the fifth entry's url.
                    if (content.getJSONArray("menu").length() > 5) {
                        showCustomMenuDialog(activity, content);
                        return;
                    }
                    
                    // getJSONObject(4) throws JSONException when the menu has fewer than five
                    // entries, and so does a missing url; both land in the catch and open Account
                    // instead.
                    AppManager.getInstance(activity).handleUrl(content.getJSONArray("menu").getJSONObject(4).getString("url"));
                } catch (JSONException e) {
                    startAccountWithAnimation(activity, currentClass);
                }
            } else {
                startAccountWithAnimation(activity, currentClass);
            }
        }
    }
    
}
