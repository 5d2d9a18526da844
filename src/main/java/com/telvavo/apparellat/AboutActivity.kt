/*
 * Shows the about screen with tappable links in its text and adjusts navigation to whether
 * UserController already holds a user. When a user is loaded, the screen hides the continue block
 * and offers an Up arrow that closes it. Otherwise it hides the action bar and leaves goToLogin as
 * the way forward.
 */
package com.telvavo.apparellat

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val aboutTV = findViewById<TextView>(R.id.aboutTextView)
        // Without LinkMovementMethod, links in the text would be drawn but would not respond to
        // taps.
        aboutTV.movementMethod = LinkMovementMethod.getInstance()

        // Si l'usuari ja està registrat amaguem el botó de Continuar i mostram el botó de tornar enrere
        // a l'ActionBar. Si no, amaguem l'ActionBar.
        if (UserController.user != null) {
            val continueWrapperLayout = findViewById<ConstraintLayout>(R.id.continueWrapperLayout)
            continueWrapperLayout.visibility = View.GONE

            // The blank title leaves only the Up arrow in the action bar.
            title = ""
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        else {
            supportActionBar?.hide()
        }
    }
    fun goToLogin(view: View) {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        // Finishing takes the about screen off the back stack, so Back from login does not return
        // here.
        finish()
    }
    override fun onOptionsItemSelected(item: MenuItem?) : Boolean
    {
        return when(item?.itemId) {
            android.R.id.home -> {
                // Up only closes this activity and returns to whichever screen opened it.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


}
