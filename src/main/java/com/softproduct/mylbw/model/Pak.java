/*
 * A read-only account record: login, password, an error key and four state flags. Nothing in the
 * class sets a field, so a bare instance has null strings and all flags false.
 */
package com.softproduct.mylbw.model;

/**
 * A PAK account: a login with its password and state.
 */
public class Pak {

    private String login;
    private String password;
    /** The server's error key for this account; null when there is none. */
    private String error;
    private boolean isReader;
    /**
     * Blocked, valid and activated are separate flags; the class derives none of them from
     * another.
     */
    private boolean isBlocked;
    private boolean isValid;
    private boolean isActivated;

    public Pak() {
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    /** The server's error key for this account; null when there is none. */
    public String getError() {
        return error;
    }

    public boolean isReader() {
        return isReader;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public boolean isValid() {
        return isValid;
    }

    public boolean isActivated() {
        return isActivated;
    }
}
