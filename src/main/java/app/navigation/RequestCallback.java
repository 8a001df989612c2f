package app.navigation;

import app.http.HttpCall;
import app.http.HttpCallback;
import app.http.HttpResponse;
import app.http.ResponseBody;

import com.w38s.R;

import java.io.EOFException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class RequestCallback implements HttpCallback {
    final HttpRequester requester;
    final String url;
    final HttpRequester.ResponseCallback callback;

    RequestCallback(HttpRequester requester, String url, HttpRequester.ResponseCallback callback) {
        this.requester = requester;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void onResponse(HttpCall call, HttpResponse response) throws EOFException {
        ResponseBody resBody = response.peekBody(Long.MAX_VALUE);
        
        if (!requester.activity.isDestroyed()) {
            requester.activity.runOnUiThread(() -> {
                try {
                    callback.onSuccess(resBody.string());

                    try {
                        JSONObject resp = new JSONObject(resBody.string());
                        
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
    public void onFailure(HttpCall call, IOException e) {
        String error;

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
