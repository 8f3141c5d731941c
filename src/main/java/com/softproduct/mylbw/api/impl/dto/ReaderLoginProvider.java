/*
 * Converts between a login's external provider text and a typed provider, in both directions. The
 * text maps to a SocialNet type, plus a provider id for OpenID. createFromExternalValue reads the
 * text, and toExternalValue writes back a provider id when one is set, or else the type name.
 */
package com.softproduct.mylbw.api.impl.dto;

import java.util.Locale;

/**
 * What a reader logged in with: a {@link SocialNet}, and for {@link SocialNet#OPEN_ID} also the
 * provider's id.
 */
public class ReaderLoginProvider {

    private SocialNet type;
    /** The OpenID provider's id; null for other types. */
    private String providerId;

    public ReaderLoginProvider() {
    }

    /** An {@link SocialNet#OPEN_ID} provider with the given id. */
    public ReaderLoginProvider(String providerId) {
        this.type = SocialNet.OPEN_ID;
        this.providerId = providerId;
    }

    /** A provider of the given type, without a provider id. */
    public ReaderLoginProvider(SocialNet type) {
        this.type = type;
    }

    public SocialNet getType() {
        return type;
    }

    /** The OpenID provider's id; null for other types. */
    public String getProviderId() {
        return providerId;
    }

    /**
     * The provider for an external value, such as a login's social-network field: null or empty
     * is {@link SocialNet#NONE}, a {@link SocialNet} name (any case) is that type, and any other
     * value is the id of an {@link SocialNet#OPEN_ID} provider.
     */
    public static ReaderLoginProvider createFromExternalValue(String value) {
        // Blank text counts as empty, so a value of spaces gives NONE, just as null does.
        if (value == null || value.trim().isEmpty()) {
            return new ReaderLoginProvider(SocialNet.NONE);
        }
        String trimmed = value.trim();
        for (SocialNet net : SocialNet.values()) {
            // The text is upper-cased with Locale.ROOT, so "facebook" or "Facebook" matches
            // FACEBOOK whatever the device locale is. "open_id" matches the OPEN_ID type itself
            // and gets no provider id.
            if (net.name().equals(trimmed.toUpperCase(Locale.ROOT))) {
                return new ReaderLoginProvider(net);
            }
        }
        // Any text that is not a type name becomes an OPEN_ID provider with the trimmed id. For
        // example, " my-provider " gives the id "my-provider".
        return new ReaderLoginProvider(trimmed);
    }

    /** The external value that {@link #createFromExternalValue} reads back as this provider. */
    public String toExternalValue() {
        // A provider id wins over the type name. So an OPEN_ID provider whose id equals a type
        // name, such as "twitter", reads back as TWITTER and not as OpenID.
        return providerId != null ? providerId : type.name();
    }
}
