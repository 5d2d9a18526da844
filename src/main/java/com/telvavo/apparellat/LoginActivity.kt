/*
 * Shows the login screen and signs a user in either with email and password or through Facebook,
 * passing both paths to UserController.log with a Callback. onCreate builds the clickable register
 * link, the form watchers and the Facebook callback, while onResume skips the screen when
 * UserController already holds a user. The Facebook path runs in three stages: logWithFacebook
 * opens the SDK login, onActivityResult relays the result to the callback manager, and the success
 * handler asks the Graph API for profile fields before logging in. A failed Facebook login with no
 * error text opens registration with the profile prefilled.
 */
package com.telvavo.apparellat

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONException

class LoginActivity: BaseActivity() {

    /**
     * Created in initController and read by onActivityResult, so it is null only before onCreate
     * has run.
     */
    private var callbackManager: CallbackManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initController()
    }

    override fun onResume() {
        super.onResume()
        // An existing user means a session is already open, so the splash covers the form while
        // goToProfileCards replaces this screen; with no user the splash is hidden and the form
        // shows.
        if (UserController.user == null) {
            splashLayout.visibility = View.GONE
        } else {
            splashLayout.visibility = View.VISIBLE
            goToProfileCards()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this relay the Facebook SDK never reaches the callback registered in
        // initController, and the waiting indicator shown by logWithFacebook would stay up.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    private fun initController(){
        val registerIfNotAccount = getString(R.string.register_if_not_account)
        val registerLink = getString(R.string.register_link)
        val spannable: Spannable = Spannable.Factory.getInstance().newSpannable(registerIfNotAccount)
        // Only the part of the sentence matching the link text becomes clickable; for the text
        // "Don't have one? Register" with link "Register", startAt is 16 and endAt is 24.
        val startAt = registerIfNotAccount.indexOf(registerLink)
        val endAt = (startAt + registerLink.length)
        spannable.setSpan(object: ClickableSpan(){
            override fun onClick(widget: View) {
                goToRegistration()
            }
        }, startAt, endAt, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        registerTextView.text = spannable
        // LinkMovementMethod is what lets taps reach the ClickableSpan's onClick; without it the
        // TextView ignores them.
        registerTextView.movementMethod = LinkMovementMethod.getInstance()

        // Both fields re-run checkForm after every edit, so the login button follows whether each
        // field is non-empty.
        for (item in listOf(emailEditText, passwordEditText)) {
            item.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) { checkForm() }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager!!, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult?) {
                // A missing token or user id falls to the else branch below, which shows a generic
                // error.
                val userId: String? = result?.accessToken?.userId
                if (userId != null) {
                    val request = GraphRequest.newMeRequest(result.accessToken) { data, response ->
                        if (response.error == null) {
                            try {
                                // The email permission can be refused, so a missing email becomes
                                // an empty string before it is used for login and put in the
                                // registration intent.
                                val email = (if (data.has("email"))
                                    data.optStringOrNull("email")
                                else null) ?: ""
                                // The Facebook user id is passed in place of a password, which is
                                // null on this path.
                                UserController.log(
                                    this@LoginActivity, userId,
                                    email, null, object : Callback {
                                        override fun onSuccess(arg: Any?) {
                                            hideWaiting()
                                            goToProfileCards()
                                        }
                                        override fun onFailure(arg: Any?) {
                                            hideWaiting()
                                            val message = arg as? String
                                            // A failure carrying a String is shown as an error;
                                            // any other failure is treated as no account for this
                                            // Facebook user, so registration opens with the id,
                                            // email and names, and absent names are put as null
                                            // extras.
                                            if (message != null) {
                                                showMessage(message)
                                            } else {
                                                val intent = Intent(this@LoginActivity, RegistrationActivity::class.java)
                                                intent.putExtra("userFromFacebook", userId)
                                                intent.putExtra("email", email)
                                                val firstName = if (data.has("first_name"))
                                                    data.optStringOrNull("first_name")
                                                else null
                                                intent.putExtra("first_name", firstName)
                                                val lastName = if (data.has("last_name"))
                                                    data.optStringOrNull("last_name")
                                                else null
                                                intent.putExtra("last_name", lastName)
                                                startActivity(intent)
                                            }
                                        }
                                    }
                                )
                            } catch (e: JSONException) {
                                // A JSON error only hides the waiting indicator; no message is
                                // shown.
                                e.printStackTrace()
                                hideWaiting()
                            }
                        } else {
                            hideWaiting()
                            showMessage(response!!.error!!.errorMessage)
                        }
                    }
                    val parameters = Bundle()
                    // Without an explicit fields list the Graph me request does not return email
                    // or names, which the handler above reads.
                    parameters.putString("fields", "id,email,first_name,last_name")
                    request.parameters = parameters
                    // The request runs asynchronously, and the handler above is where the waiting
                    // indicator is hidden on this path.
                    request.executeAsync()
                } else {
                    showMessage(R.string.unknown_error)
                    hideWaiting()
                }
            }
            override fun onCancel() { hideWaiting() }
            override fun onError(error: FacebookException?){ hideWaiting(); showMessage(error.toString()) }
        })
    }

    @Suppress("UNUSED_PARAMETER")
    fun goToRegistration(view: View? = null) {
        startActivity(Intent(this, RegistrationActivity::class.java))
    }

    @Suppress("UNUSED_PARAMETER")
    fun goToRestorePassword(view: View) {
        startActivity(Intent(this, RestorePasswordActivity::class.java))
    }

    fun goToProfileCards() {
        startActivity(Intent(this, ProfileCardsActivity::class.java))
        // finish removes the login screen from the back stack, so Back does not return to it after
        // sign-in.
        finish()
    }

    private fun checkForm() {
        val emailStr = emailEditText.text.toString()
        val passwordStr = passwordEditText.text.toString()
        loginButton.isEnabled = (emailStr != "" && passwordStr != "")
    }

    @Suppress("UNUSED_PARAMETER")
    fun log(view: View) {
        val email = emailEditText.text.toString()
        val password = passwordEditText.text.toString()
        hideKeyboard()
        // If either field is empty the button is disabled instead of calling the controller.
        if (email != "" && password != "") {
            showWaiting()
            // A null id selects password login, the reverse of the Facebook path, which passes an
            // id and a null password.
            UserController.log(this, null, email, password, object: Callback {
                override fun onSuccess(arg: Any?) {
                    hideWaiting()
                    goToProfileCards()
                }

                override fun onFailure(arg: Any?) {
                    hideWaiting()
                    val message = arg as? String
                    // Failures without a String message end silently once the indicator is hidden.
                    if (message != null)
                        showMessage(message)
                }
            })
        } else {
            loginButton.isEnabled = false
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun logWithFacebook(view: View) {
        // The indicator is hidden again in the Facebook callback's success, cancel or error
        // branches.
        showWaiting()
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "email"))
    }
}
