/*
 * Stand-in for the app's hidden-string class, which is not in the tree. It decodes nothing: every
 * call returns the server address that the system property "w38s.server" gives, by default the
 * server stand-in of stubs/server on this machine (http://127.0.0.1:8080).
 */
package app.navigation;

public final class SecureStrings {
    public static final String SERVER_PROPERTY = "w38s.server";

    public static String get(String key, String data) {
        return System.getProperty(SERVER_PROPERTY, "http://127.0.0.1:8080");
    }
}
