/*
 * Shows the signed-in user's transactions as tabs, one fragment per status code, all sharing one
 * filter built from the intent extras. The toolbar filter action opens a bottom sheet whose fields
 * write into that filter through text watchers and date pickers. Applying or resetting the filter
 * does not update the fragments in place: it relaunches this activity with the filter values as
 * extras and finishes the current instance. A user with no stored username or token is sent to
 * LoginActivity instead, and the bottom navigation is either shown with an optional
 * server-provided layout or hidden in favour of an up arrow.
 */
package com.w38s;

import app.ui.adapters.TabPagerAdapter;

import app.dialog.ThemedAlertBuilder;

import app.ui.TransactionsFragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import app.config.Transaction;
import app.config.LabelSet;
import app.config.CatalogEntry;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.navigation.BottomMenuNavigator;
import app.navigation.ToastHelper;
import app.navigation.BottomMenuBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsActivity extends ContactPickerActivity {
    /**
     * The five extra keys carry the filter across the relaunch: onCreate reads them into filter,
     * and the apply and reset buttons write them. They are constant strings, which lets
     * FilterTextWatcher switch on them.
     */
    final String extraKey = "s_key";
    final String extraName = "s_name";
    final String extraSid = "s_sid";
    final String extraFromDate = "s_from_date";
    final String extraToDate = "s_to_date";
    BottomNavigationView bottomNav;

    /**
     * Products from prefs; entry i appears at dropdown position i + 1, after the "all" option.
     */
    ArrayList<CatalogEntry> providers;
    /**
     * The five LabelSet slots hold: label the chosen provider id, value the provider text shown,
     * hint the sid, prefix the start date and suffix the end date, with both dates as dd-MM-yyyy
     * strings.
     */
    LabelSet filter;

    /**
     * Turns a dd-MM-yyyy string into epoch milliseconds using the current configuration locale.
     * Unparseable text, including an empty string, leaves the result at 0, which callers read as
     * "no date".
     */
    private long parseDate(String dateTxt) {
        String pattern = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, getResources().getConfiguration().locale);
        long parsedDate = 0;
        try {
            Date date = sdf.parse(dateTxt);
            assert date != null;
            parsedDate = date.getTime();
        } catch (ParseException ignored) { }
        return parsedDate;
    }

    /**
     * Mirrors one sheet field into the filter after each edit; key picks which LabelSet slot
     * receives the text.
     */
    class FilterTextWatcher implements TextWatcher {
        String key;
        FilterTextWatcher(String key) {
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            switch (key) {
                default: break;
                case extraName:
                    // Picking the localized "all" entry stores an empty value, the same as having
                    // no provider filter.
                    if (s.toString().equals(getResources().getString(R.string.allOption))) {
                        filter.setValue("");
                    } else {
                        filter.setValue(s.toString());
                    }
                    break;
                case extraSid: filter.setHint(s.toString()); break;
                case extraFromDate: filter.setPrefix(s.toString()); break;
                case extraToDate: filter.setSuffix(s.toString()); break;
            }
        }
    }

    /**
     * Opens a calendar dialog for one date field and writes the picked day back into that field as
     * dd-MM-yyyy. The label decides whether the field is treated as the start or the end date.
     */
    class DateFieldClickListener implements View.OnClickListener {
        TextInputEditText input;
        String label;

        DateFieldClickListener(TextInputEditText input, String label) {
            this.input = input;
            this.label = label;
        }

        @Override
        public void onClick(View v) {
            // Clearing the field also reaches the filter through the FilterTextWatcher attached in
            // showFilterSheet, so the matching prefix or suffix is emptied. It stays empty if the
            // dialog is closed without picking a day.
            input.setText("");
            CalendarView cv = new CalendarView(context);
            // Days after today cannot be picked.
            cv.setMaxDate(Calendar.getInstance().getTimeInMillis());

            // The start and end cases are told apart only by comparing label with the start-title
            // string, so callers must pass exactly these resource strings.
            if (label.equals(getResources().getString(R.string.dateStartTitle))) {
                if (!filter.getPrefix().isEmpty()) {
                    long defaultDate = parseDate(filter.getPrefix());
                    if (defaultDate != 0) {
                        cv.setDate(defaultDate);
                    }
                }
            } else {
                // the end date may not lie before the chosen start date
                long startDate = parseDate(filter.getPrefix());
                // An empty or unparseable start date yields 0, and then no lower bound is set.
                if (startDate != 0) {
                    cv.setMinDate(startDate);
                }
                if (!filter.getSuffix().isEmpty()) {
                    long defaultDate = parseDate(filter.getSuffix());
                    if (defaultDate != 0) {
                        cv.setDate(defaultDate);
                    }
                }
            }

            Dialog dialog = new ThemedAlertBuilder(context)
                    .setTitle(label)
                    .setView(cv).create();
            // The change listener is attached once the dialog is shown. Picking a day writes the
            // text, which in turn updates the filter through the watcher, and then closes the
            // dialog.
            dialog.setOnShowListener((d) -> cv.setOnDateChangeListener((calendarView, year, month, dayOfMonth) -> {
                String day = String.valueOf(dayOfMonth);
                if (day.length() == 1) {
                    day = "0" + day;
                }
                // CalendarView months are zero-based, so month 2 becomes "03". With day 5 the text
                // starts "05-03-" and then the four-digit year.
                String m = String.valueOf(month + 1);
                if (m.length() == 1) {
                    m = "0" + m;
                }
                String y = String.valueOf(year);

                String date = day + "-" + m + "-" + y;
                input.setText(date);
                d.dismiss();
            }));
            dialog.show();
        }
    }

    /**
     * Builds and shows the filter bottom sheet. Everything that depends on the shown dialog is
     * wired in its show listener: it prefills the fields from filter, fills the provider dropdown,
     * attaches the date pickers and the apply/reset buttons, and finally the text watchers.
     */
    private void showFilterSheet() {
        View sv = View.inflate(context, R.layout.single_linear, null);
        TextView tvTitle = sv.findViewById(R.id.titleTxt);
        tvTitle.setText(R.string.filter);
        AutoCompleteTextView actvProviders = sv.findViewById(R.id.filterType);
        TextInputEditText etSid = sv.findViewById(R.id.filterSid);
        TextInputEditText etFrmDt = sv.findViewById(R.id.filterDateStart);
        TextInputEditText etToDt = sv.findViewById(R.id.filterDateEnd);

        BottomSheetDialog sheetDialog = new BottomSheetDialog(context);
        sheetDialog.setContentView(sv);
        sheetDialog.setOnShowListener(d -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) d).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // Setting the peek height to the content height makes the sheet open at its full
                // height instead of partly collapsed.
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(sv.getHeight());
            }
            // The TextInputLayout is the sid field's grandparent; its end icon opens the contact
            // picker, and the picked number is written into the sid field.
            TextInputLayout tilSidSearchBtn = (TextInputLayout) etSid.getParent().getParent();
            tilSidSearchBtn.setEndIconOnClickListener((v4) -> openPickerFor(etSid, (number, name, photo) -> {
                setTextKeepCursor(etSid, number);
            }));

            // The fields are filled before the watchers are added at the end of this listener, so
            // this prefill does not pass through FilterTextWatcher.
            actvProviders.setText(filter.getValue());
            etSid.setText(filter.getHint());
            etFrmDt.setText(filter.getPrefix());
            etToDt.setText(filter.getSuffix());

            if (!providers.isEmpty()) {
                // Slot 0 is the "all" entry, so the array holds one more item than providers.
                String[] items = new String[providers.size() + 1];
                items[0] = getString(R.string.allOption);
                for (int i = 0; i < providers.size(); i++) {
                    items[i + 1] = providers.get(i).getTitle();
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
                actvProviders.setAdapter(adapter);
                // The dropdown position is shifted by one to find the product: position 0 clears
                // the label, and position 2 stores the id of providers.get(1).
                actvProviders.setOnItemClickListener((p, v1, position, id) -> {
                    if (position == 0) {
                        filter.setLabel("");
                    } else {
                        filter.setLabel(providers.get(position - 1).getId());
                    }
                });
            } else {
                // With no products, the whole provider row (three parents up from the input) is
                // hidden, and the label keeps whatever value the intent carried.
                LinearLayout containerProvider = (LinearLayout) actvProviders.getParent().getParent().getParent();
                containerProvider.setVisibility(View.GONE);
            }

            etFrmDt.setOnClickListener(new DateFieldClickListener(etFrmDt, getResources().getString(R.string.dateStartTitle)));
            etToDt.setOnClickListener(new DateFieldClickListener(etToDt, getResources().getString(R.string.dateEndTitle)));

            // the filter is applied by relaunching this activity with the values as extras
            View btnApplyFilter = sv.findViewById(R.id.apply_filter);
            // getIntent() is reused, so any other extras it carried survive the relaunch. The
            // sheet is dismissed before this activity finishes.
            btnApplyFilter.setOnClickListener((v1) -> {
                d.dismiss();
                Intent it = getIntent();
                it.putExtra("animation", "");
                it.putExtra(extraKey, filter.getLabel());
                it.putExtra(extraName, filter.getValue());
                it.putExtra(extraSid, filter.getHint());
                it.putExtra(extraFromDate, filter.getPrefix());
                it.putExtra(extraToDate, filter.getSuffix());

                startActivity(it);
                finish();
            });
            View btnResetFilter = sv.findViewById(R.id.reset_filter);
            // Reset relaunches the same way, but with every filter extra set to an empty string.
            btnResetFilter.setOnClickListener((v1) -> {
                d.dismiss();
                Intent it = getIntent();
                it.putExtra("animation", "");
                it.putExtra(extraKey, "");
                it.putExtra(extraName, "");
                it.putExtra(extraSid, "");
                it.putExtra(extraFromDate, "");
                it.putExtra(extraToDate, "");
                startActivity(it);
                finish();
            });

            // Added last, so from here on every text change, including a provider pick or a date
            // chosen in the calendar, updates filter.
            actvProviders.addTextChangedListener(new FilterTextWatcher(extraName));
            etSid.addTextChangedListener(new FilterTextWatcher(extraSid));
            etFrmDt.addTextChangedListener(new FilterTextWatcher(extraFromDate));
            etToDt.addTextChangedListener(new FilterTextWatcher(extraToDate));
        });

        sheetDialog.show();
    }

    public void menuClickListener(MenuItem item) {
        // Menu clicks are handed to BottomMenuNavigator together with this activity.
        BottomMenuNavigator.navigateByMenuItem(this, item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);

        // Back closes this screen without a transition animation.
        getOnBackPressedDispatcher().addCallback(
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        overridePendingTransition(0, 0);
                        finish();
                    }
                });

        // A missing username or token means no session. The activity finishes and opens login, and
        // none of the views or the filter below are set up.
        if (prefs.getUsername().isEmpty() || prefs.getToken().isEmpty()) {
            finish();
            Intent itn = new Intent(this, LoginActivity.class);
            startActivity(itn);
        } else {
            overridePendingTransition(0, 0);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // The filter is rebuilt from the extras written by the filter sheet. On a first launch
            // these extras are absent, and getStringExtra returns null.
            providers = prefs.getProducts();
            filter = new LabelSet();
            filter.setLabel(getIntent().getStringExtra(extraKey));
            filter.setValue(getIntent().getStringExtra(extraName));
            filter.setHint(getIntent().getStringExtra(extraSid));
            filter.setPrefix(getIntent().getStringExtra(extraFromDate));
            filter.setSuffix(getIntent().getStringExtra(extraToDate));

            bottomNav = findViewById(R.id.bottom_navigation);
            // The hide_bottom_menu config value chooses between a visible bottom navigation and an
            // up arrow in the toolbar.
            boolean shouldHide = (boolean) prefs.getConfigValue("hide_bottom_menu", false);
            if (!shouldHide) {
                Menu menu = bottomNav.getMenu();
                MenuItem itemMenu = menu.findItem(R.id.ibtnNavTransactions);
                itemMenu.setChecked(true);

                // A menu cached by handleBottomMenuResponse is applied on start; malformed JSON is
                // ignored and the default menu stays.
                String customMenuJson = prefs.getPrefs().getString("custom_bottom_menu", null);
                if (customMenuJson != null) {
                    try {
                        JSONObject serverResponse = new JSONObject(prefs.getPrefs().getString("custom_bottom_menu", "{}"));
                        BottomMenuBuilder.apply(context, bottomNav, serverResponse);
                    } catch (JSONException ignored) {}
                }

                // Titles are made bold after any custom menu is applied, so they also cover the
                // items the custom menu provides.
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    applyBoldTitle(item);
                }
            } else {
                // Without the bottom bar, the toolbar arrow goes through the back dispatcher and
                // so takes the same no-animation finish. The padding reserved for the bar is
                // removed.
                toolbar.setNavigationOnClickListener((v) -> getOnBackPressedDispatcher().onBackPressed());
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                View main = findViewById(R.id.main);
                main.setPadding(0, 0, 0, 0);
                bottomNav.setVisibility(View.GONE);
            }

            ViewPager2 viewPager = findViewById(R.id.vp_transaction);
            TabLayout tabLayout = findViewById(R.id.tl_transaction);

            TabPagerAdapter adapter = new TabPagerAdapter(this);
            // Each tab is a TransactionsFragment for one status code sharing the same filter; only
            // the first ("all") tab gets true as its last argument.
            adapter.addFragment(TransactionsFragment.newInstance("all", filter, true), getString(R.string.all));
            adapter.addFragment(TransactionsFragment.newInstance("ok",filter, false), getString(R.string.success));
            adapter.addFragment(TransactionsFragment.newInstance("ip",filter, false), getString(R.string.inProgress));

            // For one configured host the refund tab is skipped, which leaves four tabs and moves
            // "failed" from index 4 to index 3.
            boolean hideRefundTab = prefs.getHost2().equals("alpha-shop.example");
            if (!hideRefundTab) {
                adapter.addFragment(TransactionsFragment.newInstance("wp",filter, false), getString(R.string.refund));
            }
            adapter.addFragment(TransactionsFragment.newInstance("cl",filter, false), getString(R.string.failed));
            // Keeps one page on each side of the current page alive.
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(adapter);

            // Tab titles come from the adapter in the order the fragments were added, and each tab
            // gets the badge layout as its custom view.
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                tab.setText(adapter.getTitle(position));
                tab.setCustomView(R.layout.shadow_badge);
            }).attach();
        }
    }

    /**
     * Adds the filter action and, where allowed, a product-image toggle. Both toggle items restart
     * this activity so the list is drawn again with the new setting.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem miSearch = menu.add(R.string.filter);
        miSearch.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        View actionViewFilter = View.inflate(context, R.layout.actionbar_filter, null);
        View tvBadge = actionViewFilter.findViewById(R.id.count_badge);
        // The badge appears when any of value, sid, start or end date is set; the label is not
        // checked, but picking a provider also sets value.
        if (filter.getValue().isEmpty() && filter.getHint().isEmpty() &&
                filter.getPrefix().isEmpty() && filter.getSuffix().isEmpty()) {
            tvBadge.setVisibility(View.GONE);
        }
        miSearch.setActionView(actionViewFilter);
        actionViewFilter.setOnClickListener(v -> showFilterSheet());

        // The toggle appears only if the button is enabled; its title and action follow the
        // current setting, so it always flips that setting.
        if (prefs.shouldShowProductImageButton()) {
            if (prefs.shouldShowProductImage()) {
                MenuItem toggle = menu.add(getString(R.string.hideProductImage));
                toggle.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                toggle.setOnMenuItemClickListener(v -> {
                    prefs.setShowProductImage(false);
                    ToastHelper.make(context, getString(R.string.imgProductIsHidden), 0, ToastHelper.INFO).show();
                    Intent it = getIntent();
                    it.putExtra("animation", "");
                    startActivity(it);
                    finish();
                    return true;
                });
            } else {
                MenuItem toggle = menu.add(getString(R.string.showProductImage));
                toggle.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                toggle.setOnMenuItemClickListener(v -> {
                    prefs.setShowProductImage(true);
                    ToastHelper.make(context, getString(R.string.imgProductRecovered), 0, ToastHelper.INFO).show();
                    Intent it = getIntent();
                    it.putExtra("animation", "");
                    startActivity(it);
                    finish();
                    return true;
                });
            }
        }
        return true;
    }

    /**
     * Handles a server response for the bottom menu. When success is true and bottom_menu reports
     * success, its results are cached for later launches and applied at once. When success is true
     * but bottom_menu is missing or unsuccessful, the cache is cleared. A false outer success or
     * malformed JSON changes nothing.
     */
    public void handleBottomMenuResponse(String res) {
        try {
            JSONObject serverResponse = new JSONObject(res);
            boolean success = serverResponse.getBoolean("success");
            if (success) {
                if (serverResponse.has("bottom_menu") && serverResponse.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject r = serverResponse.getJSONObject("bottom_menu").getJSONObject("results");
                    prefs.getPrefs().edit().putString("custom_bottom_menu", r.toString()).apply();
                    BottomMenuBuilder.apply(context, bottomNav, r);
                } else {
                    prefs.getPrefs().edit().remove("custom_bottom_menu").apply();
                }
            }
        } catch (JSONException ignored) {}
    }

    /**
     * Opens the detail screen for one transaction, passing only its id and starting from the
     * clicked view's context.
     */
    public void showTransactionDetail(View v, Transaction trx) {
        Intent itn = new Intent(v.getContext(), TransactionDetailsActivity.class);
        itn.putExtra("id", trx.getId());
        v.getContext().startActivity(itn);
    }
}
