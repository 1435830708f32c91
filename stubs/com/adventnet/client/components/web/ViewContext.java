// Stand-in for the list-view framework (a renderer, not rebuilt): the request a list view answers and the
// view's state parameters, kept across its requests.
package com.adventnet.client.components.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {
    private final HttpServletRequest request;
    private final Map<String, Object> stateParameters = new HashMap<>();

    public ViewContext(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public Object getStateParameter(String name) {
        return stateParameters.get(name);
    }

    public void setStateParameter(String name, Object value) {
        stateParameters.put(name, value);
    }
}
