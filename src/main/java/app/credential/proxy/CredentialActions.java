package app.credential.proxy;

import feature.CredentialAction;

public abstract class CredentialActions {
    public static final CredentialAction GET_CREDENTIAL_ACTION = new CredentialAction("GET_CREDENTIAL", 1L);
    public static final CredentialAction CREDENTIAL_REGISTRY_ACTION = new CredentialAction("CREDENTIAL_REGISTRY", 1L);
    public static final CredentialAction CLEAR_REGISTRY_ACTION = new CredentialAction("CLEAR_REGISTRY", 1L);
    /**
     * Lists the three actions above, each at version 1.
     */
    public static final CredentialAction[] ALL_ACTIONS = new CredentialAction[]{
            GET_CREDENTIAL_ACTION,
            CREDENTIAL_REGISTRY_ACTION,
            CLEAR_REGISTRY_ACTION
    };
}
