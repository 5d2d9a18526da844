/*
 * Keeps a single reminder alarm, three weeks ahead, in step with whether the app is visible. On
 * start it cancels any pending alarm and, if UserController holds a user with an id, logs an
 * app-open event through FirebaseController. On stop it cancels the alarm and schedules it again
 * from the current time. Both paths go through initiateAlarmManager, which caches the AlarmManager
 * and rebuilds the broadcast PendingIntent for AlarmBroadcastReceiver.
 */
package com.telvavo.apparellat

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.firebase.analytics.FirebaseAnalytics

class AppLifecycleListener : LifecycleObserver {

    private var alarmManager: AlarmManager? = null
    /**
     * Overwritten on every initiateAlarmManager call; after a FLAG_NO_CREATE lookup it is null
     * when no alarm is pending.
     */
    private var alarmIntent: PendingIntent? = null


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.instance)
        // Cancelling here stops the reminder from firing while the user is back in the app.
        removeLocalNotification()
        val user = UserController.user
        // Logs only when a user with an id is loaded; fullname is never null.
        if ((user != null) &&
            (UserController.user?.id != null)) {
            FirebaseController.log(firebaseAnalytics, "obrir_app",
                                   listOf(
                                       Pair("id_usuari", UserController.user?.id.toString()),
                                       Pair("usuari", user.fullname)
                                   ))
        }

    }
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        createLocalNotification()
    }

    /**
     * The fixed request code 0 and the same action make every call match the same PendingIntent,
     * which is how removeLocalNotification finds the one createLocalNotification scheduled; flags
     * 0 creates or reuses it, FLAG_NO_CREATE only looks it up.
     */
    private fun initiateAlarmManager(flags: Int)
    {
        println("JRM - initiateAlarmManager")
        val context = MyApplication.instance.applicationContext
        if (context != null) {
            if (alarmManager == null ) {
                println("JRM - initiateAlarmManager 1")
                println("JRM - initiateAlarmManager 2")
                alarmManager =
                    context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            }
            val alarmIntentC = Intent(context, AlarmBroadcastReceiver::class.java)
            println("JRM - initiateAlarmManager 3")
            alarmIntentC.action = notificationAction
            alarmIntent = PendingIntent.getBroadcast(
                context,
                0,
                alarmIntentC, flags
            )
        }
    }
    private fun removeLocalNotification()
    {
        println("JRM removeLocalNotification")
        initiateAlarmManager(PendingIntent.FLAG_NO_CREATE)

        alarmIntent?.let{ pendingIntent ->
            alarmManager?.let {
                it.cancel(pendingIntent)
            }
        }
    }

    private fun createLocalNotification()
    {
        println("JRM createLocalNotification")
        // Cancelling first keeps at most one reminder, so each move to the background pushes it
        // back to 21 days from that moment.
        removeLocalNotification()
        initiateAlarmManager(0)

        alarmIntent?.let {
            // Tres setmanes a partir d'ara.
            val timeToAlarm = System.currentTimeMillis() + (AlarmManager.INTERVAL_DAY * 21L)

                // The offset is 21 × 86,400,000 ms = 1,814,400,000 ms of wall-clock time; on
                // Android M and later the AllowWhileIdle variant may fire even while the device
                // idles.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    println("JRM createLocalNotification 1")
                    alarmManager?.setExactAndAllowWhileIdle(
                    AlarmManager.RTC,
                    timeToAlarm,
                    it
                )
                }
                else {
                    println("JRM createLocalNotification 2")
                    alarmManager?.setExact(
                        AlarmManager.RTC,
                        timeToAlarm,
                        it)
                }
        }
    }

    companion object {
        /**
         * The reminder alarm's action; AlarmBroadcastReceiver shows the notification only for it.
         */
        const val notificationAction = "KdWbMjoVK9df9UDV"
    }

}
