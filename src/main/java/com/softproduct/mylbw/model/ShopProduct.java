/*
 * A shop product carrying only the store's product id, which can be read but is never set here.
 */
package com.softproduct.mylbw.model;

/**
 * A product of the shop that sells a version.
 */
public class ShopProduct {

    /** The store's product id. */
    private String appleProductId;

    public ShopProduct() {
    }

    /** The store's product id. */
    public String getAppleProductId() {
        return appleProductId;
    }
}
