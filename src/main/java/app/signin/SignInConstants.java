/*
 * Holds the static keys, builders, scopes and API descriptors for sign-in. API pairs
 * SignInClientBuilder with CLIENT_KEY, and INTERNAL_API pairs SignInFallbackBuilder with a
 * separate internal key.
 */
package app.signin;

import com.google.android.gms.common.api.Scope;

public abstract class SignInConstants {
    public static final B1.a_2.g_2 CLIENT_KEY = new B1.a_2.g_2();
    public static final B1.a_2.g_2 INTERNAL_CLIENT_KEY;
    public static final B1.a_2.a_3 CLIENT_BUILDER;
    static final B1.a_2.a_3 INTERNAL_CLIENT_BUILDER;
    public static final Scope PROFILE_SCOPE;
    public static final Scope EMAIL_SCOPE;
    public static final B1.a_2 API;
    public static final B1.a_2 INTERNAL_API;

    static {
        // The same key object becomes INTERNAL_CLIENT_KEY and is passed to INTERNAL_API, so the
        // two always match.
        B1.a_2.g_2 internalKey = new B1.a_2.g_2();
        INTERNAL_CLIENT_KEY = internalKey;
        CLIENT_BUILDER = new SignInClientBuilder();
        INTERNAL_CLIENT_BUILDER = new SignInFallbackBuilder();
        // These are scopes for the "profile" and "email" strings.
        PROFILE_SCOPE = new Scope("profile");
        EMAIL_SCOPE = new Scope("email");
        API = new B1.a_2("SignIn.API", SignInConstants.CLIENT_BUILDER, SignInConstants.CLIENT_KEY);
        INTERNAL_API = new B1.a_2("SignIn.INTERNAL_API", SignInConstants.INTERNAL_CLIENT_BUILDER, internalKey);
    }
}
