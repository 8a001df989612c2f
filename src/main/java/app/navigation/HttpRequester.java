/*
 * Sends form-encoded POST requests with OkHttp and reports the outcome through a two-method
 * callback. request forwards to execute, which copies every parameter into the form body and
 * builds a client with 60-second timeouts. The client sends HTTP Basic credentials taken from the
 * auth_username and auth_token parameters, and execute enqueues the call with a RequestCallback.
 * The activity and the AppManager instance are kept so RequestCallback can check whether the
 * activity is alive, post to its UI thread, and read or store settings.
 */
package app.navigation;

import app.config.AppManager;

import android.app.Activity;
import android.content.Context;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpRequester {
    /**
     * RequestCallback and execute invoke both methods on the activity's UI thread, and only while
     * the activity isn't destroyed.
     */
    public static interface ResponseCallback {
        void onSuccess(String response);
        void onError(String message);
    }
    
    final Activity activity;
    final Context appContext;
    final AppManager storage;
    
    public HttpRequester(Activity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
        storage = AppManager.getInstance(activity);
    }
    
    /**
     * The auth parameters are read for credentials but also stay in the form body, since every
     * entry is copied below; null values are sent as empty strings.
     */
    private void execute(String url, Map params, ResponseCallback callback, boolean addAuth) {
        String username = "";
        String token = "";
        
        if (params.containsKey("auth_username")) {
            username = (String) params.get("auth_username");
        }
        
        if (params.containsKey("auth_token")) {
            token = (String) params.get("auth_token");
        }
        
        FormBody.Builder formBuilder = new FormBody.Builder();
        
        for (Object obj : params.entrySet()) {
            formBuilder.add((String) ((Map.Entry) obj).getKey(), ((Map.Entry) obj).getValue() == null ? "" : (String) ((Map.Entry) obj).getValue());
        }
        
        Request request = new Request.Builder()
                .url(url)
                .post(formBuilder.build())
                .build();
        
        OkHttpClient client;

        if (url.contains("https://")) {
            try {
                client = createAuthClient(new OkHttpClient(), username, token);
            } catch (Exception e) {
                if (!activity.isDestroyed()) {
                    activity.runOnUiThread(() -> {
                        callback.onError(e.getMessage());
                    });
                }
                
                return;
            }
        } else {
            // The lambda below needs effectively final locals, and username and token were
            // reassigned above, so they are copied first.
            String usernameCopy = username;
            String tokenCopy = token;

            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .authenticator((route, response) -> {
                        // OkHttp calls this when the server answers with an authentication
                        // challenge, and the request is repeated with a Basic Authorization header
                        // built from the copied credentials, with nulls sent as empty strings.
                        String basicCredentials = Credentials.basic(usernameCopy == null ? "" : usernameCopy, tokenCopy == null ? "" : tokenCopy);
                        return response.request().newBuilder().header("Authorization", basicCredentials).build();
                    })
                    .build();
        }

        client.newCall(request).enqueue(new RequestCallback(this, url, callback));
    }
    
    /**
     * Derives a client from the given one, with the same timeouts and Basic authenticator as the
     * plain branch plus an SSL socket factory built from the default trust managers. The first
     * trust manager is cast to X509TrustManager, the type OkHttp requires.
     */
    private static OkHttpClient createAuthClient(OkHttpClient client, String username, String token) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        // system default trust store
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        final SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, new SecureRandom());
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        builder.authenticator((route, response) -> {
            String basicCredentials = Credentials.basic(username, token);
            return response.request().newBuilder().header("Authorization", basicCredentials).build();
        });
        builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
        return builder.build();
    }

    /**
     * The last argument tells execute whether the url lies under the API base that AppManager
     * builds.
     */
    public void request(String url, Map params, ResponseCallback callback) {
        execute(url, params, callback, url.startsWith(storage.buildApiUrl("/")));
    }
}
