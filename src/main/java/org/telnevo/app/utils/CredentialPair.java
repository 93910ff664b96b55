package org.telnevo.app.utils;

/**
 * A username and its password, as edited by the password dialog.
 */
public class CredentialPair<U, P> {

    private U username;
    private P password;

    public U getUsername() {
        return username;
    }

    public void setUsername(U username) {
        this.username = username;
    }

    public P getPassword() {
        return password;
    }

    public void setPassword(P password) {
        this.password = password;
    }
}
