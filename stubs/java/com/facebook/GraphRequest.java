// Stand-in for the Facebook SDK's GraphRequest: the "me" request, answered from the access token it
// carries through the main looper; like the SDK, a call with the current token refreshes it.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;

import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        Log.d("GraphRequest", "GET me fields=" + parameters.getString("fields"));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accessToken == null) {
                Log.w("GraphRequest", "me: no access token");
                callback.onCompleted(null, new GraphResponse(null));
                return;
            }
            if (accessToken == AccessToken.getCurrentAccessToken()) {
                AccessToken.setCurrentAccessToken(accessToken.refreshed());
            }
            JSONObject me = new JSONObject(Collections.singletonMap("id", accessToken.getUserId()));
            callback.onCompleted(me, new GraphResponse(me));
        });
    }
}
