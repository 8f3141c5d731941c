/*
 * A device entry with a name and an identifier, exposed read-only: nothing in the class sets
 * either field, so both stay null unless filled from outside.
 */
package com.softproduct.mylbw.api.impl.dto;

/**
 * A device (gadget) registered to an account.
 */
public class GadgetNameAndMac {

    /** The device's identifier, used to disassociate it. */
    private String ifv;
    /** The device's name, shown in the list of gadgets. */
    private String name;

    public GadgetNameAndMac() {
    }

    /** The device's identifier, used to disassociate it. */
    public String getIfv() {
        return ifv;
    }

    /** The device's name, shown in the list of gadgets. */
    public String getName() {
        return name;
    }
}
