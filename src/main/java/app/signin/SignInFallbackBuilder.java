/*
 * Client factory registered for the internal sign-in API. Its creation method passes the options
 * to a helper, reads a static value, and then throws, so it returns no client.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

final class SignInFallbackBuilder extends B1.a_2.a_3 {
    public final B1.a_2.f_2 a(Context context, Looper looper, D1.d_2 settings, Object options, B1.f_2.a_2 connectionCallbacks, B1.f_2.b_2 failedListener) {
        android.support.v4.media.session.b_2.a(options);
        int value = c2.a_2.M;
        throw null;
    }
}
