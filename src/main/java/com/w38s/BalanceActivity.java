/*
 * Shows the signed-in user's balance, a three-tab balance history filtered by an optional date
 * range, and a bottom-sheet form for sending balance to another user; without a stored username
 * and token it closes and opens LoginActivity instead. The filter lives in dateRange, whose key is
 * the from date and value the to date, both as dd-MM-yyyy text. It is seeded from intent extras,
 * edited through DatePickerClickListener writing into fields whose DateRangeWatcher copies the
 * text back, and applied by relaunching this activity with new extras. Transfers go through
 * sendTransfer, either directly with the account password or, when PIN transactions are on,
 * through PinInputDialog and PinConfirmCallback. A successful transfer and every filter change
 * reload the screen by restarting the current intent and finishing.
 */
package com.w38s;

import app.ui.adapters.TabPagerAdapter;
import app.config.KeyValue;
import app.dialog.ErrorDialogs;
import app.dialog.PinInputDialog;
import app.dialog.ThemedAlertBuilder;
import app.ui.BalanceHistoryFragment;
import app.loading.LoadingDialog;
import app.navigation.BottomMenuBuilder;
import app.navigation.BottomMenuNavigator;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends ContactPickerActivity {

    /**
     * Intent extra names for the two filter bounds; because they are final and initialised with
     * constants, they can also serve as case labels in DateRangeWatcher.
     */
    final String fromDateKey = "s_from_date", toDateKey = "s_to_date";
    BottomNavigationView bottomNav;
    /**
     * Shared filter state read by the options menu and the date pickers and handed to the history
     * fragments; it is created in onCreate, so code that touches it must run after that.
     */
    KeyValue dateRange;
    /**
     * Built on the first transfer and reused for later ones.
     */
    LoadingDialog loadingDialog;

    /**
     * Converts dd-MM-yyyy text to epoch milliseconds at local midnight, using the device locale;
     * text that fails to parse, including an empty string, yields 0, which every caller here
     * treats as no date.
     */
    private long parseDate(String date) {
        DateFormat format = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        try {
            Date d = format.parse(date);
            Objects.requireNonNull(d);
            return d.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Posts a send-balance request with the given fields. The two callers send either a password
     * with an empty PIN or a PIN with an empty password, and the amount must already be digits
     * only.
     */
    final void sendTransfer(String receiver, String amount, String note, String userPassword, String pin) {

        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog
                    .LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.loading_send))
                    .setCancelable(false)
                    .build();
        }

        // The check keeps an already visible dialog from being shown again.
        if (!loadingDialog.isShowing()) loadingDialog.show();

        // Base parameters come from appManager, and the transfer fields plus submit=send are added
        // on top of them.
        Map<String, String> params = appManager.buildRequestParams();
        params.put("receiver", receiver);
        params.put("amount", amount);
        params.put("note", note);
        params.put("user_password", userPassword);
        params.put("pin", pin);
        params.put("submit", "send");

        new HttpRequester(this)
                .request(appManager.buildApiUrl("send-balance"), params, new HttpRequester.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // Dismissed first on both paths so the dialog is gone before a relaunch or
                        // an error dialog.
                        loadingDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean("success")) {
                                ToastHelper.make(
                                        context, jsonObject.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS
                                ).show();
                                // Relaunches the same intent, which still carries its date filter
                                // extras, so the balance and history reload with the same filter.
                                startActivity(getIntent().putExtra("animation", ""));
                                finish();
                            } else {
                                ErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            // A response that is not valid JSON or lacks success or message is
                            // shown as an error with the parser's message.
                            ErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        loadingDialog.dismiss();
                        ErrorDialogs.showErrorDialog(context, error, false);
                    }
                });
    }

    /**
     * Builds and shows the transfer form. Checks run on each submit tap: a receiver of at least 4
     * characters, a formatted amount of at least 3 characters and, only while the password field
     * is visible, a password of at least 6. Every failing check reports its own error, and nothing
     * is sent if any check fails.
     */
    private void showTransferSheet() {
        View v = View.inflate(context, R.layout.form_send_balance, null);
        ((TextView)v.findViewById(R.id.form_title)).setText(R.string.send_balance);
        TextInputEditText receiver = v.findViewById(R.id.send_balance_receiver);
        TextInputEditText note = v.findViewById(R.id.send_balance_note);
        TextInputEditText userPassword = v.findViewById(R.id.send_balance_user_password);
        // Each layout is reached two parents up from its edit text, so this depends on how the
        // form layout nests them.
        TextInputLayout userPasswordHolder = (TextInputLayout)
                userPassword.getParent().getParent();
        TextInputLayout rLayout = (TextInputLayout) receiver.getParent().getParent();

        rLayout.setHint(R.string.phone_mobile);
        rLayout.setEndIconVisible(false);

        receiver.setInputType(InputType.TYPE_CLASS_TEXT);
        receiver.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit to the receiver clears the error left by a failed submit.
                rLayout.setErrorEnabled(false);
            }
        });

        // In PIN mode the password field is hidden and the transfer is confirmed with a PIN instead
        if (appManager.isPinTrxEnabled()) {
            // The holder's visibility is the only switch the submit handler reads to choose
            // between the PIN and password paths, so this line and that check must stay in step.
            userPasswordHolder.setVisibility(View.GONE);
            note.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(v);

        BalanceActivity $ = this;

        // Setup that needs the attached sheet runs here. Setting the peek height to the laid-out
        // form height lets the whole form show when the sheet opens.
        bottomSheetDialog.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setPeekHeight(v.getHeight());
            }

            EditText balance = v.findViewById(R.id.send_balance_balance);
            // Adds thousands separators to the amount as it is typed; only its digits are later
            // passed on.
            balance.addTextChangedListener(new CurrencyFormatWatcher($, balance));

            v.findViewById(R.id.send_balance_submit_teks).setOnClickListener(view -> {

                boolean error = false;

                if (receiver.getText() == null || receiver.getText().length() < 4) {
                    error = true;
                    rLayout.setError(getString(R.string.phone_mobile_helper));
                }

                // Length is counted on the formatted text, so "100" passes, "99" fails, and
                // "1.000" counts as five characters.
                if (balance.getText() == null || balance.getText().length() < 3) {
                    error = true;
                    ToastHelper.make(context, getString(R.string.balance_helper),
                            Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }

                if (userPasswordHolder.getVisibility() == View.VISIBLE &&
                        (userPassword.getText() == null || userPassword.getText().length() < 6)) {
                    error = true;
                    userPasswordHolder.setError(getString(R.string.user_password_helper));
                }

                if (!error) {
                    // In PIN mode, sending waits for PinConfirmCallback to receive a PIN.
                    // Otherwise the transfer goes out at once with the password and an empty PIN,
                    // and stripping non-digits turns "1.500.000" into "1500000".
                    if (userPasswordHolder.getVisibility() == View.GONE) {
                        new PinInputDialog($)
                                .setListener(new PinConfirmCallback($, receiver, balance, note))
                                .show();
                    } else {
                        sendTransfer(receiver.getText().toString(),
                                balance.getText().toString().replaceAll("\\D", ""),
                                note.getText() == null ? "" : note.getText().toString(),
                                userPassword.getText() == null ? "" : userPassword.getText().toString(),
                                "");
                    }
                }

            });
        });
        bottomSheetDialog.show();
    }

    /**
     * Shows the date range form prefilled from dateRange. Apply relaunches this activity with the
     * current dateRange as extras, and Reset relaunches it with both extras empty, so a filter
     * takes effect only through that restart.
     */
    private void showDateFilterSheet() {
        View v = View.inflate(context, R.layout.form_filter, null);
        ((TextView)v.findViewById(R.id.form_title)).setText(R.string.date_range);

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(v);

        bottomSheetDialog.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setPeekHeight(v.getHeight());
            }

            TextInputEditText from = v.findViewById(R.id.filter_from);
            TextInputEditText to = v.findViewById(R.id.filter_to);
            from.setText(dateRange.getKey());
            to.setText(dateRange.getValue());
            from.setOnClickListener(new DatePickerClickListener(from, getResources().getString(R.string.from)));
            to.setOnClickListener(new DatePickerClickListener(to, getResources().getString(R.string.to)));

            v.findViewById(R.id.filter_teks).setOnClickListener(view -> {
                dialog.dismiss();
                // This is the intent the activity was started with, so any other extras it carries
                // are kept.
                Intent intent = getIntent();
                intent.putExtra("animation", "");
                intent.putExtra(fromDateKey, dateRange.getKey());
                intent.putExtra(toDateKey, dateRange.getValue());
                startActivity(intent);
                finish();
            });

            v.findViewById(R.id.filter_reset_teks).setOnClickListener(view -> {
                dialog.dismiss();
                Intent intent = getIntent();
                intent.putExtra("animation", "");
                intent.putExtra(fromDateKey, "");
                intent.putExtra(toDateKey, "");
                startActivity(intent);
                finish();
            });

            // The watchers are attached after the fields are prefilled, so those setText calls do
            // not write back into dateRange. From here on, every change to either field, including
            // one made by a date picker, updates it.
            from.addTextChangedListener(new DateRangeWatcher(fromDateKey));
            to.addTextChangedListener(new DateRangeWatcher(toDateKey));

        });

        bottomSheetDialog.show();
    }

    /**
     * Routes a tapped bottom menu item through BottomMenuNavigator.
     */
    public void menuClickListener(MenuItem item) {
        BottomMenuNavigator.navigateByMenuItem(this, item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_activity);
        // Back closes the screen without an exit animation.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // Everything below needs a stored username and token; otherwise the activity closes and
        // LoginActivity opens.
        if (!appManager.getUsername().isEmpty() && !appManager.getToken().isEmpty()) {
            // Per-host tweaks compare getHost2() against fixed names. This host hides the avatar,
            // and the check further down hides the kredit and transfer forms for it and one other
            // host.
            if (appManager.getHost2().equals("shop-one.example")) findViewById(R.id.avatar).setVisibility(View.GONE);
            overridePendingTransition(0, 0);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            ((TextView)findViewById(R.id.balance)).setText(appManager.getPrefs()
                    .getString("balance_str", getString(R.string.balance)));

            // A true "transfer" extra opens the transfer sheet as soon as the screen is built.
            if (getIntent().getBooleanExtra("transfer", false)) {
                showTransferSheet();
            }

            if (appManager.getHost2().equals("shop-two.example") || appManager.getHost2().equals("shop-one.example")) {
                findViewById(R.id.kredit_form).setVisibility(View.GONE);
                findViewById(R.id.transfer_form).setVisibility(View.GONE);
            }

            MaterialButton deposit = findViewById(R.id.add_balance);
            MaterialButton topupMenu = findViewById(R.id.topup);
            // The deposit button is hidden but still gets a handler. The top-up button runs the
            // same logic: an empty deposit_url config value opens the built-in deposit screen, and
            // any other value goes to handleUrl.
            deposit.setVisibility(View.GONE);
            topupMenu.setText(R.string.topup);

            deposit.setOnClickListener(v -> {
                String depositUrl = appManager.getConfigValue("deposit_url", "").toString();
                if (depositUrl.isEmpty()) {
                    startActivity(appManager.createDepositIntent());
                } else {
                    appManager.handleUrl(appManager.getConfigValue("deposit_url", "").toString());
                }
            });

            findViewById(R.id.transfer_add_balance).setOnClickListener(view -> {
                showTransferSheet();
            });
            topupMenu.setOnClickListener(view -> {
                String depositUrl = appManager.getConfigValue("deposit_url", "").toString();
                if (depositUrl.isEmpty()) {
                    startActivity(appManager.createDepositIntent());
                } else {
                    appManager.handleUrl(appManager.getConfigValue("deposit_url", "").toString());
                }
            });

            // dateRange must exist before the fragments below receive it and before
            // onCreateOptionsMenu reads it.
            dateRange = new KeyValue();
            dateRange.setKey(getIntent().getStringExtra(fromDateKey));
            dateRange.setValue(getIntent().getStringExtra(toDateKey));

            bottomNav = findViewById(R.id.bottom_navigation);

            // Unless hide_bottom_menu is true, the bottom menu marks the balance item, applies the
            // custom layout cached by applyBottomMenu, and bolds every title. A cached value that
            // is not valid JSON is ignored, and the default menu stays.
            if (!((Boolean) appManager.getConfigValue("hide_bottom_menu", false))) {
                Menu menu = bottomNav.getMenu();
                menu.findItem(R.id.ibtnNavBalance).setChecked(true);
                String customMenu = appManager.getPrefs().getString("custom_bottom_menu", null);
                if (customMenu != null) {
                    try {
                        BottomMenuBuilder.apply(context, bottomNav, new JSONObject(appManager.getPrefs().getString("custom_bottom_menu", "{}")));
                    } catch (JSONException ignored) { }
                }
                for (int i = 0; i < menu.size(); i++) {
                    applyBoldTitle(menu.getItem(i));
                }
            } else {
                // With the bottom menu hidden, the toolbar's up arrow goes through the back
                // dispatcher, so it closes the screen without animation just as Back does. The
                // content padding is also set to zero.
                toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                findViewById(R.id.content).setPadding(0, 0, 0, 0);

                bottomNav.setVisibility(View.GONE);
            }

            ViewPager2 pager = findViewById(R.id.pager);
            TabLayout tabLayout = findViewById(R.id.tabs);
            TabPagerAdapter adapter = new TabPagerAdapter(BalanceActivity.this);
            // All three tabs get the same dateRange object and differ in the history type string;
            // only the first gets true as its last argument.
            adapter.addFragment(BalanceHistoryFragment.newInstance("all", dateRange, true), getString(R.string.all));
            adapter.addFragment(BalanceHistoryFragment.newInstance("debet", dateRange, false), getString(R.string.debet));
            adapter.addFragment(BalanceHistoryFragment.newInstance("kredit", dateRange, false), getString(R.string.kredit));
            pager.setOffscreenPageLimit(1);
            pager.setAdapter(adapter);
            new TabLayoutMediator(tabLayout, pager, (tab, position) -> {
                tab.setText(adapter.getTitle(position));
                tab.setCustomView(R.layout.holder_tab);
            }).attach();
        } else {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds an always-visible date range action, and tapping anywhere on its view opens the
        // filter sheet. The ternary below is true only when both bounds are empty, and only then
        // is the reset icon hidden.
        MenuItem dateRangeMenu = menu.add(getString(R.string.date_range));
        dateRangeMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        View v = View.inflate(context, R.layout.holder_date_range, null);
        if (dateRange.getKey().isEmpty() ? dateRange.getValue().isEmpty() : false) {
            v.findViewById(R.id.date_range_reset).setVisibility(View.GONE);
        }
        dateRangeMenu.setActionView(v);
        v.setOnClickListener((View vv) -> {
            showDateFilterSheet();
        });
        return true;
    }

    /**
     * Parses a server response. On top-level success, a successful bottom_menu block is cached in
     * prefs as custom_bottom_menu and applied at once, while a missing or unsuccessful block drops
     * that cache, so onCreate shows the default menu next time. A response with success false
     * changes nothing, and malformed JSON is ignored.
     */
    public void applyBottomMenu(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                if (jsonObject.has("bottom_menu") && jsonObject.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject bottomMenuResults = jsonObject.getJSONObject("bottom_menu").getJSONObject("results");
                    appManager.getPrefs()
                            .edit()
                            .putString("custom_bottom_menu", bottomMenuResults.toString())
                            .apply();
                    BottomMenuBuilder.apply(context, bottomNav, bottomMenuResults);
                } else {
                    appManager.getPrefs()
                            .edit()
                            .remove("custom_bottom_menu")
                            .apply();
                }
            }
        } catch (JSONException ignored) { }
    }

    /**
     * Copies a date field's text into one side of dateRange: the key for fromDateKey and the value
     * for toDateKey.
     */
    class DateRangeWatcher implements TextWatcher {

        String key;

        DateRangeWatcher(String key) {
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (key) {
                case fromDateKey: dateRange.setKey(editable.toString()); break;
                case toDateKey: dateRange.setValue(editable.toString());
            }
        }
    }

    /**
     * Opens a calendar dialog for one date field, and the title chooses the mode. With the from
     * title, it only presets the shown date. With any other title, it also makes the from date the
     * earliest date that can be picked. Every picker stops at today.
     */
    class DatePickerClickListener implements View.OnClickListener {
        TextInputEditText target;
        String title;

        DatePickerClickListener(TextInputEditText target, String title) {
            this.target = target;
            this.title = title;
        }

        @Override
        public void onClick(View v) {
            target.setText("");
            CalendarView calendarView = new CalendarView(context);

            calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
            long mt = 0;

            if (title.equals(getResources().getString(R.string.from))) {
                if (!dateRange.getKey().isEmpty()) {
                    mt = parseDate(dateRange.getKey());
                    if (mt != 0) calendarView.setDate(mt);
                }
            } else {
                // An empty or unparsable from date gives 0, so no lower bound is set.
                mt = parseDate(dateRange.getKey());
                if (mt != 0) calendarView.setMinDate(mt);

                if (!dateRange.getValue().isEmpty()) {
                    mt = parseDate(dateRange.getValue());
                    if (mt != 0) calendarView.setDate(mt);
                }
            }

            Dialog dialog = new ThemedAlertBuilder(context)
                    .setTitle(title)
                    .setView(calendarView)
                    .create();

            DatePickerClickListener $ = this;
            dialog.setOnShowListener(d -> {
                // Choosing a day writes it zero-padded as dd-MM-yyyy and closes the dialog.
                // CalendarView months are 0-based, so day 5 in month index 2 becomes 05-03
                // followed by the year. The new text then reaches dateRange through the field's
                // watcher.
                calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
                    String d_ = String.valueOf(dayOfMonth), m_ = String.valueOf(month+1), y_ = String.valueOf(year);
                    $.target.setText((d_.length() == 1 ? "0"+d_ : d_) + "-" +
                            (m_.length() == 1 ? "0"+m_ : m_) + "-" + y_);
                    d.dismiss();
                });
            });

            dialog.show();
        }
    }
}
