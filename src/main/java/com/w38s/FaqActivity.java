/*
 * Shows questions and answers fetched from the server in an expandable list. onCreate sets up the
 * toolbar and calls loadFaqs, which requests the faqs item from the get endpoint under a
 * non-cancellable loading dialog. Each result becomes a Notice, and the list is handed to an HTML
 * adapter. Server-side failures and parse or transport errors all go through showMessage, with
 * different flags.
 */
package com.w38s;

import app.config.Notice;
import app.dialog.ErrorDialogs;
import app.navigation.HttpRequester;
import app.ui.adapters.ExpandableHtmlAdapter;
import app.loading.LoadingDialog;

import android.os.Bundle;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqActivity extends BaseActivity {

    /**
     * Retrieves FAQs from the server.
     */
    private void loadFaqs() {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
            .setMessage(getString(R.string._sending_))
            .setCancelable(false)
            .build();
        loadingDialog.show();
        Map params = prefs.buildRequestParams();
        // The same get endpoint serves several data sets; the requests[0] key selects which one
        // the server returns, here faqs.
        params.put("requests[0]", "faqs");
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
                            ArrayList faqs = new ArrayList();
                            JSONObject rawData = json.getJSONObject("faqs");
                            JSONArray arr = rawData.getJSONArray("results");
                            for (int n = 0; n < arr.length(); n++) {
                                JSONObject obj = arr.getJSONObject(n);
                                Notice curInfo = new Notice();
                                // Notice carries each entry: the question id goes through
                                // setUnreadCount and the answer content through setMessage.
                                curInfo.setUnreadCount(obj.getInt("id"));
                                curInfo.setTitle(obj.getString("title"));
                                curInfo.setMessage(obj.getString("content"));
                                faqs.add(curInfo);
                            }
                            // The adapter gets the list only after every entry has parsed, so one
                            // malformed entry means no list is shown at all.
                            ExpandableHtmlAdapter adapter = new ExpandableHtmlAdapter(faqs);
                            ExpandableListView flv = findViewById(R.id.faq_list);
                            flv.setAdapter(adapter);
                        } else showMessage(json.getString("message"), true);
                    } catch (JSONException e) {
                        showMessage(e.getMessage(), false);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    loadingDialog.dismiss();
                    showMessage(errorMessage, false);
                }
            }
        );
    }

    /**
     * Routes every failure path to the same error dialog; the flag is passed through unchanged.
     */
    private void showMessage(String errorMessage, boolean finishActivity) {
        ErrorDialogs.showErrorDialog(context, errorMessage, finishActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Loads as soon as the screen is created; nothing is cached, so each opening makes a new
        // request.
        loadFaqs();
    }
}
