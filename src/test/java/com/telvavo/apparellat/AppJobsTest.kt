/*
 * Robolectric tests of app-wide jobs, each run against the web service that setUp starts and
 * tearDown stops: the reminder alarm and its notification, push token handling and read marking,
 * the review prompt and its timing, and how WebServiceController answers non-JSON replies and
 * keeps a session per request. The top-level helpers turn the Callback interface into a returned
 * pair, read the unread counts from the server, and step a date one calendar month ahead. Requests
 * and listeners finish asynchronously, so the tests poll TestApp.waitFor with the condition that
 * ends each wait instead of asserting right after a call.
 */
package com.telvavo.apparellat

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import fi.iki.elonen.NanoHTTPD
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import webservice.WebServiceStandIn
import java.util.Calendar
import kotlin.math.abs

/**
 * A getter, so each use reads the application Robolectric has set up for the running test rather
 * than a value captured once.
 */
private val app get() = RuntimeEnvironment.getApplication()

/**
 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86 400 000.
 */
private const val DAY = 86400000L

/**
 * Gives a Callback-based call a return value: the first field is true after onSuccess and false
 * after onFailure, and the second is the data handed to that callback. The callback can arrive
 * after send returns, so the helper waits until out is set; the !! then holds.
 */
private fun answer(send: (Callback) -> Unit): Pair<Boolean, Any?> {
    var out: Pair<Boolean, Any?>? = null
    send(object : Callback {
        override fun onSuccess(data: Any?) { out = Pair(true, data) }
        override fun onFailure(data: Any?) { out = Pair(false, data) }
    })
    TestApp.waitFor { out != null }
    return out!!
}

/**
 * The server's unread counts for a session as (chats, matches), so Pair(0, 0) means nothing is
 * unread.
 */
private fun quantity(session: String) = TestApp.call("GET", "notifications/quantity", session = session).second.let { Pair(it.getInt("chats"), it.getInt("matches")) }

/**
 * Adds one calendar month rather than a fixed number of days; Calendar clamps the day, so 31
 * January becomes the last day of February.
 */
private fun inAMonth(from: Long) = Calendar.getInstance().apply { timeInMillis = from; add(Calendar.MONTH, 1) }.timeInMillis

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    /**
     * Assigned in setUp for each test and stopped in tearDown.
     */
    private lateinit var server: WebServiceStandIn

    @Before
    fun setUp() { server = TestApp.start() }

    @After
    fun tearDown() = server.stop()

    /** Background schedules the reminder in 21 days, foreground cancels it; the alarm posts a notification to Splash that any resume clears. */
    @Test
    fun reminder() {
        // The shadow exposes the alarms the app scheduled without waiting for them to fire.
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val listener = AppLifecycleListener()
        // Going to the background must schedule the reminder; peekNextScheduledAlarm returns null
        // when nothing is scheduled, so the !! fails the test in that case.
        listener.onMoveToBackground()
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The trigger time must be 21 days ahead, 21 × 86 400 000 = 1 814 400 000 ms, with a
        // minute of slack for the time spent between scheduling and this check.
        assertTrue(abs(alarm.triggerAtTime - System.currentTimeMillis() - 21 * DAY) < 60000)
        // The alarm's PendingIntent must target AlarmBroadcastReceiver, and its saved intent is
        // reused below to fire the receiver by hand.
        assertEquals(AlarmBroadcastReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        listener.onMoveToForeground()
        // Foregrounding cancels the alarm, so nothing is left scheduled.
        assertNull(alarms.peekNextScheduledAlarm())
        // The alarm has been cancelled, so the receiver is called directly with the saved intent.
        AlarmBroadcastReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The receiver posts notification id 1, and tapping it must open SplashActivity.
        val opens = shadowOf(notifications.getNotification(1).contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, opens.component!!.className)
        // Resuming an unrelated activity, here AboutActivity, must already clear the notification.
        Robolectric.buildActivity(AboutActivity::class.java).setup()
        assertEquals(0, notifications.allNotifications.size)
    }

    /** Push: signing in replaces a stale token; a received push makes open Matches and Chats mark read; logout drops the token. */
    @Test
    fun push() {
        // register gives (user id, session); the second user's session is used below to act toward
        // the first.
        val (me, session) = TestApp.register("marc@example.org", 1, "Marc")
        val (_, other) = TestApp.register("nora@example.org", 0, "Nora")
        // Stores an outdated token first, so the wait after sign-in shows that it was replaced by
        // the current instance token.
        UserController.setCurrentFCMToken(app, "stale")
        TestApp.signIn(session)
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        TestApp.waitFor { UserController.currentFCMToken(app) == token }
        // The other user accepts and sends a message, leaving the first user one unread match and
        // one unread chat.
        TestApp.call("POST", "matches/accept/$me", session = other)
        TestApp.call("POST", "notifications/new_message", mapOf("title" to "t", "message" to "m", "user_id" to me), other)
        // Opening Matches and then Chats must mark both read on the server, which the poll of
        // quantity confirms.
        Robolectric.buildActivity(MatchesActivity::class.java).setup()
        Robolectric.buildActivity(ChatRoomsActivity::class.java).setup()
        TestApp.waitFor { quantity(session) == Pair(0, 0) }
        // Rejecting and accepting again makes a fresh unread match, and with a new message the
        // counts return to (1, 1).
        TestApp.call("POST", "matches/reject/$me", session = other)
        TestApp.call("POST", "matches/accept/$me", session = other)
        TestApp.call("POST", "notifications/new_message", mapOf("title" to "t", "message" to "m", "user_id" to me), other)
        assertEquals(Pair(1, 1), quantity(session))
        // Matches and Chats are still open from above, and an empty push delivered to the service
        // must make them mark everything read again.
        Robolectric.buildService(MessagingService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle()))
        TestApp.waitFor { quantity(session) == Pair(0, 0) }
        // Logout must clear the stored token, so currentFCMToken reads null.
        UserController.logout(app)
        assertNull(UserController.currentFCMToken(app))
    }

    /** A due review shows the rate dialog on the cards and moves the next one a month on; then none is due. */
    @Test
    fun reviewPrompt() {
        TestApp.signIn(TestApp.register("olga@example.org", 1, "Olga").second)
        // Sets a review date, then overwrites it in the app's preferences with 1000 ms after the
        // epoch so a review is due at once; commit writes it before the activity starts.
        ReviewController.setRequestTiming(app)
        app.getSharedPreferences("com.telvavo.apparellat.prefs", Context.MODE_PRIVATE).edit().putLong("nextReview", 1000).commit()
        val cards = Robolectric.buildActivity(ProfileCardsActivity::class.java).setup().get()
        // The rate dialog is recognised by the text of appcompat's alertTitle view.
        TestApp.waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals(cards.getString(R.string.rate_title),
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Showing the prompt moves the next review one calendar month on from now, within a
        // minute.
        assertTrue(abs(ReviewController.getNextReview(app)!! - inAMonth(System.currentTimeMillis())) < 60000)
        Robolectric.buildActivity(ProfileCardsActivity::class.java).setup()
        // A second cards screen adds no dialog, because the next review is no longer due; only the
        // first dialog has been shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    /** Non-JSON answers: below 400 a success with no data, from 400 a failure with the status and no body. */
    @Test
    fun nonJsonAnswers() {
        // A plain-text server on a free local port that answers with the status named by the last
        // path segment and the body plain, so status/400 gets a 400.
        val plain = object : NanoHTTPD("127.0.0.1", 0) {
            override fun serve(session: IHTTPSession) =
                newFixedLengthResponse(Response.Status.lookup(session.uri.substringAfterLast('/').toInt()), "text/plain", "plain")
        }
        plain.start()
        // Points WebServiceController's server field at this server.
        WebServiceController.server = "http://127.0.0.1:${plain.listeningPort}"
        try {
            // A 200 with a non-JSON body is a success with null data; a 400 is a failure carrying
            // Pair(400, null), the status with no body.
            assertEquals(Pair(true, null), answer { WebServiceController.requestData(app, "status/200", callback = it) })
            assertEquals(Pair(false, Pair(400, null)), answer { WebServiceController.requestData(app, "status/400", callback = it) })
        } finally {
            plain.stop()
        }
    }

    /** A request keeps its own session when one without a session is sent right after it. */
    @Test
    fun sessionPerRequest() {
        val session = TestApp.register("rita@example.org", 1, "Rita").second
        // Set by the first request's callback, which can arrive after the second request has
        // answered, so the test waits on it.
        var mine: Boolean? = null
        // The first request carries the session; the second, sent before the first answers,
        // carries none. The first must still succeed while the second fails, so a session belongs
        // to its own request.
        WebServiceController.requestData(app, "users/me", authorization = session, callback = object : Callback {
            override fun onSuccess(data: Any?) { mine = true }
            override fun onFailure(data: Any?) { mine = false }
        })
        assertEquals(false, answer { WebServiceController.requestData(app, "users/me", callback = it) }.first)
        TestApp.waitFor { mine != null }
        assertEquals(true, mine)
    }

    /** Review timing: first tomorrow, not pushed back once set, later ones a month on. */
    @Test
    fun reviewTiming() {
        // Taken before the calls, so the first date must lie within a minute of now plus one day.
        val now = System.currentTimeMillis()
        // Clearing first makes the following set the initial one, one day ahead.
        ReviewController.clearRequestTiming(app)
        ReviewController.setRequestTiming(app)
        val first = ReviewController.getNextReview(app)!!
        assertTrue(abs(first - now - DAY) < 60000)
        // Called with false while a date is stored, it leaves that date unchanged.
        ReviewController.setRequestTiming(app, false)
        assertEquals(first, ReviewController.getNextReview(app))
        ReviewController.clearRequestTiming(app)
        // After a clear, the call with false sets the date one calendar month from now instead of
        // one day.
        ReviewController.setRequestTiming(app, false)
        assertTrue(abs(ReviewController.getNextReview(app)!! - inAMonth(now)) < 60000)
    }
}
