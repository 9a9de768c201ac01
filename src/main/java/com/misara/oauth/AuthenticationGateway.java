package com.misara.oauth;

import com.auth0.client.auth.AuthAPI;
import com.auth0.exception.APIException;
import com.auth0.exception.Auth0Exception;
import com.auth0.net.TokenRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * static gateway to Auth0: signs the current user in and keeps the user's token.
 * Its settings come from /security.properties, each overridable by a system property of the same name.
 */
public class AuthenticationGateway {

    private static final Properties settings = new Properties();
    /**
     * Null until the first successful sign-in; volatile because the signing-in thread is not the
     * one that reads it.
     */
    private static volatile Auth0Token authUserToken;

    static {
        // A missing file gives a null stream, and Properties.load then throws
        // NullPointerException, so the class fails to initialise.
        try (InputStream in = AuthenticationGateway.class.getResourceAsStream("/security.properties")) {
            settings.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static String setting(String name) {
        // A system property wins over the file; with neither set the result is null.
        return System.getProperty(name, settings.getProperty(name));
    }

    /**
     * Signs the user in with Auth0 and keeps the result as the current user's token.
     *
     * @throws AuthenticationException carrying the server's message when Auth0 refuses the sign-in
     */
    public static Auth0Token authenticateAsCurrent(Credentials credentials) throws Auth0Exception, AuthenticationException {
        AuthAPI authAPI = new AuthAPI(setting("auth0.domain"), setting("auth0.clientId"), setting("auth0.clientSecret"));
        // A null realm selects the plain password login; otherwise the realm is sent as well.
        TokenRequest request = credentials.realm == null
                ? authAPI.login(credentials.getUsername(), credentials.getPassword())
                : authAPI.login(credentials.getUsername(), credentials.getPassword(), credentials.realm);
        try {
            // The token is replaced only when execute succeeds; a refused sign-in leaves the
            // previous token current. Other Auth0Exceptions, such as network failures, pass
            // through unchanged.
            authUserToken = new Auth0Token(request.setScope("openid profile email").execute());
        } catch (APIException ex) {
            throw new AuthenticationException(ex.getDescription());
        }
        return authUserToken;
    }

    public static Auth0Token getAuthUserToken() {
        return authUserToken;
    }

    public static String authorizationHost() {
        return setting("authorization.host");
    }

}
