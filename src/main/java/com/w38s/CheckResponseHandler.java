/*
 * Handles one response of a VoucherChecker poll. A false "success" flag, a missing provider entry,
 * a parse error or a request error ends the check through hideLoading. A "results" array or a
 * non-empty "result" string is shown to the user. Otherwise pollStatus runs again one second
 * later, until elapsedSeconds reaches the server timeout.
 */
package com.w38s;

import android.os.Handler;

import app.navigation.HttpRequester;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request callback for {@link OrderActivityV3.VoucherChecker}: {@code HttpRequester.ResponseCallback}
 */
class CheckResponseHandler implements HttpRequester.ResponseCallback {

    final OrderActivityV3.VoucherChecker checker;

    /**
     * Constructor.
     */
    CheckResponseHandler(OrderActivityV3.VoucherChecker checker) {
        this.checker = checker;
    }

    // region: Override

    @Override
    public void onSuccess(String response) {

        // Zero means startChecking never ran for this checker, because startChecking sets the
        // count to 1 before the first poll.
        if (checker.elapsedSeconds == 0) {
            checker.hideLoading();
            return;
        }

        try {
            JSONObject data = new JSONObject(response);

            if (!data.getBoolean("success")) {
                checker.hideLoading();
                return;
            }

            if (!data.has(checker.provider.getTitle())) {
                checker.hideLoading();
                return;
            }

            JSONObject subdata = data.getJSONObject(checker.provider.getTitle());

            if (!subdata.getBoolean("success")) {
                checker.hideLoading();
                return;
            }

            // An array in "results" wins over "result". If "results" is not an array and "result"
            // is absent, getString throws and the catch ends the check. An empty "result" falls
            // through to the timeout check.
            if (subdata.has("results") && subdata.get("results") instanceof JSONArray) {
                checker.showResult(subdata.getJSONArray("results"));
                return;

            } else if (!subdata.getString("result").isEmpty()) {
                checker.showResult(subdata.getString("result"));
                return;
            }


            // The provider entry may override this 20-second limit.
            int timeout = 20;
            if (subdata.has("timeout"))
                timeout = subdata.getInt("timeout");

            if (checker.elapsedSeconds >= timeout) {
                checker.hideLoading();
                return;
            }

            new Handler().postDelayed(() -> checker.pollStatus(), 1000);

        } catch (JSONException e) {
            checker.hideLoading();
        }
    }

    @Override
    public void onError(String message) {
        checker.hideLoading();
    }

    // endregion
}
