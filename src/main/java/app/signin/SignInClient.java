/*
 * Client type for the sign-in API, extending B1.a_2.f_2 with disconnect and callback registration.
 */
package app.signin;

public interface SignInClient extends B1.a_2.f_2 {
    void disconnect();

    void registerCallback(c2.f_2 callbacks);
}
