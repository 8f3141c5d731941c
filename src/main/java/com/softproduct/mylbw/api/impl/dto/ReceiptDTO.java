/*
 * An empty response body for a receipt submission; it carries no fields.
 */
package com.softproduct.mylbw.api.impl.dto;

/**
 * The server's answer to a submitted store receipt.
 */
public class ReceiptDTO {

    public ReceiptDTO() {
    }
}
