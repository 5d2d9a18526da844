// Stand-in for the Facebook SDK's login: no account is signed in unless a test signs a profile in
// with signInForTest. A login answers, on the main thread, the callback registered last: onCancel
// with no profile, otherwise onSuccess with the profile's token, which becomes current until
// logOut. No network.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();
    private static JSONObject profile;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Test hook: the Facebook account later logins sign in to; a null id signs it out again. Null
     * fields are left out of the profile, as when the user did not share them.
     */
    public static void signInForTest(String id, String email, String firstName, String lastName) {
        if (id == null) {
            profile = null;
            return;
        }
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", id);
        if (email != null)
            fields.put("email", email);
        if (firstName != null)
            fields.put("first_name", firstName);
        if (lastName != null)
            fields.put("last_name", lastName);
        profile = new JSONObject(fields);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> to = callback;
        JSONObject signedIn = profile;
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token = signedIn == null ? null : new AccessToken(signedIn);
            if (token != null)
                AccessToken.setCurrentAccessToken(token);
            if (to == null)
                return;
            if (token == null)
                to.onCancel();
            else
                to.onSuccess(new LoginResult(token));
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
