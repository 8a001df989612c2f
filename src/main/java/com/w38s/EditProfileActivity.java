/*
 * Lets the user edit their profile name, gender and postal address, then posts the changes to the
 * update-profile endpoint. onCreate either takes an account passed in the intent or fetches
 * account details from the server, and in both cases calls fillForm, which splits the single
 * stored address string into street, district, region, postal code and country fields. Region and
 * district suggestions come from a province list held in prefs. Two debounced text watchers share
 * one timer and refresh those dropdowns after typing stops. submitForm validates every field,
 * rebuilds the address in the same format the parser reads, and returns to the account screen on
 * success.
 */
package com.w38s;

import app.config.PageInfo;
import app.config.Province;
import app.config.UserAccount;
import app.dialog.ErrorDialogs;
import app.navigation.HttpRequester;
import app.navigation.ToastHelper;
import app.loading.LoadingDialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends BaseActivity {
    TextInputEditText nameField, emailField, phoneField, postalField, addressField;
    private String[] genders;
    AutoCompleteTextView genderField, countryField, regionField, districtField;
    /**
     * Index into regions and regionNames of the chosen province; -1 means no name matched, and
     * loadDistricts then offers no district suggestions.
     */
    int selectedRegionIndex = -1;
    /**
     * Province objects loaded from prefs; regionNames holds their names at the same indexes, so an
     * index found by name in regionNames picks the matching Province here.
     */
    ArrayList regions;
    ArrayList regionNames;
    UserAccount account;
    /**
     * Shared by both text watchers: an edit in either field cancels whatever task is pending on
     * this timer, whether it was scheduled for the region or for the country.
     */
    Timer debounceTimer;

    /**
     * Must run after account is set, since every field is filled from it; the name list is built
     * first because matching a parsed region uses indexOf on regionNames.
     */
    private void fillForm() {
        regions = prefs.getRegional();
        regionNames = new ArrayList();
        // The two allowed gender labels; submitForm accepts only these exact strings and sends
        // male for the first and female for any other.
        genders = new String[] {
            getString(R.string.me),
            getString(R.string.friend)
        };
        for (int i = 0; i < regions.size(); i++) {
            Province curInfo = (Province) regions.get(i);
            regionNames.add(curInfo.getName());
        }
        nameField = findViewById(R.id.name_field);
        emailField = findViewById(R.id.email_field);
        phoneField = findViewById(R.id.phone_field);
        genderField = findViewById(R.id.gender_field);
        countryField = findViewById(R.id.country_field);
        regionField = findViewById(R.id.region_field);
        districtField = findViewById(R.id.district_field);
        postalField = findViewById(R.id.postal_field);
        addressField = findViewById(R.id.address_field);
        nameField.setText(account.getName());
        // Places the cursor after the last character of the loaded name.
        nameField.setSelection(account.getName().length());
        emailField.setText(account.getEmail());
        phoneField.setText(account.getPhone());
        ImageView channelIcon = findViewById(R.id.channel_icon);
        channelIcon.setImageResource(R.drawable.n_39s_iii);
        // The view two parents up from the phone field is cast to TextInputLayout; the same lookup
        // is used for every field's hint and error below.
        TextInputLayout phoneLayout = (TextInputLayout) phoneField.getParent().getParent();
        phoneLayout.setHint(R.string.channel_number);
        // When the configured second host equals this value the name field is made read-only, but
        // its text is still sent on submit.
        if (prefs.getHost2().equals("partner-store.example")) {
            nameField.setFocusable(false);
            nameField.setEnabled(false);
            nameField.setCursorVisible(false);
        }
        genderField.setText(account.getGender());
        // Stored address format: "street, district, region postal - country"
        String[] addressInfo = account.getAddress().split(",");
        // Only an address with exactly three comma-separated parts is split; any other shape
        // leaves street, district, region, postal and country empty.
        if (addressInfo.length == 3) {
            addressField.setText(addressInfo[0].trim());
            districtField.setText(addressInfo[1].trim());
            // Worked example: for "Jl A, Kota B, Jawa Barat 12345 - Indonesia" the third part "
            // Jawa Barat 12345 - Indonesia" splits into " Jawa Barat 12345 " and " Indonesia"; a
            // second dash anywhere in that part makes the length check fail.
            String[] regionPostalCode = addressInfo[2].split("-");
            if (regionPostalCode.length == 2) {
                countryField.setText(regionPostalCode[1].trim());
                // The last six characters of the first piece are taken as postal code plus the
                // space before the dash, so " Jawa Barat 12345 " yields region "Jawa Barat"; this
                // needs that piece to be at least six characters long.
                String regionStr = regionPostalCode[0].substring(0, regionPostalCode[0].length() - 6).trim();
                // indexOf gives -1 when the parsed name is not in the province list, which leaves
                // the district field without suggestions.
                selectedRegionIndex = regionNames.indexOf(regionStr);
                regionField.setText(regionStr);
                loadRegions();
                // The postal text keeps the trailing space here, e.g. "12345 "; submitForm trims
                // it before the five-character check.
                postalField.setText(regionPostalCode[0].substring(regionPostalCode[0].length() - 6));
                loadDistricts();
            }
        }
        // Focusing any field removes the error that submitForm set on its layout.
        View.OnFocusChangeListener resetError = (View v, boolean hasFocus) -> {
            TextInputLayout parent = (TextInputLayout) v.getParent().getParent();
            parent.setErrorEnabled(false);
        };
        nameField.setOnFocusChangeListener(resetError);
        genderField.setOnFocusChangeListener(resetError);
        countryField.setOnFocusChangeListener(resetError);
        regionField.setOnFocusChangeListener(resetError);
        districtField.setOnFocusChangeListener(resetError);
        addressField.setOnFocusChangeListener(resetError);
        postalField.setOnFocusChangeListener(resetError);
        // Watchers are attached only after the loaded values are set, so filling the form does not
        // start the debounced tasks that would blank the region and district fields.
        countryField.addTextChangedListener(new CountryWatcher());
        regionField.addTextChangedListener(new RegionWatcher());
        // Indonesia is the only suggested country, and the watcher tasks load regions and
        // districts only when the country text equals it exactly.
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, new String[] {
            "Indonesia"
        });
        countryField.setAdapter(countryAdapter);
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, genders);
        genderField.setAdapter(genderAdapter);
        View btn = findViewById(R.id.save_btn);
        btn.setOnClickListener(v -> submitForm());
    }

    /**
     * Every field is checked before deciding, so all invalid fields show their error at once
     * rather than only the first.
     */
    private void submitForm() {
        // The demo account can never save; it only gets an error toast.
        if (prefs.getUsername().equals("demo")) {
            ToastHelper.make(context, getString(R.string.demo), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
        } else {
            boolean hasError = false;
            String nameStr = nameField.getText().toString();
            if (nameStr.length() < 3 || nameStr.length() > 32) {
                hasError = true;
                TextInputLayout parent = (TextInputLayout) nameField.getParent().getParent();
                parent.setErrorEnabled(true);
                parent.setError(getString(R.string.invalid_full_name));
            }
            String genderStr = genderField.getText().toString();
            if (!Arrays.asList(genders).contains(genderStr)) {
                hasError = true;
                TextInputLayout parent = (TextInputLayout) genderField.getParent().getParent();
                parent.setErrorEnabled(true);
                parent.setError(getString(R.string.invalid_gender));
            }
            String countryStr = countryField.getText().toString().trim();
            if (countryStr.length() < 3 || countryStr.length() > 32) {
                hasError = true;
                TextInputLayout parent = (TextInputLayout) countryField.getParent().getParent();
                parent.setErrorEnabled(true);
                parent.setError(getString(R.string.invalid_country));
            }
            // Commas are replaced with spaces so the rebuilt address still splits into exactly
            // three parts when fillForm parses it again.
            String regionStr = regionField.getText().toString().trim().replace(",", " ");
            if (regionStr.length() < 3 || regionStr.length() > 32) {
                hasError = true;
                TextInputLayout parent = (TextInputLayout) regionField.getParent().getParent();
                parent.setErrorEnabled(true);
                parent.setError(getString(R.string.invalid_region));
            }
            String districtStr = districtField.getText().toString().trim().replace(",", " ");
            if (districtStr.length() < 3 || districtStr.length() > 32) {
                hasError = true;
                TextInputLayout parent = (TextInputLayout) districtField.getParent().getParent();
                parent.setErrorEnabled(true);
                parent.setError(getString(R.string.invalid_district));
            }
            String postalStr = postalField.getText().toString().trim().replace(",", " ");
            // The postal code must be exactly five characters after trimming; whether they are
            // digits is not checked.
            if (postalStr.length() != 5) {
                hasError = true;
                TextInputLayout parent = (TextInputLayout) postalField.getParent().getParent();
                parent.setErrorEnabled(true);
                parent.setError(getString(R.string.invalid_postal));
            }
            String addressStr = addressField.getText().toString().trim().replace(",", " ");
            if (addressStr.length() < 3 || addressStr.length() > 32) {
                hasError = true;
                TextInputLayout parent = (TextInputLayout) addressField.getParent().getParent();
                parent.setErrorEnabled(true);
                parent.setError(getString(R.string.invalid_address));
            }
            if (!hasError) {
                // Parameters start from the common set built in prefs; the keys below are the ones
                // sent to the update-profile endpoint.
                Map params = prefs.buildRequestParams();
                params.put("nama", nameStr);
                String gender = genderStr.equals(getString(R.string.me)) ? "male" : "female";
                params.put("jenis_kelamin", gender);
                // Dashes in region and country become spaces so the single " - " separator stays
                // unique; e.g. street "Jl A", district "Kota B", region "Jawa-Barat", postal
                // "12345", country "Indonesia" give "Jl A, Kota B, Jawa Barat 12345 - Indonesia".
                String address = addressStr + ", " + districtStr + ", " + regionStr.replace("-", " ") + " " + postalStr + " - " + countryStr.replace("-", " ");
                address = address.trim();
                params.put("alamat", address);
                // The phone sent is the one stored in the account, not the phone field's text.
                params.put("nomor_hp", account.getPhone());
                LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string._sending_))
                    .setCancelable(false)
                    .build();
                // The dialog cannot be cancelled and is dismissed first in both callbacks, so it
                // stays up until the request ends.
                loadingDialog.show();
                new HttpRequester(this).request(
                    prefs.buildApiUrl("update-profile"),
                    params,
                    new HttpRequester.ResponseCallback() {
                        @Override
                        public void onSuccess(String jsonStr) {
                            loadingDialog.dismiss();
                            try {
                                JSONObject json = new JSONObject(jsonStr);
                                if (json.getBoolean("success")) {
                                    ToastHelper.make(context, getString(R.string.transaction_updated), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                                    Intent accountParent = new Intent(context, AccountActivity.class);
                                    // CLEAR_TOP removes activities above an existing account
                                    // screen, so this edit screen does not stay on the back stack;
                                    // finish() closes it as well.
                                    accountParent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(accountParent);
                                    finish();
                                } else {
                                    // A rejected update keeps the form open and shows the server's
                                    // message so the user can correct it and resubmit.
                                    var msg = json.getString("message");
                                    ErrorDialogs.showErrorDialog(context, msg, false);
                                }
                            } catch (JSONException e) {
                                ErrorDialogs.showErrorDialog(
                                    context,
                                    Objects.requireNonNull(e.getMessage()),
                                    false
                                );
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            loadingDialog.dismiss();
                            // A null error message only closes the loading dialog, with nothing
                            // shown to the user.
                            if (errorMessage != null)
                                ErrorDialogs.showErrorDialog(context, errorMessage, false);
                        }
                    }
                );
            }
        }
    }

    /**
     * Rebuilds district suggestions for selectedRegionIndex; the adapter is cleared first so an
     * unmatched or negative index leaves no stale suggestions from the previous region.
     */
    final void loadDistricts() {
        districtField.setAdapter(null);
        if (selectedRegionIndex >= 0 && regionNames.get(selectedRegionIndex) != null) {
            Province regionInfo = (Province) regions.get(selectedRegionIndex);
            ArrayList districts = regionInfo.getDistricts();
            ArrayList districtNames = new ArrayList();
            for (int i = 0; i < districts.size(); i++)
                districtNames.add(((PageInfo) districts.get(i)).getCursor());
            ArrayAdapter<String> districtAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, districtNames);
            districtField.setAdapter(districtAdapter);
        }
    }

    /**
     * Offers all province names as region suggestions; selectedRegionIndex is not changed here.
     */
    final void loadRegions() {
        ArrayAdapter<String> regionAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, regionNames);
        regionField.setAdapter(regionAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        overridePendingTransition(R.anim.enter_right_to_left, R.anim.exit_right_to_left);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Back, from the system or the toolbar arrow, plays the reverse slide animation and then
        // finishes; the failure paths below reuse this by calling onBackPressed.
        getOnBackPressedDispatcher().addCallback(new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                overridePendingTransition(R.anim.enter_left_to_right, R.anim.exit_left_to_right);
                finish();
            }
        });
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Without an account in the intent, the details are fetched first and fillForm runs only
        // after they parse, so the form stays empty while the dialog is shown.
        if (getIntent().getSerializableExtra("account") == null) {
            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.retrieving_data))
                .setCancelable(false)
                .build();
            loadingDialog.show();
            Map params = prefs.buildRequestParams();
            params.put("requests[0]", "account_details");
            new HttpRequester(this).request(
                prefs.buildApiUrl("get"),
                params,
                new HttpRequester.ResponseCallback() {
                    @Override
                    public void onSuccess(String jsonStr) {
                        loadingDialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            if (json.getBoolean("success")) {
                                // Account values are read from account_details.results; any
                                // missing key throws JSONException, and the screen closes without
                                // calling fillForm.
                                JSONObject obj = json.getJSONObject("account_details");
                                obj = obj.getJSONObject("results");
                                account = new UserAccount();
                                account.setId(obj.getInt("id"));
                                account.setUsername(obj.getString("username"));
                                account.setName(obj.getString("name"));
                                account.setEmail(obj.getString("email"));
                                account.setGender(obj.getString("gender"));
                                account.setPhone(obj.getString("phone"));
                                account.setAddress(obj.getString("address"));
                                account.setBalance(obj.getInt("balance"));
                                account.setBalanceStr(obj.getString("balance_str"));
                                account.setStatus(obj.getString("status"));
                                account.setType(obj.getString("type"));
                                // The verification flags come from the nested data object inside
                                // results.
                                JSONObject verify = obj.getJSONObject("data");
                                UserAccount.VerificationFlags verification = new UserAccount.VerificationFlags();
                                verification.setPhoneVerified(verify.getBoolean("phone_verified"));
                                verification.setEmailVerified(verify.getBoolean("email_verified"));
                                verification.setKtpVerified(verify.getBoolean("ktp_verified"));
                                verification.setOtp(verify.getString("otp"));
                                verification.setLoginNotify(verify.getBoolean("login_notify"));
                                verification.setOrderVerifyPassword(verify.getBoolean("order_verify_password"));
                                account.setVerification(verification);
                                account.setTotalTrx(obj.getInt("total_trx"));
                                account.setRegDate(obj.getString("reg_date"));
                                fillForm();
                            } else {
                                ToastHelper.make(
                                    context,
                                    json.getString("message"),
                                    Toast.LENGTH_SHORT,
                                    ToastHelper.ERROR
                                ).show();
                                // A reply with success false shows the server message and leaves
                                // the screen through the back callback.
                                getOnBackPressedDispatcher().onBackPressed();
                            }
                        } catch (JSONException e) {
                            ToastHelper.make(
                                context,
                                e.getMessage(),
                                Toast.LENGTH_SHORT,
                                ToastHelper.ERROR
                            ).show();
                            getOnBackPressedDispatcher().onBackPressed();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        loadingDialog.dismiss();
                        ToastHelper.make(
                            context,
                            errorMessage,
                            Toast.LENGTH_SHORT,
                            ToastHelper.ERROR
                        ).show();
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                }
            );
        } else {
            // The passed account is used as is, with no network call.
            account = (UserAccount) getIntent().getSerializableExtra("account");
            fillForm();
        }
    }

    // Waits 500 ms after the last edit before refreshing the district list.
    class RegionWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {};
        @Override
        public void afterTextChanged(Editable s) {
            // onTextChanged has just cancelled the previous timer, and a cancelled Timer cannot
            // schedule again, so a new one is made; only the last edit within 500 ms runs its
            // task.
            debounceTimer = new Timer();
            debounceTimer.schedule(new RegionTask(s), 500);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This can also cancel a pending country task, because both watchers share the timer.
            if (debounceTimer != null)
                debounceTimer.cancel();
        }

        class RegionTask extends TimerTask {
            private final Editable text;
            RegionTask(Editable s) {
                super();
                text = s;
            }

            @Override
            public void run() {
                // Timer tasks run on the timer's own thread, so all view changes are posted to the
                // UI thread.
                runOnUiThread(() -> {
                    // Any region change first empties the district text, so a district from the
                    // previous region is not kept.
                    districtField.setText("");
                    districtField.setAdapter(null);
                    // Districts are looked up only for Indonesia; for any other country the region
                    // index is reset to -1 and the district list stays empty.
                    if (countryField.getText().toString().equals("Indonesia")) {
                        selectedRegionIndex = regionNames.indexOf(text.toString());
                        loadDistricts();
                    } else selectedRegionIndex = -1;
                });
            }
        }
    }

    // Waits 500 ms after the last edit before refreshing the region list.
    class CountryWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {};

        @Override
        public void afterTextChanged(Editable s) {
            // Same debounce as the region watcher: a fresh Timer after the cancel in
            // onTextChanged, firing 500 ms after the last edit.
            debounceTimer = new Timer();
            debounceTimer.schedule(new CountryTask(s), 500);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (debounceTimer != null)
                debounceTimer.cancel();
        }

        class CountryTask extends TimerTask {
            private final Editable text;
            CountryTask(Editable s) {
                super();
                text = s;
            }

            @Override
            public void run() {
                runOnUiThread(() -> {
                    // Changing the region text here also fires RegionWatcher, which then empties
                    // the district field after its own delay.
                    regionField.setText("");
                    // Region suggestions are offered only when the country is exactly "Indonesia";
                    // otherwise the adapter is removed.
                    if (text.toString().equals("Indonesia"))
                        loadRegions();
                    else regionField.setAdapter(null);
                });
            }
        }
    }
}
