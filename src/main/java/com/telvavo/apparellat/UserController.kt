/*
 * Keeps the signed-in user's state and wraps the user-related web service calls as one singleton.
 * The session string and the FCM token are cached in private fields and backed by shared
 * preferences. Login calls a create-session endpoint, stores the returned session, then calls
 * me(). me() loads the User and calls addToken(), which takes the Firebase token, deletes a stale
 * server token if there is one and registers the new one. logout() undoes this: it clears tokens,
 * session, distance, user and matches. Results reach callers by translating WebServiceController
 * outcomes into data or localized messages.
 */
package com.telvavo.apparellat

import android.content.Context
import android.graphics.Bitmap
import com.facebook.login.LoginManager
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.loopj.android.http.RequestParams
import org.json.JSONArray
import org.json.JSONObject

object UserController {
    /**
     * Set by me() after a successful profile fetch and cleared by logout(); addToken() reads it to
     * decide whether to register a push token.
     */
    var user: User? = null
    var tmpPhoto: Bitmap? = null
    /**
     * In-memory copy of the stored token; null means either not loaded yet or nothing stored, so
     * the getter rereads preferences on every call while no token exists.
     */
    private var _currentFCMToken: String? = null
    private var _userSession: String? = null

    /**
     * Returns 5 when nothing has been stored yet; logout() also writes 5 back, so a new session
     * starts from the same default.
     */
    fun maxDistance(context: Context): Int {
        return context.getSharedPreferences("com.telvavo.apparellat.prefs", Context.MODE_PRIVATE).getInt("maxDistance", 5)
    }

    fun setMaxDistance(context: Context, value: Int) {
        with (context.getSharedPreferences("com.telvavo.apparellat.prefs", Context.MODE_PRIVATE).edit()) {
            putInt("maxDistance", value)
            // commit() writes synchronously, so the value is on disk before this method returns.
            commit()
        }
    }

    fun currentFCMToken(context: Context): String? {
        if (_currentFCMToken == null) {
            _currentFCMToken = context.getSharedPreferences("com.telvavo.apparellat.prefs", Context.MODE_PRIVATE).getString("currentFCMToken", null)
        }
        return _currentFCMToken
    }

    /**
     * A null value removes the key instead of storing null, so currentFCMToken() then sees it as
     * absent; the cache is updated only after the write.
     */
    fun setCurrentFCMToken(context: Context, value: String?) {
        with (context.getSharedPreferences("com.telvavo.apparellat.prefs", Context.MODE_PRIVATE).edit()) {
            if (value == null) {
                remove("currentFCMToken")
            } else {
                putString("currentFCMToken", value)
            }
            commit()
        }
        _currentFCMToken = value
    }

    /**
     * Same lazy pattern as currentFCMToken(): the preference is read only while the cached value
     * is null.
     */
    fun userSession(context: Context): String? {
        if (_userSession == null) {
            _userSession = context.getSharedPreferences("com.telvavo.apparellat.prefs", Context.MODE_PRIVATE).getString("userSession", null)
        }
        return _userSession
    }

    fun setUserSession(context: Context, value: String?) {
        with (context.getSharedPreferences("com.telvavo.apparellat.prefs", Context.MODE_PRIVATE).edit()) {
            if (value == null) {
                remove("userSession")
            } else {
                putString("userSession", value)
            }
            commit()
        }
        _userSession = value
    }

    /**
     * On success the caller gets null. On failure it gets the server's JSON body when one came
     * back, or else a localized unknown-error string, so onFailure can receive either a JSONObject
     * or a String.
     */
    fun restorePassword(context: Context, email: String, callback: Callback) {
        val params = RequestParams()
        params.put("email", email)
        WebServiceController.requestData(context, "users/restore_password", WebServiceController.HTTPMethod.POST, params, callback = object: Callback {
            override fun onSuccess(arg: Any?) {
                callback.onSuccess(null)
            }

            override fun onFailure(arg: Any?) {
                // Failures are read as a pair of HTTP status and optional JSON body; any other
                // shape leaves dataPair null and falls to the generic message.
                val dataPair = (arg as? Pair<Int, JSONObject?>)
                val data = dataPair?.second
                if (data != null) {
                    callback.onFailure(data)
                } else {
                    callback.onFailure(context.getString(R.string.unknown_error))
                }
            }

        })
    }

    /**
     * The email/password path runs when facebookId is null, otherwise the Facebook path runs. Both
     * chain into me(), so the caller's onSuccess fires only after the user profile has loaded.
     */
    fun log(context: Context, facebookId: String? = null, email: String, password: String? = null, callback: Callback?) {
        if (facebookId == null) {
            val params = RequestParams()
            params.put("device", WebServiceController.device(context))
            params.put("email", email)
            params.put("password", password)
            WebServiceController.requestData(context, "users/create_session", WebServiceController.HTTPMethod.POST, params, callback = object: Callback {

                override fun onSuccess(arg: Any?) {
                    val data = (arg as? JSONObject)
                    // A success response without a "session" field is reported the same way as a
                    // connection failure.
                    if (data != null && data.has("session")) {
                        // The session is persisted before me() runs, so it is already available to
                        // that request.
                        setUserSession(context, data.get("session") as String)
                        me(context, callback)
                    } else {
                        callback?.onFailure(context.getString(R.string.no_connection))
                    }
                }

                override fun onFailure(arg: Any?) {
                    val dataPair = (arg as? Pair<Int, JSONObject>)
                    // Only status 401 is treated as wrong credentials; every other failure,
                    // including one with no status, is shown as no connection.
                    if (dataPair != null && dataPair.first == 401) {
                        callback?.onFailure(context.getString(R.string.invalid_credentials))
                    } else {
                        callback?.onFailure(context.getString(R.string.no_connection))
                    }
                }

            })
        } else {
            val params = RequestParams()
            params.put("fbid", facebookId)
            params.put("email", email)
            params.put("device", WebServiceController.device(context))
            WebServiceController.requestData(context, "users/create_session_from_facebook", WebServiceController.HTTPMethod.POST, params, callback = object: Callback {
                override fun onSuccess(arg: Any?) {
                    val data = (arg as? JSONObject)
                    if (data != null && data.has("session")) {
                        setUserSession(context, data.get("session") as String)
                        me(context, callback)
                    } else {
                        callback?.onFailure(context.getString(R.string.no_connection))
                    }
                }

                override fun onFailure(arg: Any?) {
                    val dataPair = (arg as? Pair<Int, JSONObject>)
                    if (dataPair != null && dataPair.first == 401) {
                        // Unauthorized Facebook session is reported without a message
                        callback?.onFailure(null)
                    } else {
                        callback?.onFailure(context.getString(R.string.no_connection))
                    }
                }

            })
        }
    }

    /**
     * Checks whether a Facebook user is already known. Reports the answer as a Pair of Booleans
     * (exists, added).
     */
    fun exists(context: Context, facebookId: String, email: String, callback: Callback) {
        val params = RequestParams()
        params.put("fbid", facebookId)
        params.put("email", email)
        // No HTTP method is passed, so requestData's default method is used.
        WebServiceController.requestData(context, "users/exists_facebook_user", params = params, callback = object : Callback {
            override fun onSuccess(arg: Any?) {
                val data = (arg as? JSONObject)
                // A missing or null field counts as false; for example {"exists": true} yields
                // Pair(true, false).
                val exists = if (data != null && data.has("exists") && !data.isNull("exists")) data.getBoolean("exists") else false
                val added = if (data != null && data.has("added") && !data.isNull("added")) data.getBoolean("added") else false

                callback.onSuccess(Pair(exists, added))
            }

            // Every failure maps to the no-connection message, whatever the status.
            override fun onFailure(arg: Any?) {
                callback.onFailure(context.getString(R.string.no_connection))
            }

        })
    }

    /**
     * Order matters: the current token is read and sent for deletion before
     * setCurrentFCMToken(null) clears it. The delete request ignores its result, so local state is
     * cleared whether or not the server call succeeds.
     */
    fun logout(context: Context) {
        LoginManager.getInstance().logOut()
        removeCurrentToken(context, currentFCMToken(context))
        setCurrentFCMToken(context, null)
        setUserSession(context, null)
        setMaxDistance(context, 5)
        user = null
        MatchController.clear()
    }

    /**
     * The User is built even when the response is not a JSONObject; User then receives null. Any
     * failure is reported as not authorized.
     */
    fun me(context: Context, callback: Callback?) {
        WebServiceController.requestData(context, "users/me", callback = object: Callback {
            override fun onSuccess(arg: Any?) {
                user = User(arg as? JSONObject)
                // Push token registration starts right after the user is set, because addToken()
                // does nothing while user has no id.
                addToken(context)
                callback?.onSuccess(null)
            }

            override fun onFailure(arg: Any?) {
                callback?.onFailure(context.getString(R.string.not_authorized))
            }

        })
    }

    /**
     * Like restorePassword, failures pass the server's JSON body when present, or else a localized
     * string.
     */
    fun get(context: Context, id: Int, callback: Callback) {
        WebServiceController.requestData(context, "users/$id", callback = object : Callback {
            override fun onSuccess(arg: Any?) {
                callback.onSuccess(User(arg as? JSONObject))
            }

            override fun onFailure(arg: Any?) {
                val dataPair = (arg as? Pair<Int, JSONObject?>)
                val data = dataPair?.second
                if (data != null) {
                    callback.onFailure(data)
                } else {
                    callback.onFailure(context.getString(R.string.unknown_error))
                }
            }

        })
    }

    /**
     * Searches users near a point within distance. The second coordinate pair is sent only when
     * both values are non-null; a lone latitude2 or longitude2 is dropped.
     */
    fun get(context: Context, distance: Int, latitude: Double, longitude: Double, latitude2: Double?, longitude2: Double?, callback: Callback) {
        val params = RequestParams()
        params.put("distance", distance)
        params.put("latitude", latitude)
        params.put("longitude", longitude)
        if (latitude2 != null && longitude2 != null) {
            params.put("latitude2", latitude2)
            params.put("longitude2", longitude2)
        }

        WebServiceController.requestData(context, "users", params = params, callback = object : Callback {
            override fun onSuccess(arg: Any?) {
                val users = mutableListOf<User>()
                // A JSON array becomes a list of User, in response order; an empty array gives an
                // empty list through onSuccess, and any other response shape is reported as an
                // unknown error.
                if (arg is JSONArray) {
                    for (i in 0 until arg.length()) {
                        val userJSON = arg.getJSONObject(i)
                        val user = User(userJSON)
                        users.add(user)
                    }
                    callback.onSuccess(users)
                } else {
                    callback.onFailure(context.getString(R.string.unknown_error))
                }
            }

            override fun onFailure(arg: Any?) {
                val dataPair = (arg as? Pair<Int, JSONObject?>)
                // Here 401 maps to unknown_error rather than a credentials message; all other
                // failures map to no_connection.
                if (dataPair != null && dataPair.first == 401) {
                    callback.onFailure(context.getString(R.string.unknown_error))
                } else {
                    callback.onFailure(context.getString(R.string.no_connection))
                }
            }

        })
    }

    /**
     * Asks Firebase for the current token asynchronously, then syncs it with the server. Example:
     * stored "a" and new "b" gives DELETE users/token/a then POST "b"; stored null gives POST
     * only; equal tokens give no request.
     */
    fun addToken(context: Context) {
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId.addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
            override fun onSuccess(result: InstanceIdResult) {
                val newToken: String = result.token

                val curToken = currentFCMToken(context)
                // user is read when Firebase answers, not when addToken() was called, so a logout
                // in between skips registration.
                if (this@UserController.user?.id != null) {
                    if (curToken != null && curToken != newToken) {
                        // Drop the stale token before registering the new one
                        WebServiceController.requestData(context, "users/token/$curToken", WebServiceController.HTTPMethod.DELETE, callback = object : Callback {
                            // Registration goes ahead whether or not the stale token's deletion
                            // succeeded.
                            override fun onSuccess(arg: Any?) {
                                addToken(context, newToken)
                            }

                            override fun onFailure(arg: Any?) {
                                addToken(context, newToken)
                            }

                        })
                    } else if (newToken != curToken) {
                        addToken(context, newToken)
                    }
                }
            }
        })
    }

    /**
     * Deletes a token on the server without waiting for or reporting the outcome; a null token
     * sends nothing.
     */
    private fun removeCurrentToken(context: Context, currentToken: String?) {
        if (currentToken != null) {
            WebServiceController.requestData(context, "users/token/$currentToken", WebServiceController.HTTPMethod.DELETE, callback = object : Callback {
                override fun onSuccess(arg: Any?) {}

                override fun onFailure(arg: Any?) {}
            })
        }
    }

    /**
     * The token is saved locally only after the server accepts it; on failure the old stored value
     * stays, so a later addToken(context) sees a mismatch and tries again.
     */
    internal fun addToken(context: Context, token: String) {
        val params = RequestParams()
        params.put("token", token)
        WebServiceController.requestData(context, "users/token", WebServiceController.HTTPMethod.POST, params, callback = object : Callback {
            override fun onSuccess(arg: Any?) {
                setCurrentFCMToken(context, token)
            }

            override fun onFailure(arg: Any?) {}
        })
    }
}
