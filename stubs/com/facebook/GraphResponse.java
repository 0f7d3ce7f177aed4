// Stand-in for the Facebook SDK's com.facebook.GraphResponse: what a GraphRequest answered
// (the same object its callback gets, or null when there was nothing to answer).
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    public JSONObject getJSONObject() {
        return object;
    }
}
