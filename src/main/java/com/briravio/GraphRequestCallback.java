/*
 * Serves as a Graph API JSON callback that discards both the returned object and the response, so
 * a request using it has no visible outcome here.
 */
package com.briravio;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

class GraphRequestCallback implements GraphRequest.GraphJSONObjectCallback {

    final FacebookHelper facebookHelper;

    GraphRequestCallback(FacebookHelper _facebookHelper)
    {
        facebookHelper = _facebookHelper;
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response)
    {
        // the response is ignored
    }
}
