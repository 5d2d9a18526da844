package com.telvavo.apparellat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.Date

object ReviewController {
    /**
     * A date is written only when none is stored, so an existing date is never pushed back. It is
     * stored as epoch milliseconds.
     */
    fun setRequestTiming(context: Context, firstTiming: Boolean = true) {
        println("DEV setRequestTiming")
        val sharedPref = context.getSharedPreferences("com.telvavo.apparellat.prefs", Context.MODE_PRIVATE)
        if (!sharedPref.contains("nextReview")) {
            // Calculations for the first time. Date for next review.
            val nextReview = if (firstTiming) Date().tomorrow() else Date().nextMonth()
            println("DEV setRequestTiming - time: ${nextReview}")
            // Save Shared Preference
            with (sharedPref.edit()) {
                putLong("nextReview", nextReview.time)
                // commit() writes synchronously, so the date is on disk before this returns.
                commit()
            }
        }
    }

    /**
     * Removing the key lets the next setRequestTiming call schedule a fresh date.
     */
    fun clearRequestTiming(context: Context) {
        println("DEV clearRequestTiming")
        val sharedPref = context.getSharedPreferences("com.telvavo.apparellat.prefs", Context.MODE_PRIVATE)
        if (sharedPref.contains("nextReview")) {
            // Save Shared Preference
            with (sharedPref.edit()) {
                remove("nextReview")
                commit()
            }
        }
    }

    fun requestReview(activity: AppCompatActivity) {

        println("DEV requestReview")

        // Callers may be on a background thread, and dialogs must be built and shown on the UI
        // thread.
        activity.runOnUiThread {
            val dialog: AlertDialog.Builder = AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now) { _, _ ->
                    // If they click on "Rate now" we launch the Play Store app
                    val uriString = "market://details?id=${activity.packageName}"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
                    // startActivity throws when no app handles the market: scheme, for example
                    // when there is no store.
                    try {
                        // Try to open play store
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        // Inform the user there is no store available
                        Toast.makeText(activity, R.string.no_store, Toast.LENGTH_LONG).show()
                    }
                }
                .setNegativeButton(R.string.later) { _, _ ->
                    /* User didn't want to rate now. Do nothing. */
                }

            // This skips showing a dialog on an activity that is already closing.
            if (!activity.isFinishing) {
                dialog.show()
            }
        }

    }

    /**
     * Null means no review is scheduled. The default 0 is never returned because the key is
     * checked first.
     */
    fun getNextReview(context: Context): Long? {
        // We try to see if we already have nextReview in shared prefs
        val sharedPref = context.getSharedPreferences("com.telvavo.apparellat.prefs", Context.MODE_PRIVATE)
        if (sharedPref.contains("nextReview")) {
            return sharedPref.getLong("nextReview", 0)
        }
        return null
    }
}
