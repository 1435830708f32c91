package com.calvodex.sdpod.v3api;

/**
 * What an entity handler answers for one operation.
 */
public class APIResult {
    public APIResponse er;

    public APIResult(APIResponse er) {
        this.er = er;
    }
}
