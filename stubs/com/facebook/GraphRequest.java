// Stand-in for the Facebook SDK's com.facebook.GraphRequest, "me" request only. There is no
// Graph server: executeAsync() answers on the main looper from the current Profile (the test
// account, see LoginManager.setTestAccount) when the token belongs to it, giving the asked
// "fields" it has (id, name, email; "id,name" when none are asked). Otherwise the callback gets
// a null object, as for a failed request.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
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
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = answerMe();
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse());
                }
            }
        });
    }

    private JSONObject answerMe() {
        Profile profile = Profile.getCurrentProfile();
        if (accessToken == null || profile == null || !profile.id.equals(accessToken.getUserId())) {
            return null;
        }
        JSONObject me = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                field = field.trim();
                String value = field.equals("id") ? profile.id
                        : field.equals("name") ? profile.name
                        : field.equals("email") ? profile.email : null;
                if (value != null) {
                    me.put(field, value);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
