/*
 * An empty response body for server calls that only report success.
 */
package com.softproduct.mylbw.api.impl.dto;

/**
 * A server answer that carries no data beyond success.
 */
public class BaseResponse {

    public BaseResponse() {
    }
}
