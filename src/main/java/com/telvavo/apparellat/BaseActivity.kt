/*
 * Gives every activity that extends it shared UI helpers: hiding the soft keyboard, a centred
 * loading spinner toggled by showWaiting and hideWaiting, and a message dialog. The
 * string-resource showMessage resolves its text and hands off to the String overload. That
 * overload builds the dialog on the UI thread, so callers on other threads can use it. progressBar
 * is the only state, created on first use and reused afterwards.
 */
package com.telvavo.apparellat

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

// Classe on aniran operacions referents a utilitats de les Activities. Estendrem la classe de les diverses
// Activities.
open class BaseActivity : AppCompatActivity() {

    private var progressBar: ProgressBar? = null

    // Amaga el teclat.
    fun hideKeyboard() {
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The focused view's window token tells the input manager which window's keyboard to
            // close; with no focused view there is nothing to hide.
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    fun showWaiting() {

        // Only the first call builds and attaches the overlay; later calls just show it again, so
        // overlays never pile up.
        if (progressBar == null) {
            // Fem un new ProgressBar.
            progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
            progressBar!!.isIndeterminate = true

            // Afegim el ProgressBar centrat dins un RelativeLayout a la vista arrel.
            val root = findViewById<View>(android.R.id.content).rootView as ViewGroup
            // A full-size wrapper with CENTER gravity places the spinner in the middle of the root
            // view.
            val params =RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            val relativeLayout = RelativeLayout(this)
            relativeLayout.gravity = Gravity.CENTER
            relativeLayout.addView(progressBar)
            root.addView(relativeLayout, params)
        }
        progressBar?.visibility = View.VISIBLE
    }
    fun hideWaiting() {
        if (progressBar != null) {
            // Only the spinner is hidden; the wrapping layout stays attached for the next
            // showWaiting.
            progressBar?.visibility = View.INVISIBLE
        }
    }

    fun showMessage(@StringRes message: Int, @DrawableRes icon: Int = android.R.drawable.ic_dialog_info,
                    positiveAction: DialogInterface.OnClickListener? = null, @StringRes positiveTextId: Int? = null,
                    negativeAction: DialogInterface.OnClickListener? = null, @StringRes negativeTextId: Int? = null) {
        val stringMessage = getString(message)
        showMessage(stringMessage, icon, positiveAction, positiveTextId, negativeAction, negativeTextId)
    }

    // Mostra el missatge
    @SuppressLint("RestrictedApi")
    fun showMessage(message: String, @DrawableRes icon: Int = android.R.drawable.ic_dialog_info,
                    positiveAction: DialogInterface.OnClickListener? = null, @StringRes positiveTextId: Int? = null,
                    negativeAction: DialogInterface.OnClickListener? = null, @StringRes negativeTextId: Int? = null) {
        runOnUiThread {
            // With no label given, the positive button reads android.R.string.yes.
            val positiveText = positiveTextId ?: android.R.string.yes

            val dialog = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveAction)
                .setIcon(icon)

            // A second button appears only if an action or a label is passed; for example, an
            // action alone gets the android.R.string.no label, and neither gives a one-button
            // dialog.
            if (negativeAction != null || negativeTextId != null) {
                val negativeText = negativeTextId ?: android.R.string.no
                dialog.setNegativeButton(negativeText, negativeAction)
            }

            // No mostram el diàleg si l'activitat s'està tancant.
            if (!isFinishing) {
                dialog.show()
            }
        }
    }
}
