/*
 * Runs the deposit screen. loadData fetches deposit terms, balance and one page of deposit history
 * in a single request, then builds the payment list and the menu balance from the reply and
 * appends history rows to the adapter. The amount field regroups its digits on every edit.
 * submitDeposit checks the amount against the global limits and the chosen payment's limits, posts
 * it, and opens the new deposit's details. The paging fields page, pageCount and loading are read
 * and changed both by the scroll listener set up in onCreate and by DepositScrollListener, and
 * loading keeps their requests from overlapping.
 */
package com.w38s;

import app.config.PaymentMethod;
import app.config.Session;
import app.dialog.ErrorDialogs;
import app.loading.LoadingDialog;
import app.navigation.HttpRequester;
import app.ui.adapters.DepositAdapter;
import app.config.Invoice;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepositActivity extends BaseActivity {
    HttpRequester client;
    TextInputEditText amountField;
    AutoCompleteTextView paymentField;
    MaterialButton submitButton;
    SwipeRefreshLayout refreshLayout;
    ProgressBar progressBar;
    MenuItem balanceItem;
    DepositAdapter historyAdapter;
    /**
     * Null until the first successful reply. Holds the min and max amounts as its start and end
     * time, the required step as its updated-at value, the per-day values and the payment methods.
     */
    Session depositTerms;
    ArrayList paymentNames;
    int balance;
    /**
     * Index into depositTerms items, set when a payment is picked from the dropdown; stays 0 if
     * nothing is picked.
     */
    int selectedPaymentIndex = 0;
    /**
     * page is the last history page requested; pageCount is the server's page total and stays 0
     * until the first reply, so no further page can load before then.
     */
    int page = 1, pageCount = 0;
    /**
     * Starts true because onCreate loads at once; true while a history request is in flight.
     */
    boolean loading = true;
    /**
     * firstVisible and lastVisible are refreshed on each bottom-reached scroll; threshold is how
     * many items short of the end still count as the end.
     */
    int threshold = 1, firstVisible = 0, lastVisible = 0;

    /**
     * Only wired to the submit button once terms have loaded, so depositTerms is set here. Checks
     * run in order and stop at the first failure: deposits active, at least one payment, amount
     * entered, payment chosen, amount within the global min and max, amount a multiple of the
     * step, amount within the chosen payment's limits; only then is the request sent.
     */
    private void submitDeposit() {
            LoadingDialog loadingDialog;
        if (depositTerms.isActive()) {
            if (!paymentNames.isEmpty()) {
                if (amountField.getText() == null || amountField.getText().length() == 0) {
                    ErrorDialogs.showErrorDialog(context, getString(R.string.invalid_amount).replace("{MIN}", prefs.formatCurrency(depositTerms.getStartTime())).replace("{MAX}", prefs.formatCurrency(depositTerms.getEndTime())), false);
                } else if (paymentField.getText() == null || paymentField.getText().toString().isEmpty()) {
                    ErrorDialogs.showErrorDialog(context, "Silakan pilih pembayaran.", false);
                } else {
                    // Strips the grouping dots added by the amount watcher, so "150.000" becomes
                    // "150000" and parses as 150000.
                    String amount = amountField.getText().toString().replaceAll("\\D", "");
                    long amountNum = Long.parseLong(amount);
                    if(amountNum < depositTerms.getStartTime() || amountNum > depositTerms.getEndTime()) {
                        ErrorDialogs.showErrorDialog(context, getString(R.string.invalid_amount).replace("{MIN}", prefs.formatCurrency(depositTerms.getStartTime())).replace("{MAX}", prefs.formatCurrency(depositTerms.getEndTime())), false);
                    } else {
                        // the amount must be a whole multiple of the configured step
                        if((amountNum / depositTerms.getUpdatedAt()) * depositTerms.getUpdatedAt() != amountNum) {
                            // Reached when integer division drops a remainder, e.g. step 10000 and
                            // amount 155000 give 15 * 10000 = 150000, which differs from 155000.
                            ErrorDialogs.showErrorDialog(context, getString(R.string.must_multiple).replace("{AMOUNT}", prefs.formatCurrency(depositTerms.getUpdatedAt())), false);
                        } else {
                            // The dropdown position equals the item index because
                            // setupPaymentSpinner adds the names in the same order as the items.
                            PaymentMethod selectedPayment = (PaymentMethod) depositTerms.getItems().get(selectedPaymentIndex);
                            // A payment max of 0 means no upper limit, so only the minimum is
                            // checked in that case.
                            if(amountNum < selectedPayment.getMin() || (amountNum > selectedPayment.getMax() && selectedPayment.getMax() != 0)) {
                                // With max 0 only the lower bound can have failed, so the "not
                                // less" text is chosen; otherwise the overflow text shows both
                                // bounds.
                                String errorMessage = selectedPayment.getMax() == 0 ? getString(R.string.should_not_less) : getString(R.string.overflow);
                                ErrorDialogs.showErrorDialog(context, errorMessage.replace("{PAYMENT}", selectedPayment.getName()).replace("{MIN}", prefs.formatCurrency(selectedPayment.getMin())).replace("{MAX}", prefs.formatCurrency(selectedPayment.getMax())), false);
                            } else {
                                        // The non-cancelable dialog blocks repeat submissions
                                        // until one of the callbacks dismisses it.
                                        loadingDialog = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.please_wait)).setCancelable(false).build();
                                loadingDialog.show();
                                Map params = prefs.buildRequestParams();
                                params.put("amount", amount);
                                // The payment's id, not its display name, is sent.
                                params.put("payment", selectedPayment.getId());
                                this.client.request(prefs.buildApiUrl("deposit"), params, new HttpRequester.ResponseCallback() {
                                    @Override
                                    public void onSuccess(String str) {
                                        loadingDialog.dismiss();
                                        try {
                                            JSONObject jsonObject = new JSONObject(str);
                                            // success and status are separate flags. If success is
                                            // false, the message is shown with the flag true. If
                                            // success is true and status is false, it is shown
                                            // with the flag false. Only when both are true does
                                            // the screen open the new deposit's details by its
                                            // results id.
                                            if (jsonObject.getBoolean("success")) {
                                                    if (jsonObject.getBoolean("status")) {
                                                     Intent intent = new Intent(context, DepositDetailsActivity.class);
                                                    intent.putExtra("id", jsonObject.getJSONObject("results").getInt("id"));
                                                    startActivity(intent);
                                                } else {
                                                    ErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), false);
                                                }
                                            } else {
                                                ErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), true);
                                            }
                                        } catch (JSONException jsonException) {
                                            // Malformed JSON shows the parser's own message.
                                            ErrorDialogs.showErrorDialog(context, Objects.requireNonNull(jsonException.getMessage()), false);
                                        }
                                    }

                                    @Override
                                    public void onError(String str) {
                                        loadingDialog.dismiss();
                                        ErrorDialogs.showErrorDialog(context, str, false);
                                    }
                                });
                            }
                        }
                    }
                }

            } else {
                ErrorDialogs.showErrorDialog(context, getString(R.string.no_payment), false);
            }
        } else {
            // A configured closed message takes priority; if it is absent or empty, the default
            // text is used.
            String message = (String) prefs.getConfigValue("deposit_closed_message", getString(R.string.deposit_deactivated));
            ErrorDialogs.showErrorDialog(context, message.isEmpty() ? getString(R.string.deposit_deactivated) : message, false);
        }
    }

    /**
     * Appends names in the order of the depositTerms items, so the dropdown position matches the
     * item index, and only then enables submitting. Runs only when a reply carries deposit_terms,
     * which loadData requests only while depositTerms is null.
     */
    private void setupPaymentSpinner() {
        for(int i = 0; i < depositTerms.getItems().size(); i++) {
            paymentNames.add(((PaymentMethod) depositTerms.getItems().get(i)).getName());
        }
        paymentField.setAdapter(new ArrayAdapter<>(this.context, android.R.layout.simple_list_item_1, paymentNames));
        paymentField.setOnItemClickListener((parent, view, position, id) -> selectedPaymentIndex = position);
        this.submitButton.setOnClickListener(v -> submitDeposit());
    }

    /**
     * Requests the current page of deposit history, and on the first call also deposit terms and
     * balance; later pages skip those because depositTerms is already set. Pull-to-refresh stays
     * disabled until a callback turns it back on and clears loading, which lets the next page be
     * requested.
     */
    final void loadData() {
        this.refreshLayout.setEnabled(false);
        Map params = prefs.buildRequestParams();
        if(this.depositTerms == null) {
            params.put("requests[0]", "deposit_terms");
            params.put("requests[1]", "balance");
        }
        // page is sent as it stands; callers increment it before calling, so the first scroll load
        // sends 2.
        params.put("requests[deposit_history][page]", String.valueOf(page));
        this.client.request(prefs.buildApiUrl("get"), params, new HttpRequester.ResponseCallback() {
            @Override
            public void onSuccess(String str) {
                // The shimmer placeholder applies only to the first page.
                if(page == 1) {
                    ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer_deposit_main);
                    shimmerFrameLayout.stopShimmer();
                    findViewById(R.id.deposit_main_form).setVisibility(View.GONE);
                }
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    if (jsonObject.getBoolean("success")) {
                        if(jsonObject.has("deposit_terms")) {
                            JSONObject depositTermsObject = jsonObject.getJSONObject("deposit_terms").getJSONObject("results");
                            // The keys map onto Session setters: min to start time, max to end
                            // time, multiple to updated-at. submitDeposit reads them back the same
                            // way.
                            depositTerms = new Session();
                            depositTerms.setActive(depositTermsObject.getBoolean("allow_deposit"));
                            depositTerms.setStartTime(depositTermsObject.getLong("min"));
                            depositTerms.setEndTime(depositTermsObject.getLong("max"));
                            depositTerms.setUpdatedAt(depositTermsObject.getLong("multiple"));

                            JSONObject daysObject = depositTermsObject.getJSONObject("days");
                            // The per-day strings from days are stored as the session's user.
                            Session.Profile depositHours = new Session.Profile();
                            depositHours.setSunday(daysObject.getString("sun"));
                            depositHours.setMonday(daysObject.getString("mon"));
                            depositHours.setTuesday(daysObject.getString("tue"));
                            depositHours.setWednesday(daysObject.getString("wed"));
                            depositHours.setThursday(daysObject.getString("thu"));
                            depositHours.setFriday(daysObject.getString("fri"));
                            depositHours.setSaturday(daysObject.getString("sat"));
                            depositTerms.setUser(depositHours);

                            JSONArray paymentsArray = depositTermsObject.getJSONArray("payments");
                            ArrayList paymentMethods = new ArrayList();
                            for(int i = 0; i < paymentsArray.length(); i++) {
                                JSONObject paymentObject = paymentsArray.getJSONObject(i);
                                PaymentMethod paymentMethod = new PaymentMethod();
                                paymentMethod.setId(paymentObject.getString("id"));
                                paymentMethod.setName(paymentObject.getString("name"));
                                paymentMethod.setRate(paymentObject.getInt("rate"));
                                paymentMethod.setRound(paymentObject.getInt("round"));
                                paymentMethod.setMin(paymentObject.getInt("min"));
                                paymentMethod.setMax(paymentObject.getInt("max"));
                                paymentMethod.setTemplate(paymentObject.getString("template"));
                                paymentMethods.add(paymentMethod);
                            }
                            depositTerms.setItems(paymentMethods);
                            setupPaymentSpinner();
                        }

                        if(jsonObject.has("balance")) {
                            // The numeric balance is kept in the field, and the preformatted
                            // balance_str becomes the title of the menu item created in
                            // onCreateOptionsMenu.
                            balance = jsonObject.getJSONObject("balance").getJSONObject("results").getInt("balance");
                            balanceItem.setTitle(jsonObject.getJSONObject("balance").getJSONObject("results").getString("balance_str"));
                        }

                        JSONObject historyObject = jsonObject.getJSONObject("deposit_history");
                        // pages sets the upper bound that both scroll handlers compare page
                        // against.
                        pageCount = historyObject.getInt("pages");
                        JSONArray historyArray = historyObject.getJSONArray("results");
                        for(int i = 0; i < historyArray.length(); i++) {
                            // Rows are appended, so successive pages pile up in request order.
                            historyAdapter.addItem(Invoice.parse(context, historyArray.getJSONObject(i)));
                        }
                        // The empty notice appears only when the first page has no rows.
                        if(page == 1 && historyArray.length() == 0) {
                            findViewById(R.id.empty_main).setVisibility(View.VISIBLE);
                        }
                    } else {
                        ErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), true);
                    }
                } catch (JSONException jsonException) {
                    ErrorDialogs.showErrorDialog(context, Objects.requireNonNull(jsonException.getMessage()), false);
                }
                // These run after a successful reply, a false success flag or a JSON error alike,
                // so paging and refresh are unlocked in each of those cases.
                refreshLayout.setEnabled(true);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String str) {
                // The same unlocking as on success, plus stopping the first-page shimmer, before
                // the error is shown.
                loading = false;
                refreshLayout.setEnabled(true);
                if(page == 1) {
                    ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer_deposit_main);
                    shimmerFrameLayout.stopShimmer();
                    findViewById(R.id.deposit_main_form).setVisibility(View.GONE);
                }
                progressBar.setVisibility(View.GONE);
                ErrorDialogs.showErrorDialog(context, str, false);
            }
        });
    }

    /**
     * Returns a watcher that rewrites the field as grouped digits, e.g. typing 1500000 shows
     * "1.500.000" with the Indonesian locale's dot separator, and puts the cursor at the end.
     */
    private TextWatcher createAmountWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Detaching first keeps the setText below from calling this watcher again in a
                // loop; it is attached again at the end.
                amountField.removeTextChangedListener(this);
                try {
                    String numericString = s.toString().replaceAll("\\D", "");
                    DecimalFormat groupDigits = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                    groupDigits.applyPattern("#,##0.###");
                    // An empty field, or more digits than fit in a long, throws
                    // NumberFormatException and leaves the text as typed.
                    String formatted = groupDigits.format(Long.parseLong(numericString));
                    amountField.setText(formatted);
                    if(amountField.getText() != null) {
                        amountField.setSelection(amountField.getText().length());
                    }
                } catch (NumberFormatException ignored) {}
                amountField.addTextChangedListener(this);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-empty configured deposit URL is handed to handleUrl and the activity ends before
        // any layout is set, so the return is needed to skip the view setup.
        String deposit_url = (String) prefs.getConfigValue("deposit_url","");
        if(!deposit_url.isEmpty()) {
            prefs.handleUrl(deposit_url);
            finish();
            return;
        }

        setContentView(R.layout.activity_deposit);
        setSupportActionBar(findViewById(R.id.toolbar));
        if(getSupportActionBar()!= null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.amountField = findViewById(R.id.deposit_main_amount);
        this.amountField.addTextChangedListener(createAmountWatcher());
        this.paymentField = findViewById(R.id.deposit_main_payment);
        this.submitButton = findViewById(R.id.deposit_main_submit);
        this.progressBar = findViewById(R.id.deposit_main_progress);

        this.refreshLayout = findViewById(R.id.layout_deposit_main_swipe);
        // Refresh restarts the activity with its own intent instead of reloading in place, so
        // terms, paging and history all start over.
        this.refreshLayout.setOnRefreshListener(() -> {
            startActivity(getIntent());
            finish();
        });

        this.paymentNames = new ArrayList();
        this.client = new HttpRequester(this);
        this.historyAdapter = new DepositAdapter();
        NestedScrollView nestedScrollView = findViewById(R.id.deposit_main_nested_scroll);

        RecyclerView recyclerView = findViewById(R.id.deposit_main_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(historyAdapter);

        // load the next history page once the bottom of the scroll view is reached
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // True at the very bottom: the scroll offset equals the content height minus the
            // viewport height, e.g. 2400 - 1800 = 600.
            if(scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                // firstVisible is set to the total item count. A load fires when that count <=
                // last visible position + threshold, e.g. 10 items with position 9 visible gives
                // 10 <= 10.
                firstVisible = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();
                if(page < pageCount && !loading && firstVisible <= (lastVisible + threshold)) {
                    // Set before posting, so further scroll events cannot queue a second load.
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    // Posting lets the progress bar appear and the view scroll down to it before
                    // page is incremented and loadData runs.
                    progressBar.post(() -> {
                        v.fullScroll(View.FOCUS_DOWN);
                        ++page;
                        loadData();
                    });
                }
            }
        });

        // Handles lists too short to scroll, where the bottom check above never fires.
        recyclerView.addOnScrollListener(new DepositScrollListener(this, nestedScrollView));
        // First load; loading is already true from its initializer.
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // balanceItem is assigned only here; loadData's success sets its title.
        balanceItem = menu.add(R.string.label_balance);
        // Flag 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps the balance in the toolbar.
        balanceItem.setShowAsActionFlags(2);
        balanceItem.setCheckable(false);
        return super.onCreateOptionsMenu(menu);
    }
}
