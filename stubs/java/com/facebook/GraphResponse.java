// Stand-in for the Facebook SDK's GraphResponse: the answer to one Graph request, its JSON body
// (null when the request failed).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
