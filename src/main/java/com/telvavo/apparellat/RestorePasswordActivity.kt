/*
 * Collects an email address and asks UserController to restore the password for it, keeping a
 * waiting indicator up until the callback answers. initController attaches a TextWatcher that
 * reruns checkForm after every edit, so the send button is enabled only while the field holds
 * text. submit checks the email again itself before sending. On success a dialog closes the screen
 * once confirmed, and on failure only a String argument is shown to the user.
 */
package com.telvavo.apparellat

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText

class RestorePasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore_password)
        title = getString(R.string.restore_password)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The close icon for this modal activity
        // The close icon replaces the up arrow, and onOptionsItemSelected just finishes without
        // returning a result.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.close_icon)
        // Validation
        initController()
    }

    /**
     * checkForm runs only after edits, not here, so the send button keeps its starting state from
     * the layout until the first change to the field.
     */
    private fun initController() {
        // email field must be validated
        for (editText in listOf<EditText>(
            findViewById<EditText>(R.id.emailEditText)
        )) {
            // Then, we check the form validation
            editText.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // We do the form validation
                    checkForm()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Finish activity
            android.R.id.home -> {
                hideKeyboard()
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The text is not trimmed, so a field holding a single space counts as non-empty and enables
     * the button.
     */
    private fun checkForm() {
        val email = findViewById<EditText>(R.id.emailEditText).text.toString()
        // We enable or disable the button as required
        findViewById<Button>(R.id.sendButton).isEnabled = email != ""
    }

    fun submit(view: View) {
        val email = findViewById<EditText>(R.id.emailEditText).text.toString()
        // An empty field sends no request and disables the button instead.
        if (email != "") {
            hideKeyboard()
            showWaiting()
            UserController.restorePassword(this, email, object : Callback {
                override fun onSuccess(arg: Any?) {
                    hideWaiting()
                    showMessage(R.string.restore_password_callback_message, positiveAction = DialogInterface.OnClickListener { dialog, which ->
                        finish()
                    })
                }

                override fun onFailure(arg: Any?) {
                    hideWaiting()
                    // A failure carrying anything other than a String only hides the waiting
                    // indicator and shows no message.
                    if (arg is String) showMessage(arg)
                }
            })
        }
        else findViewById<Button>(R.id.sendButton).isEnabled = false
    }
}
