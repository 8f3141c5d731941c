/*
 * A read-only notice pairing a document id with the end of its read right. Nothing sets the
 * fields, so they stay 0 and null unless filled from outside.
 */
package com.softproduct.mylbw.model;

import java.util.Date;

/**
 * Notice that the read right for a document ends or has ended.
 */
public class ReadRightNotification {

    private long documentId;
    /** When the read right ends; null when no date is known. */
    private Date readRightEndDate;

    public ReadRightNotification() {
    }

    public long getDocumentId() {
        return documentId;
    }

    /** When the read right ends; null when no date is known. */
    public Date getReadRightEndDate() {
        return readRightEndDate;
    }
}
