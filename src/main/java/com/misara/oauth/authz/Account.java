/*
 * Serializable bean holding an account's name and email, each null until its setter is called.
 */
package com.misara.oauth.authz;

import java.io.Serializable;

public class Account implements Serializable {
    private String name;
    private String email;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
