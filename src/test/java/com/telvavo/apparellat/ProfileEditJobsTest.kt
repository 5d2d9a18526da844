/*
 * Drives the profile editor, the search filters screen and the User model under Robolectric
 * against a test server that TestApp starts for each test instance. Each screen test signs a user
 * in through TestApp, builds the activity, and fills its views. It answers any city selector the
 * screen launches with a hand-made City result, clicks a menu item, and then polls with
 * TestApp.waitFor until the asynchronous save, broadcast or reload has happened. Results are
 * checked both in app state, such as UserController.user, and by reading users/me back from the
 * server with the session token.
 */
package com.telvavo.apparellat

import android.app.Activity.RESULT_OK
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileEditJobsTest {

    /**
     * JUnit creates a new instance for every test, so every test gets its own server; stop()
     * releases it after each one.
     */
    private val server = TestApp.start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /**
     * Builds the result Intent a CitySelectorActivity would return: a City serialised by Gson
     * under the "city" extra, with the name reused as placeId.
     */
    private fun city(name: String, latitude: Double, longitude: Double) = Intent().putExtra("city",
        Gson().toJson(City().apply { this.name = name; placeId = name; this.latitude = latitude; this.longitude = longitude }))

    private fun field(activity: EditProfileActivity, id: Int) = activity.findViewById<EditText>(id)

    /**
     * Reads the message text of the latest dialog; the cast and !! make the test fail if that
     * dialog is not an AlertDialog or has no message view.
     */
    private fun message() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** A signed-in user Eva with a photo on the server, as a complete profile has; answers her session. */
    private fun signedInWithPhoto(): String {
        // The second part of register's pair is what later calls use as the session token.
        val session = TestApp.register("eva@example.com", 1, "Eva").second
        TestApp.signIn(session)
        var saved = false
        // The photo is stored through User.save, which reports back through the Callback;
        // onFailure turns any failure into an AssertionError.
        UserController.user!!.apply { photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888) }.save(app, object : Callback {
            override fun onSuccess(arg: Any?) { saved = true }
            override fun onFailure(arg: Any?) = throw AssertionError(arg)
        })
        // save finishes asynchronously, so the flag is polled rather than read once.
        TestApp.waitFor { saved }
        // Signs in again after the save, so the signed-in user matches what the server now holds,
        // photo included.
        TestApp.signIn(session)
        return session
    }

    /** Edit profile: prefilled and savable; a new name and meeting city reach the server, the user is reloaded and userProfileChanged sent. */
    @Test
    fun editProfile() {
        val session = signedInWithPhoto()
        var changed = false
        // The receiver is registered before the editor exists, so a userProfileChanged broadcast
        // sent during the save cannot be missed; it only sets changed.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { changed = true }
        }, IntentFilter("userProfileChanged"))
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        assertEquals("Eva", field(edit, R.id.nameEditText).text.toString())
        // Idling the main looper lets queued UI work run before checking that save is enabled.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(edit.findViewById<View>(R.id.action_save).isEnabled)
        field(edit, R.id.nameEditText).setText("Evelyn")
        field(edit, R.id.meetingCityEditText).performClick()
        // Clicking the meeting city field must start CitySelectorActivity; that Intent is answered
        // directly instead of running the selector.
        val selector = shadowOf(edit).nextStartedActivity
        assertEquals(CitySelectorActivity::class.java.name, selector.component!!.className)
        shadowOf(edit).receiveResult(selector, RESULT_OK, city("Inca", 39.72, 2.91))
        assertEquals("Inca", field(edit, R.id.meetingCityEditText).text.toString())
        shadowOf(edit).clickMenuItem(R.id.action_save)
        // The save is asynchronous, and the broadcast is the signal that it finished and the user
        // was reloaded.
        TestApp.waitFor { changed }
        assertEquals("Evelyn", UserController.user!!.name)
        assertTrue(edit.isFinishing)
        val me = TestApp.call("GET", "users/me", session = session).second
        // Only name and meeting city were edited, so the current city keeps the value it got at
        // registration.
        assertEquals(listOf("Evelyn", "Inca", "Evaville"), listOf(me.getString("name"),
            me.getJSONObject("meeting_city").getString("name"), me.getJSONObject("current_city").getString("name")))
    }

    /** Edit profile's password: a new one without the current one is refused before sending; a wrong current one shows the server's error. */
    @Test
    fun editPasswordRules() {
        val session = signedInWithPhoto()
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        field(edit, R.id.nameEditText).setText("Zoe")
        field(edit, R.id.passwordEditText).setText("newsecret")
        // A new password with an empty current password is refused locally with
        // empty_current_password, before any request.
        shadowOf(edit).clickMenuItem(R.id.action_save)
        assertEquals(edit.getString(R.string.empty_current_password), message())
        field(edit, R.id.currentPasswordEditText).setText("wrong")
        shadowOf(edit).clickMenuItem(R.id.action_save)
        // The second save does reach the server; the dialog text changing is the sign that the
        // reply arrived.
        TestApp.waitFor { message() != edit.getString(R.string.empty_current_password) }
        assertEquals("the current password is wrong", message())
        // The rejected save stored nothing, so the name typed before it is not on the server
        // either.
        assertEquals("Eva", TestApp.call("GET", "users/me", session = session).second.getString("name"))
    }

    /** Search filters: the distance snaps to 5 km steps; the chosen city and distance go back to the cards, which keep the distance and show the users near that city. */
    @Test
    fun searchFilters() {
        // This user is registered at the same coordinates as the city chosen later, so the
        // filtered search should find only this user.
        TestApp.register("tina@example.com", 0, "Tina", 39.72, 2.91)
        TestApp.signIn(TestApp.register("lia@example.com", 1, "Lia").second)
        val cards = Robolectric.buildActivity(ProfileCardsActivity::class.java).setup().get()
        // users stays null until the first load completes, and that first result is empty.
        TestApp.waitFor { cards.users != null }
        assertEquals(listOf<User>(), cards.users)
        shadowOf(cards).clickMenuItem(R.id.action_search_filters)
        val open = shadowOf(cards).nextStartedActivity
        // The cards screen passes its current maxDistance to the filters; here it is 5.
        assertEquals(5, open.getIntExtra("maxDistance", 0))
        val filters = Robolectric.buildActivity(SearchFiltersActivity::class.java, open).setup().get()
        // Progress 17 is shown as "20 km", the 5 km step the seek bar snaps it to.
        filters.findViewById<SeekBar>(R.id.distanceSeekBar).progress = 17
        assertEquals("20 km", filters.findViewById<TextView>(R.id.distanceTextView).text.toString())
        filters.findViewById<View>(R.id.cityEditText).performClick()
        val selector = shadowOf(filters).nextStartedActivity
        assertEquals(CitySelectorActivity::class.java.name, selector.component!!.className)
        shadowOf(filters).receiveResult(selector, RESULT_OK, city("Inca", 39.72, 2.91))
        shadowOf(filters).clickMenuItem(R.id.action_search)
        assertEquals(RESULT_OK, shadowOf(filters).resultCode)
        // The filters' result is handed to the cards screen by hand, since the test drives each
        // activity separately.
        shadowOf(cards).receiveResult(open, RESULT_OK, shadowOf(filters).resultIntent)
        // The new distance is read back through UserController, so it is kept beyond the filters
        // screen.
        assertEquals(20, UserController.maxDistance(cards))
        // The reload with the chosen city is asynchronous; the list must end up holding only the
        // user registered near it.
        TestApp.waitFor { cards.users?.map { it.name } == listOf("Tina") }
    }

    /** User availability: an option is added once and removed by value, the last removal leaves ""; users are equal by id. */
    @Test
    fun userAvailabilityAndEquality() {
        val user = User()
        // The repeated "1" is added once; availability() joins options with commas in the order
        // added, giving "0,1".
        listOf("0", "1", "1").forEach { user.add(it) }
        assertEquals("0,1", user.availability())
        user.remove("0")
        assertEquals("1", user.availability())
        user.remove("1")
        assertEquals("", user.availability())
        user.add("0")
        assertEquals("0", user.availability())
        // equals compares id only, so a differing name does not break equality, while a differing
        // id does.
        assertEquals(User().apply { id = 3 }, User().apply { id = 3; name = "Other" })
        assertNotEquals(User().apply { id = 3 }, User().apply { id = 4 })
    }
}
