package com.softproduct.mylbw.api.impl.dto;

/**
 * A device (gadget) registered to an account.
 */
public class GadgetNameAndMac {

    /** The device's identifier, used to disassociate it. */
    private String ifv;

    public GadgetNameAndMac() {
    }

    /** The device's identifier, used to disassociate it. */
    public String getIfv() {
        return ifv;
    }
}
