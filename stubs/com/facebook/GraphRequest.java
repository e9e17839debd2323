// Stand-in for Facebook's Graph API "me" request: answers {"id","name"} of the token's account on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /**
     * Unlike the SDK, which queries the Graph API over the network, this stub answers from the
     * token's own id and name.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = new JSONObject();
            try {
                me.put("id", token.userId).put("name", token.name);
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
            callback.onCompleted(me, new GraphResponse());
        });
    }
}
