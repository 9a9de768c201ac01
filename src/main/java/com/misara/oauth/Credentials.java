/*
 * Immutable username, password and optional realm. The two-argument constructor leaves realm null,
 * which makes AuthenticationGateway use the login call without a realm; realm is package-private
 * so the gateway reads it directly.
 */
package com.misara.oauth;

public class Credentials {

    private final String username;
    private final String password;
    final String realm;

    public Credentials(String username, String password) {
        this(username, password, null);
    }

    public Credentials(String username, String password, String realm) {
        this.username = username;
        this.password = password;
        this.realm = realm;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

}
