/*
 * Screen that lists saved shipping addresses from the shipping_address table and lets the user
 * add, remove and clear them. onCreate loads the rows newest first into AddressAdapter; if the
 * table is empty, it shows the empty view and leaves addressAdapter null. After a save, the add
 * dialog either appends the new address to the adapter or restarts the activity so the list gets
 * built. Single removals come from the popup menu or from a swipe; both take the row out of the
 * adapter at once and use pendingDeleteId to delete it from the database only after the undo
 * snackbar closes.
 */
package com.w38s;

import app.dialog.ThemedAlertBuilder;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.Address2;
import app.config.PageInfo;
import app.config.Province;

import app.navigation.AddressDatabaseHelper;
import app.navigation.ToastHelper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public class ShippingAddressActivity extends BaseActivity {
    /**
     * Null when onCreate found the table empty; in that case the save handler restarts the
     * activity instead of adding to the list.
     */
    AddressAdapter addressAdapter;
    /**
     * Set only when an item is picked from a dropdown; picking a province resets cityIndex to 0.
     * Save uses it to look up ids, so text typed without picking keeps the previous value, which
     * starts at 0.
     */
    private int cityIndex;
    /**
     * Follows the same picking rule as cityIndex: it is set only from the province dropdown,
     * starts at 0, and selects which province's id and city list the save handler uses.
     */
    private int provinceIndex;

	// id of the removed address that is deleted from the database once its snackbar is dismissed; 0 when undone
	int pendingDeleteId;

    /**
     * Builds and shows the bottom-sheet form for a new address. The province and city fields are
     * autocomplete dropdowns fed from prefs.getRegional(). Save checks every field, writes a row,
     * then updates the list or restarts the screen.
     */
    private void showAddAddressDialog() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        View addAddressDialog = View.inflate(context, R.layout.add_address_dialog, null);
        TextInputEditText receiverName = addAddressDialog.findViewById(R.id.receiver_name);
        TextInputEditText receiverPhone = addAddressDialog.findViewById(R.id.receiver_phone);
        AutoCompleteTextView autoProvince = addAddressDialog.findViewById(R.id.auto_province);
        AutoCompleteTextView autoCity = addAddressDialog.findViewById(R.id.auto_city);
        TextInputEditText postalCode = addAddressDialog.findViewById(R.id.postal_code);
        TextInputEditText shippingAddress = addAddressDialog.findViewById(R.id.shipping_address);
        // Names are added in list order, so position i in the unfiltered dropdown is
        // provinces.get(i).
        List<Province> provinces = prefs.getRegional();
        List<String> provinceNames = new ArrayList<>();
        // Shared with the province listener, which refills it each time a province is chosen.
        List<String> cityNames = new ArrayList<>();
        for (int i = 0; i < provinces.size(); i++) {
            provinceNames.add(provinces.get(i).getName());
        }
        autoProvince.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, provinceNames));
        autoProvince.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, view, position, id) -> {
            // Choosing a province clears the city and postal code, because a city picked under
            // another province no longer fits.
            autoCity.setText("");
            postalCode.setText("");
            cityNames.clear();
            Province province = provinces.get(position);
            provinceIndex = position;
            cityIndex = 0;
            List<PageInfo> cities = province.getCities();
            for (int i2 = 0; i2 < cities.size(); i2++) {
                // City labels come from getCursor() on each PageInfo; save later reads getPage()
                // at the same index as city_id.
                cityNames.add(cities.get(i2).getCursor());
            }
            // A fresh adapter is set each time, so the city dropdown shows only the chosen
            // province's cities.
            autoCity.setAdapter(new ArrayAdapter(this.context, android.R.layout.simple_spinner_dropdown_item, cityNames));
        });
        autoCity.setOnItemClickListener((parent, view, position, id) -> {
            cityIndex = position;
            // The postal code is cleared on a new city pick, so a code typed for the previous city
            // is not kept.
            postalCode.setText("");
        });
        addAddressDialog.findViewById(R.id.save_btn).setOnClickListener((view) -> {
            // Every check runs even after one fails, so all invalid fields show their errors
            // together.
            boolean hasError = false;
            Editable name = receiverName.getText();
            Editable phone = receiverPhone.getText();
            String province = autoProvince.getText().toString();
            String city = autoCity.getText().toString();
            Editable pcode = postalCode.getText();
            Editable addr = shippingAddress.getText();
            // Errors are set on the TextInputLayout two parents up from each edit text, which is
            // the level that draws the message under the field.
            if (name == null || name.length() == 0) {
                ((TextInputLayout) receiverName.getParent().getParent()).setError(getString(R.string.err_name_is_required));
                hasError = true;
            }
            if (phone == null || phone.length() == 0) {
                ((TextInputLayout) receiverPhone.getParent().getParent()).setError(getString(R.string.err_phone_no_is_required));
                hasError = true;
            }
            if (province.isEmpty()) {
                ((TextInputLayout) autoProvince.getParent().getParent()).setError(getString(R.string.err_province_is_required));
                hasError = true;
            }
            if (city.isEmpty()) {
                ((TextInputLayout) autoCity.getParent().getParent()).setError(getString(R.string.err_city_is_required));
                hasError = true;
            }
            // The postal code must be exactly 5 characters, so '1234' and '123456' both fail.
            if (pcode == null || pcode.length() != 5) {
                ((TextInputLayout) postalCode.getParent().getParent()).setError(getString(R.string.err_postal_code_invalid));
                hasError = true;
            }
            if (addr == null || addr.length() == 0) {
                ((TextInputLayout) shippingAddress.getParent().getParent()).setError(getString(R.string.err_shipping_address_is_required));
                hasError = true;
            }
            if (!hasError) {
                // Keeps only digits and dots; for example, '+62 812-3456' becomes '628123456'.
                String phoneStr = phone.toString().replaceAll("[^\\d.]", "");
                ContentValues cv = new ContentValues();
                cv.put("name", name.toString());
                cv.put("phone", phoneStr);
                // Province and city ids are looked up through provinceIndex and cityIndex (city_id
                // is that city's getPage()), while the names stored beside them are the typed
                // field text.
                cv.put("province_id", provinces.get(provinceIndex).getId());
                cv.put("province", province);
                cv.put("city_id", provinces.get(provinceIndex).getCities().get(cityIndex).getPage());
                cv.put("city", city);
                cv.put("postal_code", pcode.toString());
                cv.put("address", addr.toString());

				long addrId;
                // The helper closes when the block ends; insert returns the new row id, which
                // becomes the id of the in-memory Address2.
                try (AddressDatabaseHelper databaseHelper = new AddressDatabaseHelper(context)) {
                    SQLiteDatabase db = databaseHelper.getReadableDatabase();
                    addrId = db.insert("shipping_address", null, cv);
                }
                ToastHelper.make(context, getString(R.string.address_successfully_saved),
						Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                // With a live adapter, the new address is built from the same ContentValues and
                // appended, so the list and the table hold the same values without a reload.
                if (addressAdapter != null) {
                    Address2 address2 = new Address2();
					address2.setId((int) addrId);
                    address2.setName(cv.getAsString("name"));
                    address2.setPhone(cv.getAsString("phone"));
                    address2.setProvinceId(cv.getAsInteger("province_id"));
                    address2.setProvince(cv.getAsString("province"));
                    address2.setCityId(cv.getAsInteger("city_id"));
                    address2.setCity(cv.getAsString("city"));
                    address2.setPostalCode(cv.getAsString("postal_code"));
                    address2.setAddress(cv.getAsString("address"));
                    addressAdapter.addItem(address2);
                } else {
                    // No adapter means the list was never built because the table was empty.
                    // Restarting rebuilds it from the database, and add=false stops the new
                    // instance from reopening this dialog.
                    startActivity(getIntent().putExtra("add", false));
                    finish();
                }
                bottomSheetDialog.dismiss();
            }
        });
        bottomSheetDialog.setContentView(addAddressDialog);
        // On show, the peek height is set to the form's measured height so the sheet opens with
        // the whole form visible; the close button is wired here as well.
        bottomSheetDialog.setOnShowListener(dialog -> {
            BottomSheetDialog dialog2 = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = dialog2.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior
                        .from(bottomSheet)
                        .setPeekHeight(addAddressDialog.getHeight());
            }
			addAddressDialog.findViewById(R.id.close_modal).setOnClickListener(v -> dialog2.dismiss());
        });
        bottomSheetDialog.show();
    }

    private void setupSwipeToDelete(RecyclerView rv) {
        // 0 turns off dragging, and 12 is ItemTouchHelper.LEFT | RIGHT (4 | 8), so rows can be
        // swiped either way.
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this, 0, 12);
        new ItemTouchHelper(swipeToDeleteCallback).attachToRecyclerView(rv);
    }

    /**
     * Asks before emptying the table, then restarts the activity so onCreate finds no rows and
     * shows the empty view; no undo is offered.
     */
    private void confirmClearAll() {
        new ThemedAlertBuilder(context)
				.setTitle(R.string.clear_all)
				.setMessage(getString(R.string.are_you_sure_you_want_to_delete_all_items))
				.setPositiveButton(R.string.delete, (x, y) -> {
                    try (AddressDatabaseHelper databaseHelper = new AddressDatabaseHelper(context)) {
                        SQLiteDatabase db = databaseHelper.getReadableDatabase();
						db.delete("shipping_address", null, null);
                    }
					ToastHelper.make(context, getString(R.string.address_deleted),
							Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
				startActivity(getIntent());
				finish();
				})
				.setNegativeButton(R.string.cancel, (x, y) -> { })
                .show();
    }

    private void showInfoDialog() {
		new ThemedAlertBuilder(context)
				.setTitle(R.string.delete_address)
				.setMessage(getString(R.string.drag_left_to_delete_address))
				.setPositiveButton(R.string.ok, (x, y) -> { })
				.show();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_shipping_address);
        setSupportActionBar(findViewById(R.id.color_toolbar));
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });
        // One helper covers the initial count and the list load. The add button handler opens its
        // own helper because it runs later, after this block has closed.
        try (AddressDatabaseHelper databaseHelper = new AddressDatabaseHelper(context)) {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();

			FloatingActionButton newAddress = findViewById(R.id.add_address);
            newAddress.setColorFilter(Color.WHITE);
            newAddress.setOnClickListener(view -> {
				try (AddressDatabaseHelper dbHelper = new AddressDatabaseHelper(context)) {
                    SQLiteDatabase db1 = dbHelper.getReadableDatabase();
					// The count is taken on each tap, so deletes made since the screen opened are
					// included: at 50 rows the dialog is refused, and at 49 it opens.
					long k = DatabaseUtils.queryNumEntries(db1, "shipping_address");
					final int MAX = 50;
                    if (k >= MAX) {
                        // The string resource holds a {MAX} placeholder, which is replaced with
                        // the limit.
                        String warning = getString(R.string.max_addresses_reached).replace("{MAX}", String.valueOf(MAX));
                        ToastHelper.make(context, warning,
								Toast.LENGTH_SHORT, ToastHelper.WARNING).show();
                    } else {
                        showAddAddressDialog();
                    }
				}
            });

			// With no rows, the RecyclerView gets no adapter and addressAdapter stays null.
			if (DatabaseUtils.queryNumEntries(db, "shipping_address") == 0) {
                findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            } else {
				RecyclerView rv = findViewById(R.id.address_rv);
				rv.setLayoutManager(new LinearLayoutManager(this));
				rv.setItemAnimator(new DefaultItemAnimator());
				AddressAdapter adapter = new AddressAdapter();
				rv.setAdapter(adapter);
				addressAdapter = adapter;
				setupSwipeToDelete(rv);

				// Loads newest first by id. addItem appends, so addresses saved later in this
				// session appear at the bottom until the screen is reloaded.
				String sql = "select * from shipping_address order by id desc";
				Cursor cursor = db.rawQuery(sql, null);
				int entries = cursor.getCount();
				// The cursor starts on the first row and moves forward once per pass, reading
				// exactly getCount() rows.
				cursor.moveToFirst();
				for (int i = 0; i < entries; i++) {
					Address2 address = new Address2();
					address.setId(cursor.getInt(cursor.getColumnIndex("id")));
					address.setName(cursor.getString(cursor.getColumnIndex("name")));
					address.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
					address.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
					address.setProvince(cursor.getString(cursor.getColumnIndex("province")));
					address.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
					address.setCity(cursor.getString(cursor.getColumnIndex("city")));
					address.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
					address.setAddress(cursor.getString(cursor.getColumnIndex("address")));
					adapter.addItem(address);
					cursor.moveToNext();
				}
				cursor.close();
            }
        }
        // The add extra lets a caller open the form straight away; it runs after the list setup,
        // so when rows exist a save finds addressAdapter already set.
        if (getIntent().getBooleanExtra("add", false)) {
            showAddAddressDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items go in the overflow menu; the second only opens a hint dialog about deleting.
        MenuItem delete = menu.add(R.string.clear_all);
		delete.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		delete.setOnMenuItemClickListener(item -> {
			confirmClearAll();
			return true;
		});
		MenuItem info = menu.add(R.string.delete_address);
		info.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		info.setIcon(R.drawable.ic_info);
		info.setOnMenuItemClickListener(item -> {
			showInfoDialog();
			return true;
		});
		return super.onCreateOptionsMenu(menu);
    }

    /**
     * Holds the displayed addresses in items; positions in items are the adapter positions the
     * swipe and menu handlers read.
     */
    class AddressAdapter extends RecyclerView.Adapter {

		// the enclosing activity, used by the item menu listeners
		final ShippingAddressActivity activity = ShippingAddressActivity.this;

		ArrayList<Address2> items = new ArrayList();

		public void addItem(Address2 item) {
			items.add(item);
			// The new item is last, so its position is the new size minus 1; for example, a fourth
			// address lands at position 3.
			notifyItemInserted(getItemCount() - 1);
		}
		public Address2 getItem(int position) {
			return items.get(position);
		}
        /**
         * Shows the name and phone and joins the rest as 'Province, City, Address 12345'. A new
         * menu listener is made on every bind, so it holds this holder and the address now at this
         * position.
         */
        public void bindItem(AddressViewHolder holder, int position) {
			Address2 item = items.get(position);
			holder.nameView.setText(item.getName());
			holder.phoneView.setText(item.getPhone());
			String address = item.getProvince()
					+ ", " + item.getCity()
					+ ", " + item.getAddress()
					+ " " + item.getPostalCode();
			holder.addressView.setText(address);
			holder.menuButton.setOnClickListener(new ItemMenuClickListener(this, holder, item));
		}

        @NonNull
        @Override
        public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.address_item, parent, false);
            return new AddressViewHolder(v);
        }

        /**
         * Removes the row from the list at once; the database row is deleted later by an undo
         * callback. The range change rebinds the rows after the removed one.
         */
        public void removeItem(int position) {
            items.remove(position);
            notifyItemRemoved(position);
			notifyItemRangeChanged(position, items.size());
        }

        /**
         * Used by Undo to put an address back at the position it was removed from.
         */
        public void insertItem(int position, Address2 address) {
            items.add(position, address);
            notifyItemInserted(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates AddressViewHolder.
            bindItem((AddressViewHolder) holder, position);
        }

        /**
         * Caches the row's views, looked up once from address_item.
         */
        class AddressViewHolder extends RecyclerView.ViewHolder {
			private final TextView nameView;
			private final TextView phoneView;
			private final TextView addressView;
            private final ImageButton menuButton;

            AddressViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.name_view);
                phoneView = view.findViewById(R.id.phone_view);
                addressView = view.findViewById(R.id.address_view);
                menuButton = view.findViewById(R.id.menu_button);
            }
        }
    }

}
