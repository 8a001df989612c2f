/*
 * Asks the user to confirm logout. On yes it clears the stored session: tokens, PIN and cached
 * profile preferences through AppManager, then all rows of three local database tables, and
 * finally restarts at LoginActivity. On no, the dialog simply closes and nothing is cleared.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import app.config.AppManager;

import app.navigation.AddressDatabaseHelper;

import com.w38s.LoginActivity;
import com.w38s.R;

import org.json.JSONArray;

/**
 * Declared abstract and holding only a static method, so it is used without an instance.
 */
public abstract class LogoutHelper {
    public static void showLogoutConfirm(Context context) {
        new ThemedAlertBuilder(context)
                .setTitle(context.getResources().getString(R.string.profile_item_logout))
                .setMessage(context.getResources().getString(R.string.logout_confirmation))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    dialog.dismiss();

                    AppManager manager = AppManager.getInstance(context);
                    manager.setToken("");
                    manager.setPinApp("");
                    manager.setFcmToken("");
                    // apply writes the removals asynchronously, so the login screen may start
                    // before they reach disk, while in-memory reads already see them.
                    manager.getPrefs().edit().remove("balance_str")
                            .remove("user_name")
                            .remove("user_email")
                            .remove("last_numbers")
                            .remove("app_theme_id")
                            .apply();
                    manager.setRegional(new JSONArray());

                    AddressDatabaseHelper databaseHelper = new AddressDatabaseHelper(context);
                    SQLiteDatabase database = databaseHelper.getReadableDatabase();
                    // A null where clause deletes all rows; the table itself is kept.
                    database.delete("favorites", null, null);
                    database.delete("shipping_address", null, null);
                    database.delete("favorite_contacts", null, null);
                    database.close();

                    Intent intent = new Intent(context, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK drops every existing activity in the task, so back
                    // cannot return to a logged-in screen. NEW_TASK also lets a non-activity
                    // context start it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
