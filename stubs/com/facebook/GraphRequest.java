// Stand-in for the Facebook SDK's GraphRequest (the Facebook SDK is not served here): /me answers the
// account set with FacebookSdk.setAccount while a token is current; other paths answer an empty
// object. Callbacks run on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The answer is built at once on the calling thread with no network request, and only the
     * callback is posted; the SDK's call also returns a task, not void.
     */
    public void executeAsync() {
        final GraphResponse response = new GraphResponse(answer());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private JSONObject answer() {
        // A missing or other user's token yields a null object with no error, whereas the SDK
        // reports a request error.
        if (accessToken == null || !accessToken.getUserId().equals(FacebookSdk.getAccountId())) {
            return null;
        }
        JSONObject object = new JSONObject();
        if (httpMethod != HttpMethod.GET || !graphPath.replaceAll("^/|/$", "").equals("me")) {
            return object;
        }
        String fields = parameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                if (field.equals("id")) {
                    object.put("id", FacebookSdk.getAccountId());
                } else if (field.equals("name")) {
                    object.put("name", FacebookSdk.getAccountName());
                } else if (field.equals("email") && accessToken.getPermissions().contains("email")) {
                    object.put("email", FacebookSdk.getAccountEmail());
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return object;
    }
}
