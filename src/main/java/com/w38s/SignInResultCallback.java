/*
 * Connects Credential Manager to the login screen. A successful response becomes a Google ID token
 * credential, and its id and token go to LoginActivity.signInWithGoogle on the UI thread, because
 * this callback runs on the caller's executor thread. Errors go to onSessionReady.
 */
package com.w38s;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

class SignInResultCallback implements CredentialManagerCallback {
    final LoginActivity activity;

    SignInResultCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Object error) {
        // The error object is cast to GetCredentialException, so an error of any other type throws
        // ClassCastException.
        this.onSessionReady((GetCredentialException) error);
    }

    public void onSessionReady(GetCredentialException sessionData) {
        // Sign-in failures are ignored.
    }

    public void onSessionResult(GetCredentialResponse sessionResult) {
        GoogleIdTokenCredential googleDetails = GoogleIdTokenCredential.createFrom(sessionResult.getCredential().getData());
        activity.runOnUiThread(() -> activity.signInWithGoogle(googleDetails.getId(), googleDetails.getIdToken()));
    }

    /**
     * The result arrives as Object and is cast, so a response of any other type throws
     * ClassCastException.
     */
    @Override
    public void onResult(Object authResult) {
        onSessionResult((GetCredentialResponse) authResult);
    }
}
