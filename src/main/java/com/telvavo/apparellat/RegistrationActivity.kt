/*
 * Starts sign-up either as a blank form or from a Facebook login, and hands a User serialized as
 * JSON to RegistrationStep1Activity under the "user" extra. The Facebook path logs in through
 * LoginManager and asks the Graph me request for id, email and names. It then asks
 * UserController.exists whether the account is known: a known account is logged in and this screen
 * finishes, while an unknown one gets its profile picture loaded and passed on through
 * UserController.tmpPhoto, because a Bitmap does not travel in the JSON extra. The waiting
 * indicator shown at the start is hidden on every branch of the callbacks.
 */
package com.telvavo.apparellat

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import org.json.JSONException

class RegistrationActivity : BaseActivity() {

    /**
     * Created in initController and fed by onActivityResult, so it stays null until onCreate has
     * run initController.
     */
    private var callbackManager: CallbackManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        initController()

        // When launched with a "userFromFacebook" extra holding the Facebook user id, the login is
        // skipped and the same new-user steps run from the intent's email, first_name and
        // last_name extras; a missing extra leaves the matching field null.
        if (this.intent.hasExtra("userFromFacebook")) {
            showWaiting()
            val userId = this.intent.getStringExtra("userFromFacebook")

            val user = User()
            user.facebookId = userId

            ("http://graph.facebook.com/" + userId + "/picture?type=large").getBitmap(this, object : SimpleCallback {
                override fun onFinish(arg: Any?) {
                    hideWaiting()
                    // The picture goes through the shared static field rather than the intent; a
                    // result that is not a Bitmap stores null, and RegistrationStep1Activity reads
                    // and clears the field in its onCreate.
                    UserController.tmpPhoto = arg as? Bitmap
                    user.email = if (this@RegistrationActivity.intent.hasExtra("email")) this@RegistrationActivity.intent.getStringExtra("email") else null
                    user.name = if (this@RegistrationActivity.intent.hasExtra("first_name")) this@RegistrationActivity.intent.getStringExtra("first_name") else null
                    user.surname = if (this@RegistrationActivity.intent.hasExtra("last_name")) this@RegistrationActivity.intent.getStringExtra("last_name") else null
                    val intent = Intent(this@RegistrationActivity, RegistrationStep1Activity::class.java)
                    intent.putExtra("user", Gson().toJson(user))
                    this@RegistrationActivity.startActivity(intent)
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the login activity's result to the SDK, which is how the FacebookCallback
        // registered in initController gets called.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    private fun initController() {
        val loginIfAccount: String = getString(R.string.login_if_account)
        val linkText: String = getString(R.string.login_link)
        // The span covers the first occurrence of login_link inside login_if_account, from its
        // start index to start plus its length.
        val startIndexOfLink = loginIfAccount.indexOf(linkText)
        val endIndexOfLink = startIndexOfLink + linkText.length
        val spannableString = Spannable.Factory.getInstance().newSpannable(loginIfAccount)
        // Tapping the link only finishes this screen, returning to whatever started it.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                this@RegistrationActivity.finish()
            }
        }, startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val textView = findViewById<TextView>(R.id.loginTextView)
        textView.text = spannableString
        // LinkMovementMethod is what lets the ClickableSpan receive taps; without it the text
        // shows but does nothing.
        textView.movementMethod = LinkMovementMethod.getInstance()

        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager!!, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {
                // With no user id in the token, the error is shown, waiting is hidden and
                // onSuccess returns before any Graph request is made.
                val userId: String = loginResult?.accessToken?.userId ?: run {
                    showMessage(R.string.unknown_error)
                    hideWaiting()
                    null
                } ?: return

                // A response error skips the lookup, hides waiting and shows the error's message
                // instead.
                val request = GraphRequest.newMeRequest(
                        loginResult?.accessToken
                ) { `object`, response ->
                    if (response.error == null) {
                        try {
                            // A missing or null email becomes an empty string for the lookup,
                            // while the new-user branch below keeps it null on the User.
                            val email = if (`object`.has("email")) `object`.optStringOrNull("email") ?: "" else ""
                            // arg arrives as a Pair whose first Boolean says whether the account
                            // already exists; the second value is not read here.
                            UserController.exists(this@RegistrationActivity, userId, email, object : Callback {
                                override fun onSuccess(arg: Any?) {
                                    @Suppress("UNCHECKED_CAST")
                                    if ((arg as Pair<Boolean, Boolean>).first) {
                                        // Existing account: log in with the Facebook id and email,
                                        // then finish on success or show the failure text when it
                                        // is a String.
                                        UserController.log(this@RegistrationActivity, userId, email, callback = object : Callback {
                                            override fun onSuccess(arg: Any?) {
                                                hideWaiting()
                                                this@RegistrationActivity.finish()
                                            }

                                            override fun onFailure(arg: Any?) {
                                                hideWaiting()
                                                (arg as? String)?.let { showMessage(it) }
                                            }
                                        })
                                    } else {
                                        // New account: the User starts with only the Facebook id,
                                        // and the other fields are filled once the picture load
                                        // finishes.
                                        val user = User()
                                        user.facebookId = userId
                                        ("http://graph.facebook.com/" + userId + "/picture?type=large").getBitmap(this@RegistrationActivity, object : SimpleCallback {
                                            override fun onFinish(arg: Any?) {
                                                hideWaiting()
                                                UserController.tmpPhoto = arg as? Bitmap
                                                user.email = if (`object`.has("email")) `object`.optStringOrNull("email") else null
                                                user.name = if (`object`.has("first_name")) `object`.optStringOrNull("first_name") else null
                                                user.surname = if (`object`.has("last_name")) `object`.optStringOrNull("last_name") else null
                                                val intent = Intent(this@RegistrationActivity, RegistrationStep1Activity::class.java)
                                                intent.putExtra("user", Gson().toJson(user))
                                                this@RegistrationActivity.startActivity(intent)
                                            }
                                        })
                                    }
                                }

                                override fun onFailure(arg: Any?) {
                                    hideWaiting()
                                    (arg as? String)?.let { showMessage(it) }
                                }
                            })
                        } catch (e: JSONException) {
                            // A JSON error only logs and hides waiting, so nothing is shown to the
                            // user.
                            e.printStackTrace()
                            hideWaiting()
                        }

                    } else {
                        hideWaiting()
                        showMessage(response.error.errorMessage)
                    }
                }
                val parameters = Bundle()
                // Only these four fields are requested; the has checks above cover any of them
                // being absent.
                parameters.putString("fields", "id,email,first_name,last_name")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {
                this@RegistrationActivity.hideWaiting()
            }

            override fun onError(error: FacebookException) {
                hideWaiting()
                showMessage(error.toString())
            }
        })
    }

    /**
     * Bound from the layout; shows waiting and opens the Facebook login for public_profile and
     * email, whose outcome returns through onActivityResult into the callback.
     */
    fun registerWithFacebook(view: View) {
        showWaiting()
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "email"))
    }

    /**
     * Manual sign-up sends an empty User and clears tmpPhoto so a picture left by an earlier
     * Facebook attempt is not attached.
     */
    fun goToNextRegistrationStep(view: View) {
        var user = User()
        UserController.tmpPhoto = null
        val intent = Intent(this, RegistrationStep1Activity::class.java)
        intent.putExtra("user", Gson().toJson(user))
        startActivity(intent)
    }

    fun close(view: View) {
        finish()
    }
}
