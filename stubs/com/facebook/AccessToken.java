// Stand-in for the Facebook SDK's access token: the token of a profile a test signed in with
// LoginManager.signInForTest; it is current from a login until logOut, and there is none by
// default. No network.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class AccessToken {

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    private static AccessToken current;

    /** The profile's fields id, email, first_name and last_name, as far as it has them. */
    final JSONObject profile;

    /** Made by LoginManager for the signed-in profile. */
    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    public String getUserId() {
        return profile.optString("id");
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    /** On the main thread: OnTokenRefreshed with the current token, or OnTokenRefreshFailed if none. */
    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token = current;
            if (token != null)
                callback.OnTokenRefreshed(token);
            else
                callback.OnTokenRefreshFailed(new FacebookException("No current access token"));
        });
    }
}
