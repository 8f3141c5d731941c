/*
 * The constant names are the external values that ReaderLoginProvider matches, ignoring case.
 */
package com.softproduct.mylbw.api.impl.dto;

/**
 * How a reader logs in: plainly (NONE), through a social network, an OpenID provider or RABRS.
 */
public enum SocialNet {
    NONE,
    FACEBOOK,
    TWITTER,
    GOOGLEPLUS,
    OPEN_ID,
    RABRS
}
