package com.calvodex.sdpod.v3api;

/**
 * What an authorization check is asked to verify besides the operation itself.
 */
public class AuthInfo {
    public EntityOperation parentOpertionToCheck;
}
