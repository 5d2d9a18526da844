package com.telvavo.apparellat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson

class RegistrationStep3Activity : BaseActivity() {

    var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_step3)
        title = String.format(getString(R.string.step_x), 3)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // We recover the incomming JSON and reconstruct the object
        user = Gson().fromJson(savedInstanceState?.getString("user") ?: intent.getStringExtra("user"), User::class.java)

        // We recover the photo for this scheme from the controller
        user?.photo = UserController.tmpPhoto
        // Cleared so a later screen cannot pick up this photo by mistake. The photo now lives only
        // on this user object.
        UserController.tmpPhoto = null

        initController()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveUser(outState, user)
    }

    private fun initController() {
        // Clickable privacity link
        findViewById<TextView>(R.id.privacityTextView).movementMethod = LinkMovementMethod.getInstance()

        // Password field must be hidden if user comes from facebook
        if (user != null) {
            // Users with a facebookId never see or type a password. checkForm then treats the
            // password as null for them.
            findViewById<EditText>(R.id.passwordEditText).visibility = if (user?.facebookId == null) View.VISIBLE else View.GONE
            // If we got the email from the facebook account, we must put it to the email field.
            val email = user?.email
            findViewById<EditText>(R.id.emailEditText).setText(email)

            // We check the sevice communications
            findViewById<CheckBox>(R.id.communicationsCheckView).isChecked = user?.communications == 1

            // We get the email and password fields ready for some validation
            for (editText in listOf<EditText>(
                findViewById<EditText>(R.id.emailEditText),
                findViewById<EditText>(R.id.passwordEditText))) {
                // Every edit re-validates and writes the trimmed email and password into user. The
                // object therefore always mirrors the fields.
                editText.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // Then, we do the form validation, saving data
                        checkForm(true)
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
                })
            }

            // Finally, we check the form
            checkForm(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Finish activity
            android.R.id.home -> {
                hideKeyboard()
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        val returnIntent = Intent()

        // On the way back, the photo is handed over through UserController again. It is nulled so
        // it stays out of the JSON extra.
        UserController.tmpPhoto = user?.photo
        user?.photo = null

        // We put user as JSON
        returnIntent.putExtra("user", Gson().toJson(user))
        // The result is CANCELED, but the edited user still goes back so the previous step can
        // restore what was typed.
        setResult(Activity.RESULT_CANCELED, returnIntent)
        finish()
    }

    fun submitRegistration(view: View) {
        showWaiting()

        // Even though the form is being already validated after
        // every field input, we do it again, in order to save
        // data into the local user object
        user?.password = if (user?.facebookId == null) findViewById<EditText>(R.id.passwordEditText).text?.toString()?.trim() else null
        // Captured before save, and the auto-login below uses this value rather than re-reading
        // user.
        val password = user?.password

        // We save the scheme
        user?.save(this, object : Callback {
            override fun onSuccess(arg: Any?) {
                hideWaiting()

                showMessage(R.string.registration_finished, positiveAction = DialogInterface.OnClickListener { dialog, which ->
                    // At this point we can log in the user automatically
                    // If we have a helper token (facebook) or an email&password pair
                    if (user?.facebookId != null && user?.email != null) {
                        showWaiting()
                        // Success and failure both return to login. A failed auto-login only means
                        // the user signs in by hand.
                        UserController.log(this@RegistrationStep3Activity, facebookId = user?.facebookId!!, email = user?.email!!, callback = object : Callback {
                            override fun onSuccess(arg: Any?) {
                                hideWaiting()
                                clearEverythingAndGoBack()
                            }

                            override fun onFailure(arg: Any?) {
                                hideWaiting()
                                clearEverythingAndGoBack()
                            }
                        })
                    }
                    else if (user?.email != null && password != null) {
                        UserController.log(this@RegistrationStep3Activity, email = user?.email!!, password = password, callback = object : Callback {
                            override fun onSuccess(arg: Any?) {
                                hideWaiting()
                                clearEverythingAndGoBack()
                            }

                            override fun onFailure(arg: Any?) {
                                hideWaiting()
                                clearEverythingAndGoBack()
                            }
                        })

                    }
                    else clearEverythingAndGoBack()
                })

            }

            override fun onFailure(arg: Any?) {
                hideWaiting()
                // Failures whose argument is not a String just dismiss the waiting state, with no
                // message.
                if (arg is String) showMessage(arg)
            }
        })

    }

    fun clearEverythingAndGoBack() {
        // We clear the activities above the login activity and go back to it
        val intent = Intent(this, LoginActivity::class.java).apply {
            // If LoginActivity is already in the stack, CLEAR_TOP finishes everything above it.
            // SINGLE_TOP then reuses that instance instead of creating a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
    }

    private fun checkForm(updateData: Boolean = false) {
        val email = findViewById<EditText>(R.id.emailEditText).text?.toString()?.trim()
        // Facebook users always get null here, so updateData overwrites any stored password with
        // null.
        val password =  if (user?.facebookId == null) findViewById<EditText>(R.id.passwordEditText).text?.toString()?.trim() else null

        // We update the local object if required
        if (updateData) {
            user?.email = email
            user?.password = password
        }

        // We check the mandatory fields
        var valid = (email ?: "").isNotEmpty() && (user?.facebookId != null || (password ?: "").isNotEmpty())
        // We check the mandatory privacy checkbox
        valid = valid && findViewById<CheckBox>(R.id.privacityCheckBox).isChecked

        // We enable or disable the button as required
        findViewById<Button>(R.id.continueButton).isEnabled = valid
    }

    fun togglePrivacity(view: View) {
        // The privacy state is never stored in user. It only gates the button.
        checkForm(true)
    }

    fun toggleCommunications(view: View) {
        // Stored through toInt(). On reopening, the box is checked only when the value equals 1.
        user?.communications = findViewById<CheckBox>(R.id.communicationsCheckView).isChecked.toInt()
    }
}
