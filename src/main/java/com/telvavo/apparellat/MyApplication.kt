/*
 * Publishes itself through a static instance and acts as its own activity lifecycle listener. It
 * clears the app's notifications whenever any activity resumes, and the other callbacks do
 * nothing.
 */
package com.telvavo.apparellat

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.os.Bundle

class MyApplication : Application(), Application.ActivityLifecycleCallbacks
{

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?)
    {

    }

    override fun onActivityResumed(activity: Activity?)
    {
        val manager = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every resume, so notifications are dismissed whenever the user returns to any
        // screen.
        manager.cancelAll()
    }

    override fun onActivityStarted(activity: Activity?)
    {

    }

    override fun onActivityDestroyed(activity: Activity?)
    {

    }

    override fun onActivityStopped(activity: Activity?)
    {

    }

    override fun onActivityPaused(activity: Activity?)
    {

    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?)
    {

    }

    override fun onCreate()
    {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
        // Set in onCreate; as with any lateinit, reading instance before then throws.
        instance = this;
    }

    companion object
    {
        /*
        This way we can access the application instance from any part of our code
         */
        lateinit var instance: MyApplication
            private set
    }

}
