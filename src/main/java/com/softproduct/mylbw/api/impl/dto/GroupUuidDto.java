/*
 * A write-only request body: the uuid is set before sending, and the class has no getter for it.
 */
package com.softproduct.mylbw.api.impl.dto;

/**
 * Request body that names an annotation group: {@code {"uuid": ...}}.
 */
public class GroupUuidDto {

    private String uuid;

    public GroupUuidDto() {
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
