/*
 * Receives OkHttp's result for a request sent by HttpRequester and hands it to the caller's
 * callback on the activity's UI thread, skipping delivery once the activity is destroyed. A
 * successful response also stores any "new_token" value found in a JSON body. Failures are mapped
 * to a configured message.
 */
package app.navigation;

import com.w38s.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

class RequestCallback implements Callback {
    final HttpRequester requester;
    final String url;
    final HttpRequester.ResponseCallback callback;

    RequestCallback(HttpRequester requester, String url, HttpRequester.ResponseCallback callback) {
        this.requester = requester;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // peekBody buffers the whole body into a separate copy, which can still be read on the UI
        // thread after response.close() below.
        ResponseBody resBody = response.peekBody(Long.MAX_VALUE);
        
        if (!requester.activity.isDestroyed()) {
            requester.activity.runOnUiThread(() -> {
                try {
                    String body = resBody.string();
                    // onSuccess gets the body whatever the HTTP status, and the token is stored
                    // only after the caller's handler has run.
                    callback.onSuccess(body);

                    try {
                        JSONObject resp = new JSONObject(body);
                        
                        if (resp.has("new_token")) {
                            requester.storage.setToken(resp.getString("new_token"));
                        }
                    } catch (JSONException e) {
                        // response is not a JSON object; no token to store
                    }
                } catch (IOException e) {
                    callback.onError(e.getMessage());
                }
            });
        }
        
        response.close();
    }
    
    @Override
    public void onFailure(Call call, IOException e) {
        String error;

        // The order endpoint has its own failure message key and every other url uses "default";
        // an empty result falls back to the network_error string.
        if (url.equals(requester.storage.buildApiUrl("order"))) {
            error = requester.storage.getHttpFailureMessage("order", requester.appContext.getString(R.string.network_error));
        } else {
            error = requester.storage.getHttpFailureMessage("default", requester.appContext.getString(R.string.network_error));
        }

        if (!requester.activity.isDestroyed()) {
            requester.activity.runOnUiThread(() -> {
                callback.onError(error.isEmpty() ? requester.appContext.getString(R.string.network_error) : error);
            });
        }
    }
}
