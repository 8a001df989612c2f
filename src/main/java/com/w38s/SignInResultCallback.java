package com.w38s;

import credential.AuthResult;
import credential.ResultCallback;

import session.SessionData;

import signin.AuthResponseParser;

/**
 * Passes Google credential results to the activity on the UI thread. Errors end in a method that
 * does nothing, so a failed sign-in leaves the screen unchanged.
 */
class SignInResultCallback implements ResultCallback {
    final LoginActivity activity;

    SignInResultCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Object error) {
        // The error object is cast to SessionData, so an error of any other type throws
        // ClassCastException.
        this.onSessionReady((SessionData) error);
    }

    public void onSessionReady(SessionData sessionData) {
        // Sign-in failures are ignored.
    }

    public void onSessionResult(AuthResult sessionResult) {
        AuthResponseParser googleDetails = AuthResponseParser.parse(sessionResult.getResult().getData());
        activity.runOnUiThread(() -> activity.signInWithGoogle(googleDetails.getEmail(), googleDetails.getToken()));
    }

    @Override
    public void onResult(Object authResult) {
        onSessionResult((AuthResult) authResult);
    }
}
