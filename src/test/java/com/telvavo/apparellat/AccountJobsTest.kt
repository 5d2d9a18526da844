/*
 * Robolectric tests drive the launch, login, registration, password and profile screens against a
 * WebServiceStandIn started before each test and stopped after it. The private helpers open
 * activities through their lifecycle, tap views by their label, fill fields, and wait for the next
 * started activity or the latest dialog. Each test creates its accounts through TestApp and signs
 * in with their sessions where it needs one. The tests then assert on intents, extras, view
 * visibility and the state held in UserController.
 */
package com.telvavo.apparellat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.login.LoginManager
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import java.time.Duration
import java.util.concurrent.CountDownLatch

/**
 * A getter, so each use reads the current test's application.
 */
private val app get() = RuntimeEnvironment.getApplication()

/**
 * setup drives the activity through creation to resumed and visible before it is returned.
 */
private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

/**
 * findViewsWithText matches labels that contain the text. first then keeps only an exact match, so
 * a longer label that merely contains it is not clicked, and no match throws.
 */
private fun Activity.tap(text: Int) = ArrayList<View>().also {
    window.decorView.findViewsWithText(it, getString(text), View.FIND_VIEWS_WITH_TEXT)
}.first { (it as TextView).text == getString(text) }.performClick()

private fun Activity.field(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/**
 * nextStartedActivity removes the intent it returns, so consecutive calls see consecutive
 * launches.
 */
private fun started(from: Activity, type: Class<*>): Intent {
    var next: Intent? = null
    // Polls until a launch appears, because some screens start the next one only after a request
    // or delay.
    TestApp.waitFor { shadowOf(from).nextStartedActivity?.also { next = it } != null }
    assertEquals(type.name, next!!.component!!.className)
    return next!!
}

private fun dialogText(): String {
    TestApp.waitFor { ShadowDialog.getLatestDialog() != null }
    // Assumes the latest dialog is an AlertDialog with a standard message view.
    return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
}

private fun positive() {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Idling the main looper runs the work the click posted.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    private lateinit var server: WebServiceStandIn

    @Before
    fun setUp() { server = TestApp.start() }

    @After
    fun tearDown() = server.stop()

    /** Launch without a session opens About only after 300 ms. */
    @Test
    fun launchWithoutSessionOpensAbout() {
        // The idle period runs up to 290 ms after start, minus the time already spent opening the
        // splash. That stops 10 ms short of the 300 ms in which About must not yet be open.
        val start = SystemClock.uptimeMillis()
        val splash = open(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 290 - SystemClock.uptimeMillis()))
        assertNull(shadowOf(splash).nextStartedActivity)
        started(splash, AboutActivity::class.java)
    }

    /** Launch with a stored session loads users/me and opens the cards with the notification's type. */
    @Test
    fun launchWithSessionOpensCards() {
        val (id, session) = TestApp.register("ana@example.org", 1, "Ana")
        UserController.setUserSession(app, session)
        // The "type" extra must reach the cards intent unchanged.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("type", "1")
        val cards = started(open(SplashActivity::class.java, launch), ProfileCardsActivity::class.java)
        assertEquals("1", cards.getStringExtra("type"))
        assertEquals(id, UserController.user?.id)
    }

    /** Launch with a stored session the server rejects opens About. */
    @Test
    fun launchWithStaleSessionOpensAbout() {
        // A session value that was never issued by the server.
        UserController.setUserSession(app, "gone")
        started(open(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)), AboutActivity::class.java)
        assertNull(UserController.user)
    }

    /** About's Continue opens Login; signed in, Continue is gone and Up closes About. */
    @Test
    fun aboutContinuesOrCloses() {
        val about = open(AboutActivity::class.java)
        about.tap(R.string.continue_button)
        started(about, LoginActivity::class.java)
        TestApp.signIn(TestApp.register("bel@example.org", 0, "Bel").second)
        val inside = open(AboutActivity::class.java)
        // Once signed in, About hides the Continue wrapper.
        assertEquals(View.GONE, inside.findViewById<View>(R.id.continueWrapperLayout).visibility)
        shadowOf(inside).clickMenuItem(android.R.id.home)
        assertTrue(inside.isFinishing)
    }

    /** Email login: enabled with both fields, a wrong password says invalid_credentials, the right one opens the cards. */
    @Test
    fun emailLogin() {
        val (id, _) = TestApp.register("cai@example.org", 0, "Cai")
        val login = open(LoginActivity::class.java)
        login.field(R.id.emailEditText, "cai@example.org")
        // With only the email filled, the button stays disabled.
        assertFalse(login.findViewById<Button>(R.id.loginButton).isEnabled)
        login.field(R.id.passwordEditText, "wrong")
        assertTrue(login.findViewById<Button>(R.id.loginButton).isEnabled)
        login.tap(R.string.login)
        assertEquals(login.getString(R.string.invalid_credentials), dialogText())
        login.field(R.id.passwordEditText, "secret")
        login.tap(R.string.login)
        started(login, ProfileCardsActivity::class.java)
        assertEquals(id, UserController.user?.id)
    }

    /** Facebook login: an unknown account opens registration with the profile, a known one the cards. */
    @Test
    fun facebookLogin() {
        // Creates a Facebook-linked account with fbid fb1 directly through the web service, then
        // sets its name.
        val id = TestApp.call("POST", "users/register", mapOf("email" to "dan@example.org", "fbid" to "fb1")).second.getInt("id")
        TestApp.call("POST", "users/edit", mapOf("registration" to id, "name" to "Dan"))
        val login = open(LoginActivity::class.java)
        // The Facebook identity given here is the one the test expects in the registration extras
        // below.
        LoginManager.signInForTest("fb2", "eva@example.org", "Eva", "Roca")
        login.tap(R.string.login_with_facebook)
        val registration = started(login, RegistrationActivity::class.java)
        // The extras are compared in the same order as the values.
        assertEquals(listOf("fb2", "eva@example.org", "Eva", "Roca"),
            listOf("userFromFacebook", "email", "first_name", "last_name").map { registration.getStringExtra(it) })
        LoginManager.signInForTest("fb1", "dan@example.org", "Dan", null)
        login.tap(R.string.login_with_facebook)
        started(login, ProfileCardsActivity::class.java)
        assertEquals(id, UserController.user?.id)
    }

    /** Restore password: an unknown email leaves the screen open without a message; a known one confirms and closes. */
    @Test
    fun restorePassword() {
        TestApp.register("fina@example.org", 1, "Fina")
        val screen = open(RestorePasswordActivity::class.java)
        screen.field(R.id.emailEditText, "nobody@example.org")
        screen.tap(R.string.send)
        val root = screen.window.decorView as ViewGroup
        // Waits until the first child of the last view in the window's root turns INVISIBLE. The
        // test treats that as the end of the request before checking that no dialog appeared.
        TestApp.waitFor { (root.getChildAt(root.childCount - 1) as ViewGroup).getChildAt(0).visibility == View.INVISIBLE }
        assertNull(ShadowDialog.getLatestDialog())
        screen.field(R.id.emailEditText, "fina@example.org")
        screen.tap(R.string.send)
        assertEquals(screen.getString(R.string.restore_password_callback_message), dialogText())
        // The confirmation does not close the screen; only the positive button does.
        assertFalse(screen.isFinishing)
        positive()
        assertTrue(screen.isFinishing)
    }

    /** Registering with Facebook: a known email logs in and closes; a new account is prefilled up to Step 3 without password. */
    @Test
    fun registerWithFacebook() {
        // Picasso requests to graph.facebook.com get a 2×2 bitmap, so the profile picture loads
        // without the network.
        TestApp.picasso({ it.host == "graph.facebook.com" }) { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888) }
        val (id, _) = TestApp.register("gal@example.org", 0, "Gal")
        LoginManager.signInForTest("fb3", "gal@example.org", "Gal", "Test")
        val known = open(RegistrationActivity::class.java)
        known.tap(R.string.register_with_facebook)
        // A Facebook email that already has an account signs in and closes registration.
        TestApp.waitFor { known.isFinishing }
        assertEquals(id, UserController.user?.id)
        LoginManager.signInForTest("fb4", "ines@example.org", "Ines", "Pons")
        val fresh = open(RegistrationActivity::class.java)
        fresh.tap(R.string.register_with_facebook)
        val step1 = started(fresh, RegistrationStep1Activity::class.java)
        val user = Gson().fromJson(step1.getStringExtra("user"), User::class.java)
        assertEquals(listOf("fb4", "ines@example.org", "Ines", "Pons"), listOf(user.facebookId, user.email, user.name, user.surname))
        // The Facebook picture waits in the shared slot rather than in the user JSON.
        assertNotNull(UserController.tmpPhoto)
        // Step 3 is opened with Step 1's extras to check that the prefilled user carries through.
        val step3 = open(RegistrationStep3Activity::class.java, Intent(app, RegistrationStep3Activity::class.java).putExtras(step1))
        assertEquals(View.GONE, step3.findViewById<View>(R.id.passwordEditText).visibility)
        assertEquals("ines@example.org", step3.findViewById<EditText>(R.id.emailEditText).text.toString())
    }

    /** Two pictures loaded for one screen at once both arrive, though Picasso holds their targets only weakly. */
    @Test
    fun twoPictureLoadsBothArrive() {
        val release = CountDownLatch(1)
        // Every load blocks on the latch, so both targets are still pending while garbage
        // collection runs.
        TestApp.picasso({ it.host == "pictures.test" }) { release.await(); Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888) }
        val screen = open(Activity::class.java)
        val arrived = mutableListOf<Any?>()
        for (name in listOf("a", "b")) "http://pictures.test/$name".getBitmap(screen, object : SimpleCallback {
            override fun onFinish(arg: Any?) { arrived.add(arg) }
        })
        // Repeated collections give weakly held targets a chance to be cleared before the loads
        // complete.
        repeat(3) { System.gc() }
        release.countDown()
        // Both callbacks must fire, with a bitmap or null.
        TestApp.waitFor { arrived.size == 2 }
    }

    /** Profile: own shows data, account buttons and the unsubscribe mail, another's hides the buttons; logout confirms, ends the session and opens Login. */
    @Test
    fun profileAndLogout() {
        val (otherId, _) = TestApp.register("joan@example.org", 0, "Joan")
        val (_, session) = TestApp.register("lia@example.org", 1, "Lia")
        TestApp.signIn(session)
        // Fetches the other user as the signed-in one and builds a User from the returned JSON.
        val other = User(TestApp.call("GET", "users/$otherId", session = session).second)
        val theirs = open(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java).putExtra("user", Gson().toJson(other)))
        assertEquals("Joan Test", theirs.findViewById<TextView>(R.id.nameTextView).text.toString())
        assertEquals(View.GONE, theirs.findViewById<View>(R.id.buttonsWrapperLayout).visibility)
        val own = open(ProfileActivity::class.java)
        assertEquals(listOf("Lia Test", "Liaville"),
            listOf(R.id.nameTextView, R.id.cityTextView).map { own.findViewById<TextView>(it).text.toString() })
        assertEquals(View.VISIBLE, own.findViewById<View>(R.id.buttonsWrapperLayout).visibility)
        val unsubscribe = own.findViewById<TextView>(R.id.unsubscribeTextView)
        (unsubscribe.text as Spanned).getSpans(0, unsubscribe.length(), ClickableSpan::class.java).single().onClick(unsubscribe)
        // The span's click starts the mail intent synchronously, so no waiting is needed.
        assertEquals("mailto:" + own.getString(R.string.unsubscribe_email), shadowOf(own).nextStartedActivity.dataString)
        own.tap(R.string.logout)
        assertEquals(own.getString(R.string.wanna_logout_), dialogText())
        positive()
        // Logout clears both the stored session and the in-memory user.
        assertNull(UserController.userSession(app))
        assertNull(UserController.user)
        started(own, LoginActivity::class.java)
    }

    /** Unreachable server: email login says no_connection, and so does Facebook login instead of opening registration. */
    @Test
    fun loginWithoutServerSaysNoConnection() {
        val login = open(LoginActivity::class.java)
        // The server stops only after the login screen is open, so the later requests fail.
        server.stop()
        login.field(R.id.emailEditText, "cai@example.org")
        login.field(R.id.passwordEditText, "secret")
        login.tap(R.string.login)
        assertEquals(login.getString(R.string.no_connection), dialogText())
        // Clearing the latest dialog makes the next dialogText wait for a new one instead of
        // reading the first again.
        ShadowDialog.reset()
        LoginManager.signInForTest("fb5", "cai@example.org", "Cai", null)
        login.tap(R.string.login_with_facebook)
        assertEquals(login.getString(R.string.no_connection), dialogText())
        // A failed Facebook login must not open registration.
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
