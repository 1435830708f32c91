package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * An event on an entity's record, raised while an API request is handled.
 */
public class EntityEvent {
    public APIRequest request;

    public EntityEvent(APIRequest request) {
        this.request = request;
    }
}
