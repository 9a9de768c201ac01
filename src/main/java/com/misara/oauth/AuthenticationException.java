/*
 * Checked exception that the gateway throws with the server's message when a sign-in is refused.
 */
package com.misara.oauth;

public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }

}
