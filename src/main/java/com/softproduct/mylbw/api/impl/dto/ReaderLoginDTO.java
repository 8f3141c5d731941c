/*
 * Login credentials exposed only through getters, so the fields stay null unless filled from
 * outside.
 */
package com.softproduct.mylbw.api.impl.dto;

/**
 * The credentials of a reader login attempt.
 */
public class ReaderLoginDTO {

    private String login;
    private String password;
    /** The social network used, as its external value; null or empty for a plain login. */
    private String socnet;

    public ReaderLoginDTO() {
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The social network used, as its external value (see
     * {@link ReaderLoginProvider#createFromExternalValue(String)}); null or empty for a plain
     * login.
     */
    public String getSocnet() {
        return socnet;
    }
}
