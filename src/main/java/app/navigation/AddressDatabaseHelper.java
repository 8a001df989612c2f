/*
 * Opens the local SQLite file w38s.db at version 1 and creates its three tables the first time the
 * file is opened. onUpgrade does nothing, so raising the version leaves the existing tables
 * unchanged.
 */
package app.navigation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: favourite vouchers, saved shipping addresses and favourite contacts.
 * Logout clears all three tables.
 */
public class AddressDatabaseHelper extends SQLiteOpenHelper {

    public AddressDatabaseHelper(Context context) {
        // A null cursor factory means the platform default cursors are used.
        super(context, "w38s.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file does not exist yet, so a schema change here
        // does not reach an existing install.
        db.execSQL("create table favorites (id integer primary key autoincrement, product_id text,"
                + " provider_id integer, voucher_id integer, last_order integer)");
        db.execSQL("create table shipping_address (id integer primary key autoincrement, name text,"
                + " phone text, province_id integer, province text, city_id integer, city text,"
                + " postal_code text, address text)");
        db.execSQL("create table favorite_contacts (id integer primary key autoincrement, name text,"
                + " phone text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
