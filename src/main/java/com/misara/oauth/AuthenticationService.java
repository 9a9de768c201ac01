/*
 * JavaFX Service that signs in off the FX thread. Every start creates a new Task whose call runs
 * JWTAuthenticator.authenticate with the stored username and password, and the Task yields the
 * authenticator that call returns.
 */
package com.misara.oauth;

import com.misara.fx.login.JWTAuthenticator;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class AuthenticationService extends Service<JWTAuthenticator> {

    private final Credentials credentials;

    public AuthenticationService(Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    protected Task<JWTAuthenticator> createTask() {
        return new Task<JWTAuthenticator>() {
            @Override
            protected JWTAuthenticator call() throws Exception {
                return new JWTAuthenticator().authenticate(credentials.getUsername(), credentials.getPassword());
            }
        };
    }

}
