/*
 * Lets the user choose one of two roles as the first sign-up step, keeping the User from the
 * previous screen and passing it on to RegistrationStep2Activity. The User travels as JSON in the
 * "user" extra, while its photo travels through UserController.tmpPhoto, which is read and cleared
 * on arrival and refilled on departure.
 */
package com.telvavo.apparellat

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.RelativeLayout
import com.google.gson.Gson

class RegistrationStep1Activity : BaseActivity() {

    /**
     * Each checkbox's tag holds the role number as a string; it is parsed into user.type on
     * selection and compared again on restore.
     */
    private val buttons = listOf(R.id.teachCheckBox, R.id.learnCheckBox)
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_step1)

        title = String.format(getString(R.string.step_x), 1)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Saved state wins over the launch extra, so a User restored after recreation is not
        // replaced by the one the screen was first opened with.
        user = Gson().fromJson(savedInstanceState?.getString("user") ?: intent.getStringExtra("user"), User::class.java)
        user?.photo = UserController.tmpPhoto
        UserController.tmpPhoto = null
        // A type picked before a rotation shows again.
        buttons.map { findViewById<CheckedTextView>(it) }.find { it.tag == user?.type?.toString() }?.let { toggleType(it.parent as View) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveUser(outState, user)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                hideKeyboard()
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun toggleType(view: View) {
        if (view is RelativeLayout) {
            val selectedButtonView = view.getChildAt(0) as CheckedTextView
            user?.type = (selectedButtonView.tag as String).toInt()
            val continueButton = findViewById<Button>(R.id.continueButton)
            continueButton.isEnabled = true
            // Selection is single-choice: the tapped box is checked and every other one unchecked,
            // and each parent layout is activated to match.
            for (button in buttons) {
                val buttonView = findViewById<CheckedTextView>(button)
                if (buttonView == selectedButtonView) {
                    buttonView.isChecked = true
                } else {
                    buttonView.isChecked = false
                }
                (buttonView.parent as RelativeLayout).isActivated = buttonView.isChecked
            }
        }
    }

    fun goToNextRegistrationStep(view: View) {
        val intent = Intent(this, RegistrationStep2Activity::class.java)
        // The photo is moved out of the User before serializing and parked in tmpPhoto for the
        // next screen; onActivityResult puts it back.
        UserController.tmpPhoto = user?.photo
        user?.photo = null
        intent.putExtra("user", Gson().toJson(user))
        startActivityForResult(intent, 1892)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for request code 1892 replace the User only when an updated "user" extra came
        // back.
        if (requestCode == 1892 && data?.hasExtra("user") == true) {
            user = Gson().fromJson(data.getStringExtra("user"), User::class.java)
            user?.photo = UserController.tmpPhoto
            UserController.tmpPhoto = null
        }
    }
}
