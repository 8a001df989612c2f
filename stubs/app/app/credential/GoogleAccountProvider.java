/*
 * Stand-in for the Google sign-in provider of Credential Manager (sign-in services are not rebuilt
 * here). It answers a Google ID request with an unsigned ID token for the account that the system
 * property "w38s.google.account" names, by default the server stand-in's budi@example.com. The
 * manifest names it in the meta-data of its Holder service, where Credential Manager looks for
 * providers.
 */
package app.credential;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.ClearCredentialUnsupportedException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAccountProvider implements CredentialProvider {
    public static final String ACCOUNT_PROPERTY = "w38s.google.account";

    public GoogleAccountProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String email = System.getProperty(ACCOUNT_PROPERTY, "budi@example.com");
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetGoogleIdOption) {
                String token;
                try {
                    // Unlike Google's provider, which returns a Google-signed ID token after the
                    // user picks an account, this builds an unsigned token (alg none, empty
                    // signature) for the property's account with no UI.
                    token = encode(new JSONObject().put("alg", "none")) + "."
                            + encode(new JSONObject().put("iss", "https://accounts.google.com").put("sub", email).put("email", email)
                            .put("aud", ((GetGoogleIdOption) option).getServerClientId())) + ".";
                } catch (JSONException e) {
                    break;
                }
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).build();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                return;
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException()));
    }

    private static String encode(JSONObject part) {
        return Base64.encodeToString(part.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException()));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onError(new ClearCredentialUnsupportedException()));
    }

    /**
     * The manifest entry whose meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY" names the
     * provider; it is never started.
     */
    public static class Holder extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
