/*
 * Factory used for SignInConstants.API. It requires the options to be SignInOptions and creates a
 * c2.a_2 client from the settings and callbacks.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

final class SignInClientBuilder extends B1.a_2.a_3 {
    public final B1.a_2.f_2 a(Context context, Looper looper, D1.d_2 settings, Object options, B1.f_2.a_2 connectionCallbacks, B1.f_2.b_2 failedListener) {
        // The cast throws ClassCastException for options of any other type; the cast value is not
        // used further.
        options = ((SignInOptions)options);
        return new c2.a_2(context, looper, true, settings, c2.a_2.k0(settings), connectionCallbacks, failedListener);
    }
}
