/*
 * Declares Play services Feature constants, each at version 1, for three credential actions.
 * ALL_ACTIONS groups all three so code can pass them together.
 */
package app.credential.proxy;

import com.google.android.gms.common.Feature;

public abstract class CredentialActions {
    public static final Feature GET_CREDENTIAL_ACTION = new Feature("GET_CREDENTIAL", 1L);
    public static final Feature CREDENTIAL_REGISTRY_ACTION = new Feature("CREDENTIAL_REGISTRY", 1L);
    public static final Feature CLEAR_REGISTRY_ACTION = new Feature("CLEAR_REGISTRY", 1L);
    public static final Feature[] ALL_ACTIONS = new Feature[]{
            GET_CREDENTIAL_ACTION,
            CREDENTIAL_REGISTRY_ACTION,
            CLEAR_REGISTRY_ACTION
    };
}
