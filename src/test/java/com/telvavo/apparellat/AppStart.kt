package com.telvavo.apparellat

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start with Robolectric as its host (the README's start command; the plain test run
 * leaves it out): launches the launcher activity and prints the screen that comes up.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        TestApp.start()
        val application = RuntimeEnvironment.getApplication()
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        Robolectric.buildActivity(launcher, launch).setup()
        var next: android.content.Intent? = null
        TestApp.waitFor { shadowOf(application).nextStartedActivity?.also { next = it } != null }
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
        println("The app came up on ${screen.javaClass.simpleName}: ${screen.findViewById<android.widget.TextView>(R.id.aboutTextView)?.text ?: screen.title}")
    }
}
