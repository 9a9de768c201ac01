/*
 * Wraps a username and password into Credentials and trades them through AuthenticationGateway for
 * an Auth0Token. It then logs the access and keeps both values for later reads. Callers run
 * authenticate first, because until it succeeds the getters return null or fail.
 */
package com.misara.fx.login;

import com.misara.io.log.scalyr.ScalyrLogDelegator;
import com.misara.oauth.Auth0Token;
import com.misara.oauth.AuthenticationException;
import com.misara.oauth.AuthenticationGateway;
import com.misara.oauth.Credentials;

import java.util.logging.Logger;

public class JWTAuthenticator {

    private Credentials credentials = null;
    private Auth0Token userToken = null;

    public Credentials getCredentials() {
        return credentials;
    }

    public Auth0Token getUserToken() {
        return userToken;
    }

    /**
     * The login is recorded through ScalyrLogDelegator only after the gateway returns, so a failed
     * authentication logs no access.
     */
    private Auth0Token real_authenticate(Credentials credentials) throws Exception {
        Auth0Token ut = AuthenticationGateway.authenticateAsCurrent(credentials);
        ScalyrLogDelegator.logAccess(credentials.getUsername(), "Auth0:Login");
        return ut;
    }

    /**
     * Any failure is logged at SEVERE and rethrown as AuthenticationException carrying only the
     * message, and credentials stays set even then. Returns this for chaining.
     */
    public JWTAuthenticator authenticate(String username, String password) throws AuthenticationException {
        credentials = new Credentials(username, password);
        try {
            userToken = real_authenticate(credentials);
        } catch (Exception authEx) {
            Logger.getLogger(getClass().getName()).severe(authEx.getMessage());
            throw new AuthenticationException(authEx.getMessage());
        }
        return this;
    }

    public String getUsername() {
        return credentials.getUsername();
    }

    public String getPassword() {
        return credentials.getPassword();
    }

}
