package com.calvodex.sdpod.v3api;

/**
 * The operations of the internal API; GET without a record id lists.
 */
public enum EntityOperation {
    GET, ADD, UPDATE, DELETE
}
