/*
 * Handles the HTTP result of a photo upload: it dismisses the loading dialog it was given and
 * reports the outcome to the user. OkHttp calls onResponse or onFailure on a background thread, so
 * each path moves its UI work to the activity's UI thread through the bridge. The JSON body
 * decides the outcome and the HTTP status code is not consulted; on success the bridge's WebView,
 * if one is set, is reloaded.
 */
package app.navigation;

import app.loading.LoadingDialog;

import app.dialog.ErrorDialogs;

import android.widget.Toast;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

class UploadCallback implements Callback {
    final WebBridge webBridge;
    final LoadingDialog dialog;

    UploadCallback(WebBridge webBridge, LoadingDialog dialog) {
        this.webBridge = webBridge;
        this.dialog = dialog;
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The body is read here, off the UI thread; a failed read is reported like a failed call.
        ResponseBody responseBody = response.body();
        final String body;
        try {
            body = responseBody != null ? responseBody.string() : null;
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        webBridge.activity.runOnUiThread(() -> {
            dialog.dismiss();

            // With no body the dialog is only dismissed and nothing else is shown.
            if (body != null) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    // getBoolean and getString throw JSONException when a key is missing or has
                    // the wrong type, which lands in the catch below just like a body that is not
                    // JSON.
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        ToastHelper.make(webBridge.activity, jsonObject.getString("message"), Toast.LENGTH_SHORT, ToastHelper.INFO).show();

                        if (webBridge.webView != null) {
                            webBridge.webView.reload();
                        }
                    } else {
                        ErrorDialogs.showErrorDialog(webBridge.activity, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showErrorDialog(webBridge.activity, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        webBridge.activity.runOnUiThread(() -> {
            dialog.dismiss();
            ErrorDialogs.showErrorDialog(webBridge.activity, exception.getMessage() != null ? exception.getMessage() : exception.toString(), false);
        });
    }
}
