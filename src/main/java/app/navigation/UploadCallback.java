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
        String bodyText = null;
        IOException readException = null;
        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            try {
                bodyText = responseBody.string();
            } catch (IOException e) {
                readException = e;
            }
        }
        final String body = bodyText;
        final IOException readError = readException;
        webBridge.activity.runOnUiThread(() -> {
            dialog.dismiss();

            if (body != null || readError != null) {
                try {
                    if (readError != null) {
                        throw readError;
                    }
                    JSONObject jsonObject = new JSONObject(body);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        ToastHelper.make(webBridge.activity, jsonObject.getString("message"), Toast.LENGTH_SHORT, ToastHelper.INFO).show();

                        if (webBridge.webView != null) {
                            webBridge.webView.reload();
                        }
                    } else {
                        ErrorDialogs.showErrorDialog(webBridge.activity, jsonObject.getString("message"), false);
                    }
                } catch (JSONException | IOException e) {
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
