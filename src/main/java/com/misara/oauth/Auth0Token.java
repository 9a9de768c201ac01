package com.misara.oauth;

import com.auth0.json.auth.TokenHolder;

/**
 * The tokens an Auth0 sign-in returns.
 */
public class Auth0Token {

    private final TokenHolder tokenHolder;

    public Auth0Token(TokenHolder tokenHolder) {
        this.tokenHolder = tokenHolder;
    }

    /**
     * @return the id token, which carries the user's profile
     */
    public JWT toJWT() {
        // Builds a new JWT from the id token on each call; nothing is cached.
        return new JWT(tokenHolder.getIdToken());
    }

}
