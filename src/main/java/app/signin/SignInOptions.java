/*
 * Options for the sign-in API. Every field is fixed by its initializer and the constructor ignores
 * its arguments, so every instance, DEFAULT_OPTIONS included, holds the same values.
 */
package app.signin;

import D1.n_2;

public final class SignInOptions implements B1.a_2.d_2 {
    public static final SignInOptions DEFAULT_OPTIONS = new SignInOptions(false, false, null, false, null, null, false, null, null, null);
    private final boolean requestProfile = false;
    private final boolean requestEmail = false;
    private final String accountName = null;
    private final boolean requestIdToken = false;
    private final boolean requestServerAuthCode = false;
    private final String serverClientId = null;
    private final String hostedDomain = null;
    private final Long expiryTime = null;
    private final Long tokenExpiry = null;

    /**
     * Returns true for the same instance and false for any object that is not SignInOptions.
     * Otherwise the result comes from n_2.a applied to pairs of nulls, with no field of either
     * object compared.
     */
    public final boolean equals(Object other) {
        if(other == this) {
            return true;
        }

        if(!(other instanceof SignInOptions)) {
            return false;
        }

        boolean otherRequestProfile = ((SignInOptions)other).requestProfile;
        return n_2.a(null, null) && n_2.a(null, null) && n_2.a(null, null) && n_2.a(null, null) && n_2.a(null, null);
    }

    /**
     * Hashes a fixed array of the same constants that the fields hold, so every instance has the
     * same hash code.
     */
    public final int hashCode() {
        return n_2.b(new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null, null, null});
    }

    /**
     * The arguments are accepted but none is stored.
     */
    SignInOptions(boolean requestProfile, boolean requestEmail, String accountName, boolean requestIdToken, String serverClientId, String hostedDomain, boolean requestServerAuthCode, Long expiryTime, Long tokenExpiry, SignInOptionsBuilder builder) {
        super();
    }
}
