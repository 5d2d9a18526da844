// Stand-in for the Facebook SDK's Graph request: only the "me" request, answered on the main
// thread from the signed-in profile behind the token with the fields asked for in "fields"
// (comma separated; "id" when none are asked). No network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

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

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Without a token the answer is a null object and a response with an error. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null)
                return;
            if (accessToken == null) {
                callback.onCompleted(null, new GraphResponse(new FacebookRequestError("An access token is required")));
                return;
            }
            Map<String, Object> fields = new HashMap<>();
            for (String field : parameters.getString("fields", "id").split(",")) {
                Object value = accessToken.profile.opt(field.trim());
                if (value != null)
                    fields.put(field.trim(), value);
            }
            callback.onCompleted(new JSONObject(fields), new GraphResponse(null));
        });
    }
}
